/*
 * Drives the Me page, settings, language and diagnostics screens under Robolectric by finding
 * views by their visible text and clicking them, then checking stored preferences, the clipboard,
 * started activities and dialog contents. The static helpers row, find, texts, tap and sheet are
 * shared with other test classes. find searches the view tree depth-first, row climbs from the
 * match to the nearest clickable ancestor, and tap clicks and then drains the main looper so
 * posted UI work runs before the next assertion. Most tests start from TestWallet.fresh, and
 * several reset the scheme, theme or language at the end so later tests see the defaults.
 */
package com.galtelin.app;

import static com.galtelin.app.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 我的页 · 设置 · 语言 · 诊断。 */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    /** 在 root 下找文字为 label 的 TextView，返回它所在的可点击行。 */
    static View row(View root, String label) {
        // Starts from the TextView whose text equals label and walks up the parent chain until a
        // view with a click listener is found; if the chain runs out at null, the lookup fails
        // with an AssertionError naming the label.
        View t = find(root, label);
        while (t != null && !t.hasOnClickListeners()) t = (View) t.getParent();
        if (t == null) throw new AssertionError("no row " + label);
        return t;
    }

    static View find(View v, String label) {
        // Pre-order, depth-first search: a TextView whose text matches exactly is returned before
        // its children are examined, the first match among children in index order wins, and null
        // means no match anywhere below v.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Gathers every TextView's text in tree order, one per line, so tests can assert with
        // contains across a whole screen without knowing its layout.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * idleMainLooper runs the tasks the click posted, such as showing a dialog or rebuilding a
     * list, so assertions after tap see their effects.
     */
    static void tap(View v) { v.performClick(); ShadowLooper.idleMainLooper(); }

    /**
     * Uses the decor view of the most recently shown dialog, so it must be called after the tap
     * that opens the sheet.
     */
    static View sheet() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    @Test public void meTabTotalsFollowCurrencyCopyAndReset() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The profile's EVM address gets 1 on the ETH stub and the currency is pinned to USD
        // before the page is built, so the total first renders in dollars.
        WalletSession s = TestWallet.fresh(app);
        String addr = s.getProfile().evmAddress();
        Stubs.fund("eth", addr, "1");
        new WalletStore(app).setCurrency("usd");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MePage page = new MePage(host);
        host.setContentView(page.view());
        TextView total = host.findViewById(R.id.me_total);
        // The total fills in asynchronously, so waitFor polls until the dollar sign appears; the
        // symbol and thousands commas are then stripped, e.g. "$1,234.50" parses to 1234.5.
        waitFor(() -> total.getText().toString().startsWith("$"));
        double usd = Double.parseDouble(total.getText().toString().substring(1).replace(",", ""));
        assertTrue(usd > 0);

        tap(row(page.view(), host.getString(R.string.row_currency)));
        tap(row(sheet(), "CNY  ¥"));
        String cny = total.getText().toString();
        assertTrue(cny, cny.startsWith("¥"));
        // Switching to CNY must re-render the same total in yuan: the test expects the USD figure
        // times 7.18 within 0.05, so 100 USD should show about ¥718.
        assertEquals(usd * 7.18, Double.parseDouble(cny.substring(1).replace(",", "")), 0.05);

        tap(host.findViewById(R.id.me_copy));
        ClipboardManager cm = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put exactly the profile's EVM address on the clipboard as its first
        // item.
        assertEquals(addr, cm.getPrimaryClip().getItemAt(0).getText().toString());

        tap(row(page.view(), host.getString(R.string.row_caps)));
        // getNextStartedActivity takes the next intent Robolectric recorded for this activity, so
        // each row tap is checked against the intent it started.
        assertEquals(CapsActivity.class.getName(),
                Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // A favorite is marked first so the reset has something to clear; after the positive
        // button, favorites must be empty while the wallet list still holds one wallet.
        new WalletStore(app).toggleFavorite("BTC");
        tap(row(page.view(), host.getString(R.string.row_reset)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new WalletStore(app).favorites().isEmpty());
        assertEquals(1, s.wallets().size());
    }

    @Test public void schemePickTurnsUpColourAboutShowsVersionRowsOpen() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MePage page = new MePage(host);
        host.setContentView(page.view());
        int up = Ui.upColor(host);
        tap(row(page.view(), host.getString(R.string.row_scheme)));
        tap(row(sheet(), host.getString(R.string.scheme_cn)));
        // Choosing the CN scheme must change the colour used for rising prices, and the page must
        // then show the scheme's label.
        assertNotEquals(up, Ui.upColor(host));
        assertTrue(texts(page.view()).contains(host.getString(R.string.scheme_cn)));
        // Restores the international scheme in the store so later steps and tests see the default
        // colours.
        new WalletStore(host).setScheme("intl");
        tap(row(page.view(), host.getString(R.string.row_about)));
        assertTrue(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("版本 1.0.0"));
        // rows and screens are parallel arrays: the row at index i must start the activity at the
        // same index.
        int[] rows = {R.string.row_wallets, R.string.row_security, R.string.row_coldsign, R.string.row_networks, R.string.row_dev_tools};
        Class<?>[] screens = {WalletManageActivity.class, SecurityActivity.class, ColdSignActivity.class, CustomNetActivity.class, DeveloperActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(row(page.view(), host.getString(rows[i])));
            assertEquals(screens[i].getName(), Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void settingsPickDefaultDappWalletAndScheme() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        WalletProfile first = s.getProfile();
        // With a second wallet made current, choosing the first one as the DApp default shows that
        // this choice is stored apart from the current wallet.
        s.prepareCreate(12);
        s.commitTemp(TestWallet.PW.toCharArray());   // 第二个钱包成为当前
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View body = a.findViewById(R.id.st_body);
        tap(row(body, a.getString(R.string.st_default_dapp)));
        tap(row(sheet(), first.name));
        assertEquals(first.id, DappPermissions.walletIdFor(a));   // DApp 浏览器连接时用的钱包
        assertTrue(texts(body).contains(first.name));
        tap(row(body, a.getString(R.string.st_scheme)));
        tap(row(sheet(), a.getString(R.string.scheme_cn)));
        assertTrue(new WalletStore(a).isCnScheme());
        new WalletStore(a).setScheme("intl");
    }

    @Test public void darkThemeRecreatesSettingsInNightColours() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        // Reads the background colour under the day theme, for comparison after recreation.
        int day = a.getResources().getColor(R.color.bg);
        tap(row(a.findViewById(R.id.st_body), a.getString(R.string.st_theme)));
        tap(row(sheet(), a.getString(R.string.st_theme_dark)));
        assertTrue(new WalletStore(a).isDark());
        // The test recreates the activity through its controller and checks that the new
        // instance's configuration carries the night flag and resolves a different bg colour.
        c.recreate();
        SettingsActivity n = c.get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                n.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertNotEquals(day, n.getResources().getColor(R.color.bg));
        // Turns dark mode back off in the store for later tests.
        new WalletStore(n).setDark(false);
    }

    @Test public void englishChangesI18nTitles() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        ActivityController<LanguageActivity> c = Robolectric.buildActivity(LanguageActivity.class).setup();
        tap(row(c.get().findViewById(R.id.list), "English"));
        // Tapping English must switch the I18n language at once; screens built afterwards show
        // English titles.
        assertTrue(I18n.isEnglish());
        LanguageActivity again = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertEquals("Language", ((TextView) again.findViewById(R.id.ph_title)).getText().toString());
        CustomNetActivity net = Robolectric.buildActivity(CustomNetActivity.class).setup().get();
        assertEquals("Custom networks", ((TextView) net.findViewById(R.id.ph_title)).getText().toString());
        // Switching back to Chinese and applying it keeps the global language setting from leaking
        // into later tests.
        I18n.setLang(net, I18n.ZH);
        I18n.apply(net);
    }

    @Test public void diagnosticsShowCopySendAndClear() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestWallet.fresh(app);
        // A nanoTime suffix makes the marker unique, so contains checks cannot match a record from
        // another test.
        String mark = "diag-" + System.nanoTime();
        // Stored errors are cleared before logging, so the screen holds only this test's record.
        App.clearErrors(app);
        App.logError(app, mark, new IllegalStateException("boom"));
        DiagnosticActivity a = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        View body = a.findViewById(R.id.dg_body);
        assertTrue(texts(body).contains(mark));
        tap(find(body, "复制全部文本"));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains(mark));
        tap(find(body, "上传到服务器（推荐）"));
        // Upload is checked by polling the stub server's received reports for the marker; an
        // exception while querying counts as not yet.
        waitFor(() -> { try { return Stubs.reports().contains(mark); } catch (Exception e) { return false; } });
        tap(find(body, "清空本地记录"));
        // After clearing, stored errors read as an empty string and the screen shows the
        // empty-state text instead of the marker.
        assertEquals("", App.readErrors(app));
        assertFalse(texts(body).contains(mark));
        assertTrue(texts(body).contains("无记录"));
    }
}
