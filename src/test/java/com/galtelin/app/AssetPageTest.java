/*
 * Drives MainActivity and SettingsActivity under Robolectric to check the asset page and the main
 * tab bar: a funded ETH row and the total it feeds, the balance eye, the screens that row and
 * quick-action taps open, the settings switches that hide small assets and balances, a switch knob
 * reset mid-slide, tab switching while one page has failed to load, and back-press handling. row
 * finds a list entry by its symbol and chain-name texts, and switchOf climbs from a settings label
 * to the switch at the end of its row. Every test starts from TestWallet.fresh, and funding
 * happens before MainActivity is built so the first balance load already sees the coins.
 */
package com.galtelin.app;

import static com.galtelin.app.StartTest.click;
import static com.galtelin.app.StartTest.text;
import static com.galtelin.app.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** 主界面四个 Tab 与资产页。 */
@RunWith(RobolectricTestRunner.class)
public class AssetPageTest {

    /** asset_body 里符号为 sym、链名为 chain 的行。 */
    private static View row(MainActivity m, String sym, String chain) {
        // Scans the rows in order and returns the first whose symbol and chain-name texts both
        // match, or null, so callers can poll with waitFor until the asynchronous load has added
        // the row. Every child of asset_body is expected to hold both TextViews.
        LinearLayout body = m.findViewById(R.id.asset_body);
        for (int i = 0; i < body.getChildCount(); i++) {
            View r = body.getChildAt(i);
            if (sym.equals(((TextView) r.findViewById(R.id.asset_sym)).getText().toString())
                    && chain.equals(((TextView) r.findViewById(R.id.asset_name)).getText().toString())) return r;
        }
        return null;
    }

    /** 设置页里标题为 label 的那一行行尾的开关。 */
    static SwitchView switchOf(SettingsActivity st, int label) {
        // Starts from the parent of the view that MeTest.find matched for the label text and walks
        // upward until a group's last child is a SwitchView, so the lookup works whether the
        // switch sits beside the label or one level higher.
        ViewGroup r = (ViewGroup) MeTest.find(st.findViewById(R.id.st_body), st.getString(label)).getParent();
        while (!(r.getChildAt(r.getChildCount() - 1) instanceof SwitchView)) r = (ViewGroup) r.getParent();
        return (SwitchView) r.getChildAt(r.getChildCount() - 1);
    }

