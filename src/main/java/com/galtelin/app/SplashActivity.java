/*
 * Shows the splash layout, then after a 700 ms delay runs the update check. It then either shows
 * the text of the previous launch's crash or routes onward according to the wallet state. The
 * crash text is read and reported in the background in onCreate, and kept in lastCrash until the
 * delayed task decides to show it first. Any Throwable from the delayed task becomes a dialog with
 * device and stack text, and both of its buttons close the activity. Routing ends with finish, so
 * the splash does not stay on the back stack.
 */
package com.galtelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 启动页：延时后检查 OTA 更新；若有上次启动的异常记录，先图形化展示给用户截图，
 * 再按钱包状态路由到欢迎页 / 设密码 / 主界面 / 解锁页。
 * 延时任务内的任何异常都会被捕获，以可选中、可复制的弹窗展示，用户点“退出”才结束。
 */
public class SplashActivity extends Activity {

    /**
     * Reuses OtaChecker's install-permission request code so that onActivityResult can recognise
     * that result.
     */
    private static final int REQ_INSTALL = OtaChecker.REQ_INSTALL_PERM;

    /** 上次启动的异常记录，不为空则本次启动后展示给用户截图。 */
    private String lastCrash;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context passes through Ui.themed before the activity uses it, so theme and
        // resources come from the wrapped context.
        super.attachBaseContext(Ui.themed(base));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_splash);
        Ui.statusBar(this, true);
        // Read once per launch; null means there is nothing to report or show.
        lastCrash = App.readLastCrash(this);
        // 上次启动有异常记录则上报
        if (lastCrash != null) CrashReport.sendAsync("splash-lastcrash", lastCrash);

        // The Handler with no arguments binds to the looper of the thread running onCreate, which
        // is the main thread, so the task may touch the UI.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // 延时内用户已返回或界面已销毁：不再路由，也不在失效窗口上弹窗
                if (isFinishing() || isDestroyed()) return;
                try {
                    // 检查发版更新
                    OtaChecker.check(SplashActivity.this);
                    // Returning here leaves routing to the dialog's buttons, so the user sees the
                    // crash text before leaving the splash.
                    if (lastCrash != null) { showText("上次启动异常（请截图反馈）", lastCrash); return; }
                    route();
                } catch (Throwable t) {
                    showFatal(SplashActivity.describe(t));  // 启动期捕获 → 图形化展示再退
                }
            }
        }, 700);
    }

    private void route() {
        WalletSession s = WalletSession.get(this);
        Intent next;
        // Order matters: a missing wallet goes to the welcome screen before password state is
        // checked, and a pending password setup takes precedence over the unlocked check.
        if (!s.hasWallet()) next = new Intent(this, WelcomeActivity.class);
        else if (s.needsPasswordSetup()) next = new Intent(this, PasswordActivity.class).putExtra("mode", "set");
        else if (s.isUnlocked()) next = new Intent(this, MainActivity.class);
        else next = new Intent(this, PasswordActivity.class).putExtra("mode", "unlock");
        startActivity(next);
        // Removes the splash so that Back from the next screen does not return here.
        finish();
    }

    /** 把 Throwable 的堆栈完整转成文本，供全文展示/复制。 */
    private static String describe(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The device and OS lines come before the stack, so a screenshot of the top of the dialog
        // already identifies the device.
        pw.println("机型: " + Build.MANUFACTURER + " " + Build.MODEL);
        pw.println("系统: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        pw.println("----- 堆栈 -----");
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** 图形化全文展示（可滚动、可选中、可复制)，用户截图即可见原因。 */
    private void showText(String title, final String text) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(scrollable(text))
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    // Both buttons go on to route, so the crash dialog never stops startup.
                    // setCancelable(false) stops Back or an outside tap from dismissing it without
                    // routing.
                    public void onClick(DialogInterface d, int w) { route(); }
                })
                .setNeutralButton("复制", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        App.copy(SplashActivity.this, text);
                        // 复制后继续正常启动
                        route();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showFatal(final String text) {
        new AlertDialog.Builder(this)
                .setTitle("启动失败（请截图或复制反馈）")
                .setView(scrollable(text))
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    // Unlike showText, both buttons here end the activity without routing, because
                    // startup has already failed.
                    public void onClick(DialogInterface d, int w) { finish(); }
                })
                .setNeutralButton("复制", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { App.copy(SplashActivity.this, text); finish(); }
                })
                .setCancelable(false)
                .show();
    }

    private ScrollView scrollable(String text) {
        ScrollView sv = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(11f);
        tv.setTextIsSelectable(true);
        // 16 dp truncated to whole pixels, so density 2.75 gives 44 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        sv.addView(tv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes get only the superclass handling.
        if (requestCode == REQ_INSTALL) OtaChecker.onInstallPermissionResult(this);
    }
}
