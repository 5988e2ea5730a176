/*
 * Base for the app's screens: it wraps the context for theming and keeps icon press feedback
 * attached after every layout pass. On each resume it either recreates for a new skin or enforces
 * the wallet lock before calling touch, which onPause also calls.
 */
package com.galtelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewTreeObserver;

/**
 * 所有业务界面的统一入口。
 *
 * 职责：
 *  1) 在基类集中安装图标按压反馈；
 *  2) 回到前台时统一校验锁定状态与皮肤变化。
 */
public abstract class BaseActivity extends Activity {

    /** 进入时的皮肤代数；换肤后由 onResume 触发重建。 */
    private int skinGen;

    @Override protected void attachBaseContext(Context base) {
        // 先包装 Context 再交给系统建立资源。
        super.attachBaseContext(Ui.themed(base));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Compared in onResume to detect a skin change since this screen was created.
        skinGen = Ui.skinGen();
        // 以根布局为作用域，每次布局变化后重新挂载图标按压反馈。
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // Runs on every layout pass, so views added after onCreate also get the
                        // feedback.
                        Ui.attachIconPress(getWindow().getDecorView());
                    }
                });
    }

    /** 品牌页返回 true，状态栏使用品牌样式。 */
    protected boolean brandChrome() { return false; }

    /** 已应用当前皮肤时调用，防止 onResume 再 recreate 一次。 */
    protected final void adoptSkin() { skinGen = Ui.skinGen(); }

    /** 每个功能界面回到前台时统一校验锁定状态；未锁定时刷新活动时间。 */
    @Override protected void onResume() {
        super.onResume();
        // 皮肤已变化：重建一次以应用新皮肤。
        if (skinGen != Ui.skinGen()) {
            skinGen = Ui.skinGen();
            // Posted rather than called directly so recreate runs after onResume returns; the lock
            // check is skipped this time and runs in the recreated screen's onResume.
            getWindow().getDecorView().post(new Runnable() {
                @Override public void run() { recreate(); }
            });
            return;
        }
        // 每个窗口回到前台都重写状态栏。
        Ui.statusBar(this, brandChrome());
        WalletSession s = WalletSession.get(this);
        // A screen already finishing skips both the lock check and touch.
        if (isFinishing()) return;
        if (s.hasWallet() && !s.needsPasswordSetup()) {
            int minutes = s.store().getAutoLockMinutes();
            // When the session is locked or auto-lock is due, this screen is replaced by the
            // unlock screen; the flags reuse an unlock screen already on top and clear any above
            // it.
            if (!s.isUnlocked() || s.shouldAutoLock(minutes)) {
                s.lock();
                Intent unlock = new Intent(this, PasswordActivity.class);
                unlock.putExtra("mode", "unlock");
                unlock.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(unlock);
                finish();
                return;
            }
        }
        s.touch();
    }

    @Override protected void onPause() {
        super.onPause();
        WalletSession.get(this).touch();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the pop animations replace the default exit transition.
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }
}
