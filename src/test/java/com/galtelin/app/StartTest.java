/*
 * Robolectric tests that drive the app's start path from a launcher-style start through routing,
 * the update prompt and download, crash display and reporting, password unlock, migration of a
 * plaintext mnemonic, and auto-lock on resume. Each test walks screen by screen with the helpers
 * below. launch starts the launcher activity and lets its delay run, follow takes the next started
 * intent and builds that screen, and waitFor polls while idling the main looper so background
 * results can post back. Tests that change a stub-server config endpoint restore the defaults in a
 * finally block.
 */
package com.galtelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/** 启动路径：启动页路由、OTA、崩溃上报、解锁、自动锁定。 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** 像桌面启动器一样：从清单解析 MAIN/LAUNCHER，启动它并让启动页的 700 ms 延时走完。 */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves MAIN/LAUNCHER inside this package from the manifest, the way a home screen
        // would. ri.get(0) throws if no activity matches.
        List<ResolveInfo> ri = app.getPackageManager().queryIntentActivities(it, 0);
        it.setClassName(app, ri.get(0).activityInfo.name);
        // Loads the class by the resolved name, so the splash class is not hardcoded here. setup()
        // runs create, start and resume.
        Activity a = Robolectric.buildActivity(Class.forName(ri.get(0).activityInfo.name).asSubclass(Activity.class), it).setup().get();
        // Advances the paused main looper by 700 ms so the start screen's delayed routing runs.
        // With a shorter wait, follow() would find no started intent.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(700));
        return a;
    }

    /** 取下一个被启动的界面，断言其类型并把它跑起来。 */
    static <T extends Activity> T follow(Class<T> expect) {
        // getNextStartedActivity consumes intents in start order, so any intent left from an
        // earlier step is returned first.
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("没有界面被启动", it);
        assertEquals(expect.getName(), it.getComponent().getClassName());
        // The screen is built with the captured intent, so its extras (such as "mode") reach it.
        return Robolectric.buildActivity(expect, it).setup().get();
    }

    /**
     * Polls at most 400 times with a 50 ms sleep, about 20 s in all, idling the main looper each
     * time so work finished on other threads can deliver. The final assert fails the test if the
     * condition never becomes true.
     */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        assertTrue(ok.getAsBoolean());
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    /**
     * Idles the looper after the click so handlers posted by the click have run before the caller
     * checks anything.
     */
    static void click(Activity a, int id) { a.findViewById(id).performClick(); ShadowLooper.idleMainLooper(); }

    @Test public void freshInstallGoesToWelcomeAndNewerApkIsDownloaded() throws Exception {
        // Wiping the session leaves no wallet, which is why launch routes to WelcomeActivity.
        WalletSession.get(RuntimeEnvironment.getApplication()).wipe();
        // Advertises apkVersion 99 with a download URL; the test relies on this counting as newer
        // than the installed app so the update dialog appears.
        Stubs.setConfig("updates", "{\"policy\":{\"apkVersion\":99,\"apkUrl\":\"https://updates.example/download/bt-wallet.apk\"}}");
        try {
            // Install permission is already granted, so the positive button enqueues the download
            // directly instead of first opening the settings screen.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            launch();
            follow(WelcomeActivity.class);
            // The update check runs in the background, so the dialog appears only after some
            // polling.
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("发现新版本", shadowOf(d).getTitle().toString());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager sdm = shadowOf(dm);
            // Exactly one request must reach the DownloadManager; a second enqueue would fail
            // here.
            assertEquals(1, sdm.getRequestCount());
        } finally {
            Stubs.resetConfig();
        }
    }

    @Test public void updateOnMainScreenDownloadsOnceInstallIsAllowed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestWallet.fresh(app);
        String apk = "https://updates.example/download/bt-wallet.apk";
        Stubs.setConfig("updates", "{\"policy\":{\"apkVersion\":99,\"apkUrl\":\"" + apk + "\"}}");
        try {
            // Install permission is refused, so the positive button must first ask for it through
            // the settings screen.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
            // 新进程：下载完成接收器还没注册过
            java.lang.reflect.Field rcv = OtaChecker.class.getDeclaredField("downloadReceiver");
            rcv.setAccessible(true);
            rcv.set(null, null);
            ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity m = mc.get();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && "发现新版本".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The permission request is expected as startActivityForResult with
            // ACTION_MANAGE_UNKNOWN_APP_SOURCES.
            Intent ask = shadowOf(m).getNextStartedActivityForResult().intent;
            assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
            // Grants permission before delivering RESULT_OK, so the result handler sees installs
            // allowed and starts the download.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            shadowOf(m).receiveResult(ask, Activity.RESULT_OK, null);
            ShadowDownloadManager sdm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
            assertEquals(1, sdm.getRequestCount());
            // The static downloadId identifies the enqueued request, whose URI must equal the
            // advertised apk URL.
            java.lang.reflect.Field id = OtaChecker.class.getDeclaredField("downloadId");
            id.setAccessible(true);
            assertEquals(apk, shadowOf(sdm.getRequest(id.getLong(null))).getUri().toString());
            // 下载途中界面被关闭：下载完成仍要有接收器，且它不再拖住这个已销毁的界面
            mc.pause().stop().destroy();
            // After the screen is destroyed, a receiver for ACTION_DOWNLOAD_COMPLETE must still be
            // registered.
            List<android.content.BroadcastReceiver> rs = shadowOf(RuntimeEnvironment.getApplication())
                    .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            assertFalse(rs.isEmpty());
            // Checks only the receiver class's own declared fields; none may hold an Activity, so
            // the destroyed screen is not kept alive.
            for (java.lang.reflect.Field f : rs.get(0).getClass().getDeclaredFields()) {
                f.setAccessible(true);
                assertFalse("接收器仍持有界面：" + f.getName(), f.get(rs.get(0)) instanceof Activity);
            }
        } finally {
            Stubs.resetConfig();
        }
    }

    @Test public void crashIsShownAtNextStartAndReported() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        // nanoTime makes the message unique, so the report found later belongs to this run.
        String mark = "boom-" + System.nanoTime();
        // Calls the default uncaught-exception handler directly, as a real crash on a worker
        // thread would, so the crash is stored for the next start.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException(mark));
        launch();
        // The stored crash is shown in a dialog during launch, before routing continues.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("上次启动异常（请截图反馈）", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        follow(MainActivity.class);
        // Waits until the stub server holds a report tagged "splash-lastcrash" that contains the
        // mark.
        waitFor(() -> reported("splash-lastcrash", mark));
        // After reporting, the stored crash is cleared, so it is not shown again on the next
        // start.
        assertEquals(null, App.readLastCrash(RuntimeEnvironment.getApplication()));
    }

    /** 崩溃上报替身是否收到了标签为 tag、正文含 mark 的上报。 */
    private static boolean reported(String tag, String mark) {
        // Any failure, such as an unreachable server or malformed JSON, counts as not reported, so
        // waitFor keeps polling instead of failing at once.
        try {
            JSONArray all = new JSONArray(Stubs.reports());
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                if (tag.equals(r.optString("tag")) && r.optString("text").contains(mark)) return true;
            }
        } catch (Exception ignore) { }
        return false;
    }

    @Test public void unlockRefusesWrongPasswordThenOpensMain() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        // Locking an existing wallet makes launch route to PasswordActivity.
        s.lock();
        launch();
        PasswordActivity pw = follow(PasswordActivity.class);
        type(pw, R.id.ed_pw, "999111");
        click(pw, R.id.btn_ok);
        // A wrong password shows this error and leaves the session locked.
        waitFor(() -> text(pw, R.id.tv_err).equals("支付密码错误"));
        assertFalse(s.isUnlocked());
        type(pw, R.id.ed_pw, TestWallet.PW);
        click(pw, R.id.btn_ok);
        waitFor(s::isUnlocked);
        // Idles once more so the navigation posted after a successful unlock has started
        // MainActivity.
        ShadowLooper.idleMainLooper();
        follow(MainActivity.class);
    }

    @Test public void legacyMnemonicGetsPasswordAndMigrates() throws Exception {
        WalletSession s = WalletSession.get(RuntimeEnvironment.getApplication());
        s.wipe();
        // 最早版本：明文助记词（写进会话单例的 WalletStore 所用的那份偏好）
        java.lang.reflect.Field f = WalletStore.class.getDeclaredField("wallet");
        f.setAccessible(true);
        ((android.content.SharedPreferences) f.get(s.store())).edit().putString("mnemonic", OnboardTest.VECTOR).commit();
        launch();
        PasswordActivity pw = follow(PasswordActivity.class);
        // With no password yet, the password screen opens in "set" mode.
        assertEquals("set", pw.getIntent().getStringExtra("mode"));
        type(pw, R.id.ed_pw, TestWallet.PW);
        type(pw, R.id.ed_pw2, TestWallet.PW);
        click(pw, R.id.btn_ok);
        waitFor(s::isUnlocked);
        ShadowLooper.idleMainLooper();
        follow(MainActivity.class);
        // The address derived from the migrated mnemonic must match the known vector's address.
        assertTrue(OnboardTest.VECTOR_ETH.equalsIgnoreCase(s.getAddress()));
        assertFalse(s.needsPasswordSetup());
        // A lock followed by an unlock with the new password proves the mnemonic is now kept under
        // that password.
        s.lock();
        s.unlock(TestWallet.PW.toCharArray());
        assertTrue(OnboardTest.VECTOR_ETH.equalsIgnoreCase(s.getAddress()));
    }

    @Test public void autoLockSendsBackToUnlock() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A pause and resume inside the 5-minute limit must leave the session unlocked.
        c.pause();
        c.resume();
        assertTrue(s.isUnlocked());
        // Clears earlier starts so getNextStartedActivity below sees only what auto-lock started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A limit of 0 minutes makes any time spent paused count as expired; the 5 ms sleep
        // ensures some time passes.
        s.store().setAutoLockMinutes(0);
        c.pause();
        Thread.sleep(5);
        Activity main;
        // The limit goes back to 5 in finally, even if resume throws.
        try { main = c.resume().get(); } finally { s.store().setAutoLockMinutes(5); }
        assertFalse(s.isUnlocked());
        // On an expired resume, MainActivity finishes itself and opens PasswordActivity in
        // "unlock" mode.
        assertTrue(main.isFinishing());
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("unlock", it.getStringExtra("mode"));
    }
}
