/*
 * Exercises the rows of SecurityActivity through shared helpers that find views by visible text,
 * click the nearest clickable ancestor, and type into the password sheet tracked by Sheet.last.
 * Tests cover: the risk row following RemoteConfig, blacklist hits holding during repeated
 * refreshes, and mnemonic backup and keystore export behind the password. They also cover password
 * change, auto-lock on Robolectric's clock, watch-only wallets and erasing, and turning on
 * biometrics. Most tests start from TestWallet.fresh and poll with waitFor, which idles the main
 * looper between checks so posted UI work and background results land.
 */
package com.galtelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 安全中心：助记词备份、Keystore 导出、改支付密码、自动锁定。 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds, then asserts once more so a
        // timeout fails as an assertion error.
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        assertTrue(ok.getAsBoolean());
    }

    /** 在 root 下找文字等于 text 的 TextView（行标题、按钮）。 */
    static TextView find(View root, String text) {
        // Depth-first search in child order, so the first matching TextView in layout order wins;
        // it returns null when nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** 点文字所在的可点击行（item_row 根）。 */
    static void clickText(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling runs work the click posted, such as showing a sheet, before the caller inspects
        // the screen.
        ShadowLooper.idleMainLooper();
    }

    static void clickRow(Activity a, int title) { clickText(a.findViewById(R.id.sec_body), a.getString(title)); }

    static String toast() {
        // Returns "" when no toast has shown, so waitFor predicates can call equals directly; it
        // assumes the toast view is a TextView.
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Uses the decor view of the latest Sheet dialog, so lookups cover its whole window.
     */
    static View sheet() { return Sheet.last.getWindow().getDecorView(); }

    /** 在支付密码弹层里输入 pw 并确认。 */
    static void enterPw(String pw) {
        ((TextView) sheet().findViewById(R.id.input_field)).setText(pw);
        sheet().findViewById(R.id.sp_action).performClick();
    }

    @Test public void riskRowFollowsRemoteConfigAndColdSignOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestWallet.fresh(app);
        SecurityActivity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        assertNotNull(find(a.findViewById(R.id.sec_body), a.getString(R.string.sec_prot_on)));
        // Turning the approve protection off should make the row report 2 of 3 protections on,
        // with the off label and alert.
        Stubs.setConfig("wallet", "{\"risk\":{\"prots\":[{\"id\":\"approve\",\"on\":false}]}}");
        try {
            boolean[] done = {false};
            RemoteConfig.refreshAsync(app, () -> done[0] = true);
            waitFor(() -> done[0]);
            // A new activity is built so its rows are created from the refreshed config.
            a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
            View body = a.findViewById(R.id.sec_body);
            assertNotNull(find(body, a.getString(R.string.sec_prot_count, 2, 3)));
            assertNotNull(find(body, a.getString(R.string.sec_prot_off)));
            assertNotNull(find(body, a.getString(R.string.sec_prot_off_alert)));
        } finally {
            // Restores the default config and clears the cached copy so later tests do not see the
            // override.
            Stubs.resetConfig();
            RemoteConfig.clearCache(app);
        }
        clickRow(a, R.string.sec_coldsign);
        assertEquals(ColdSignActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void blacklistedAddressStaysHitWhileConfigRefreshes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String bad = "0x5c0a8e6f1b2d3c4e5f60718293a4b5c6d7e8f901";   // stubs/data/config.json 的黑名单地址
        CountDownLatch first = new CountDownLatch(1);
        RemoteConfig.refreshAsync(app, first::countDown);
        // The first refresh must finish within 30 s, so the blacklist is filled before the
        // concurrent phase starts.
        assertTrue(first.await(30, TimeUnit.SECONDS));
        try {
            // 后台刷新一次次重填黑名单时，界面线程查同一个地址，每次都应命中
            CountDownLatch refreshes = new CountDownLatch(30);
            for (int i = 0; i < 30; i++) RemoteConfig.refreshAsync(app, refreshes::countDown);
            while (refreshes.getCount() > 0) assertNotNull(RemoteConfig.riskHit(bad));
            assertTrue(refreshes.await(30, TimeUnit.SECONDS));
        } finally {
            RemoteConfig.clearCache(app);
        }
    }

    @Test public void backupShowsMnemonicOnlyAfterRightPassword() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        clickRow(a, R.string.sec_backup);
        Dialog prompt = Sheet.last;
        enterPw("999999");
        waitFor(() -> toast().equals(a.getString(R.string.wm_pw_wrong)));
        // A wrong password keeps the same prompt open, with no new sheet on top.
        assertTrue(prompt.isShowing() && Sheet.last == prompt);
        enterPw(TestWallet.PW);
        // Success puts the mnemonic sheet in Sheet.last, and its text must equal the session's
        // mnemonic.
        waitFor(() -> Sheet.last != prompt);
        assertNotNull(find(sheet(), s.getMnemonic()));
    }

    @Test public void exportedKeystoreDecryptsToTheSameKey() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        clickRow(a, R.string.sec_keystore);
        Dialog prompt = Sheet.last;
        enterPw(TestWallet.PW);
        waitFor(() -> Sheet.last != prompt);
        TextView go = find(sheet(), a.getString(R.string.sec_ks_generate));
        go.performClick();
        // Clicking while the password field is still empty must give the too-short toast.
        assertEquals(a.getString(R.string.sec_ks_short), toast());
        firstEdit(sheet()).setText("ks-pass-2024");
        go.performClick();
        // The button is relabelled to copy once the keystore is ready, and the same button then
        // copies the JSON.
        waitFor(() -> go.getText().toString().equals(a.getString(R.string.sec_ks_copy)));
        go.performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String json = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // Round trip: decrypting the copied JSON with the chosen password must give the session's
        // ETH private key.
        assertEquals(s.getPrivateKeyFor(Chains.ETH), KeystoreImporter.decrypt(json, "ks-pass-2024"));
    }

    static TextView firstEdit(View root) {
        // Same depth-first order as find, returning the first EditText or null.
        if (root instanceof android.widget.EditText) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = firstEdit(((ViewGroup) root).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    @Test public void changedPasswordUnlocksAndOldOneNoLonger() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        clickRow(a, R.string.sec_changepwd);
        View d = sheet();
        ((TextView) d.findViewById(R.id.ed_old)).setText("999999");
        ((TextView) d.findViewById(R.id.ed_new)).setText("147369");
        ((TextView) d.findViewById(R.id.ed_repeat)).setText("147369");
        d.findViewById(R.id.btn_save).performClick();
        // A wrong old password shows sec_pw_wrong and leaves the session unlocked.
        waitFor(() -> toast().equals(a.getString(R.string.sec_pw_wrong)));
        assertTrue(s.isUnlocked());
        ((TextView) d.findViewById(R.id.ed_old)).setText(TestWallet.PW);
        d.findViewById(R.id.btn_save).performClick();
        waitFor(a::isFinishing);
        // A successful change locks the session, finishes the activity and starts
        // PasswordActivity.
        assertFalse(s.isUnlocked());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        // The old password must throw Vault.WrongPassword; if unlock returns, the AssertionError
        // fails the test.
        try { s.unlock(TestWallet.PW.toCharArray()); throw new AssertionError("旧密码仍能解锁"); }
        catch (Vault.WrongPassword expected) { }
        s.unlock("147369".toCharArray());
        assertTrue(s.isUnlocked());
    }

    /** 时钟由 Robolectric 控制：应用类经插桩后 System.currentTimeMillis 跟随 idleFor。 */
    @Config(instrumentedPackages = "com.galtelin.app")
    @Test public void autoLockOneMinuteLocksAfterTheClockMoves() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        ActivityController<SecurityActivity> c = Robolectric.buildActivity(SecurityActivity.class).setup();
        Activity a = c.get();
        clickRow(a, R.string.sec_autolock);
        clickText(sheet(), a.getString(R.string.sec_autolock_fmt, 1));
        // Choosing the one-minute option stores 1 as the auto-lock minutes.
        assertEquals(1, s.store().getAutoLockMinutes());
        c.pause();
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(30));
        c.resume();
        // The first pause lasts 30 s, under the one-minute limit, so resuming keeps the session
        // unlocked.
        assertTrue(s.isUnlocked());
        c.pause();
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(61));
        c.resume();
        // The second pause lasts 61 s, past the limit, so resuming locks the session and routes to
        // PasswordActivity.
        assertFalse(s.isUnlocked());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void watchWalletHasNoMnemonicAndEraseGoesToWelcome() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        WalletProfile w = new WalletProfile();
        w.type = WalletProfile.T_WATCH;
        w.watchAddress = s.getProfile().evmAddress();
        // The watch profile reuses the fresh wallet's EVM address and becomes the active wallet
        // before the activity is built.
        s.manager().add(w);
        s.switchWallet(w.id);
        Activity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        assertNotNull(find(a.findViewById(R.id.sec_body), a.getString(R.string.sec_backup_watch)));
        Dialog before = Sheet.last;
        clickRow(a, R.string.sec_backup);
        assertEquals(a.getString(R.string.sec_watch_no_mnemonic), toast());
        // No sheet opens for a watch wallet, so Sheet.last is still the same instance as before
        // the click.
        assertTrue(Sheet.last == before);

        clickRow(a, R.string.sec_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button confirms the erase, idling lets the erase and the navigation
        // to WelcomeActivity run.
        ShadowLooper.idleMainLooper();
        assertFalse(s.hasWallet());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** 系统生物识别框（Robolectric 替身）失败不开、成功才开；无硬件时走锁屏凭据页，结果经 onActivityResult 交给 Biometrics。 */
    @Test public void biometricUnlockTurnsOnOnlyAfterAuthentication() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Activity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        View body = a.findViewById(R.id.sec_body);
        clickRow(a, R.string.sec_bio);
        // An error result, here code 7 with a message, must leave the toggle off; only a
        // successful authentication turns it on.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "尝试次数过多");
        ShadowLooper.idleMainLooper();
        assertNotNull(find(body, a.getString(R.string.sec_bio_off)));
        clickRow(a, R.string.sec_bio);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(body, a.getString(R.string.sec_bio_on)));

        clickRow(a, R.string.sec_bio);   // 关闭无需验证
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        clickRow(a, R.string.sec_bio);
        // Feeds RESULT_OK back for the exact intent that was started; the toggle must then read
        // on.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNotNull(find(body, a.getString(R.string.sec_bio_on)));
    }
}