    @Test public void fundedEthShowsInListAndTotal() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        // Two ETH are credited before MainActivity is created, so the first balance fetch reads
        // them and the row shows four decimals, "2.0000".
        Stubs.fund("eth", s.getAddressFor(Chains.ETH), "2");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> row(m, "ETH", Chains.ETH.name) != null);
        View eth = row(m, "ETH", Chains.ETH.name);
        assertEquals("2.0000", ((TextView) eth.findViewById(R.id.asset_amt)).getText().toString());
        String val = ((TextView) eth.findViewById(R.id.asset_val)).getText().toString();
        // A non-zero valuation shows that a price was applied to the balance, not just the amount.
        assertNotEquals("$0.00", val);
        // 只有 ETH 有余额：总资产等于这一行的估值
        assertEquals(val, text(m, R.id.asset_balance));

        // The eye toggles a mask: the first click replaces the total with "****" and the second
        // must bring back exactly the earlier text.
        click(m, R.id.asset_eye);
        assertEquals("****", text(m, R.id.asset_balance));
        click(m, R.id.asset_eye);
        assertEquals(val, text(m, R.id.asset_balance));

        // Tapping the row opens TokenDetailActivity for that row's chain, carried in the chainId
        // extra.
        eth.performClick();
        Intent it = shadowOf(m).getNextStartedActivity();
        assertEquals(TokenDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(Chains.ETH.id, it.getLongExtra("chainId", -1));
        // The first quick action opens SendActivity for the session's current chain, which is
        // checked against s.getChain() rather than the row's chain.
        LinearLayout quick = m.findViewById(R.id.asset_quick);
        quick.getChildAt(0).performClick();
        it = shadowOf(m).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(s.getChain().id, it.getLongExtra("chainId", -1));
    }

    @Test public void settingsSwitchesHideSmallAssetsAndBalance() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        Stubs.fund("eth", s.getAddressFor(Chains.ETH), "1");
        SettingsActivity st = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Both switches are flipped in SettingsActivity before MainActivity exists, so the asserts
        // below rely on the choice being stored and read back when the main screen is created;
        // each click is expected to turn its switch from off to on.
        for (int label : new int[]{R.string.assets_hide_small, R.string.st_hide_balance}) switchOf(st, label).performClick();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> row(m, "ETH", Chains.ETH.name) != null);
        // Only the funded ETH row is left, so one child means every zero-balance asset was
        // filtered out.
        assertEquals(1, ((LinearLayout) m.findViewById(R.id.asset_body)).getChildCount());   // 零余额资产不显示
        assertEquals("****", text(m, R.id.asset_balance));
        // Hiding the balance masks the per-row amount as well as the total.
        assertEquals("****", ((TextView) row(m, "ETH", Chains.ETH.name).findViewById(R.id.asset_amt)).getText().toString());
    }

    @Test public void switchSetWhileItSlidesEndsOnItsState() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        SettingsActivity st = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchView sw = switchOf(st, R.string.assets_hide_small);
        // The click starts the animation and the unanimated setChecked(false) lands mid-slide;
        // after 500 ms of looper time the knob must rest where the final state puts it, not where
        // the animation was heading.
        sw.performClick();          // 点开：滑块开始向右滑
        sw.setChecked(false);       // 滑动中行被重新绑定为关（不带动画）
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Starts at -1 so that a draw with no drawCircle call fails the ">= 0" check below.
        float[] knob = {-1};
        // The anonymous Canvas records only the x of each drawCircle call, so knob[0] ends as the
        // last circle's centre.
        sw.onDraw(new Canvas() { @Override public void drawCircle(float x, float y, float r, Paint p) { knob[0] = x; } });
        assertFalse(sw.isChecked());
        // A centre in the left half of the measured width is the off position, matching
        // isChecked() being false.
        assertTrue("knob " + knob[0] + " of " + sw.getMeasuredWidth(), knob[0] >= 0 && knob[0] < sw.getMeasuredWidth() / 2f);
    }

    @Test public void tabsSwitchWhileOnePageShowsItsLoadError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WalletSession s = TestWallet.fresh(app);
        // 当前链是一个已删除的自定义网络：资产页的视图加载失败，只显示错误视图
        s.store().setChainId(424242);
        // The finally block puts ETH back as the chain id, so the unknown id does not stay in the
        // store after this test.
        try {
            MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
            FrameLayout host = m.findViewById(R.id.page_host);
            LinearLayout tabs = m.findViewById(R.id.tabbar);
            // Tab i is paired with page i of page_host, so clicking tab 3 must show page 3 and
            // hide the asset page 0.
            tabs.getChildAt(3).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, host.getChildAt(3).getVisibility());
            assertEquals(View.GONE, host.getChildAt(0).getVisibility());
            // The active tab's label takes the brand colour.
            assertEquals(m.getColor(R.color.brand), ((TextView) tabs.getChildAt(3).findViewById(R.id.tab_label)).getCurrentTextColor());
            // me_total can only be found if the fourth page was built and attached, even though
            // the asset page ended in its error view.
            assertNotNull(m.findViewById(R.id.me_total));
        } finally {
            s.store().setChainId(Chains.ETH.id);
        }
    }

    @Test public void backReturnsToAssetsThenNeedsTwoPressesToExit() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout host = m.findViewById(R.id.page_host);
        LinearLayout tabs = m.findViewById(R.id.tabbar);
        // Switches to tab 2 first, so the first back press has a non-asset tab to leave.
        tabs.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, host.getChildAt(2).getVisibility());
        assertEquals(View.GONE, host.getChildAt(0).getVisibility());
        // Back from another tab returns to the asset page instead of finishing.
        m.onBackPressed();
        assertEquals(View.VISIBLE, host.getChildAt(0).getVisibility());
        // On the asset page a single press does not finish the activity.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        // A second press follows right away; the looper is idled before the check so any work
        // queued by the press runs first.
        m.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(m.isFinishing());
    }
}
