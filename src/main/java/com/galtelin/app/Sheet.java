/*
 * Shows dialogs anchored to the bottom of the screen. Both show overloads set a layout resource,
 * and showView wraps a code-built view in a panel; all three pass the dialog to present. present
 * sizes and anchors the window, shows it, starts the dim fade and records the dialog in the static
 * last field. Callers close the current sheet through last, so only the most recently presented
 * dialog is reachable there.
 */
package com.galtelin.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * 底部弹窗的统一入口。
 *  - {@code requestWindowFeature(Window.FEATURE_NO_TITLE)} 必须在 setContentView 之前，
 *    否则自定义布局顶部会多出一条系统默认标题栏；
 *  - 弹窗贴底、MATCH_PARENT×WRAP_CONTENT，打开时背景压暗渐显。
 */
public final class Sheet {
    /**
     * Duration in milliseconds of the dim fade run by dimFade.
     */
    private static final int DIM_MS = 180;

    private Sheet() {}

    /** 最近一次弹出的弹窗（由 {@link #present} 维护）。 */
    public static Dialog last;

    /**
     * @param activity     Activity 宿主（取主题 + 动画用）
     * @param layout       弹窗内容布局
     */
    public static Dialog show(Activity activity, int layout) {
        return show(activity, layout, true);
    }

    /**
     * @param cancelable   是否允许系统方式关闭（返回键 / 触摸外部）。
     */
    public static Dialog show(Activity activity, int layout, boolean cancelable) {
        Dialog dlg = new Dialog(activity, R.style.Theme_Sheet);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCancelable(cancelable);
        dlg.setContentView(layout);
        return present(activity, dlg);
    }

    /** 把一个程序生成的视图包进底部弹窗面板，弹出为统一的底部弹窗。 */
    public static Dialog showView(Activity activity, View contentView, boolean cancelable) {
        Dialog dlg = new Dialog(activity, R.style.Theme_Sheet);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCancelable(cancelable);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.bg_sheet);
        // The content fills the panel's width and takes its own height, so the panel's background
        // wraps it.
        panel.addView(contentView, new LinearLayout.LayoutParams(-1, -2));
        dlg.setContentView(panel);
        return present(activity, dlg);
    }

    /** 公共展示：窗口参数 + 动画 + 压暗 + 注册顶层。 */
    private static Dialog present(Activity activity, Dialog dlg) {
        Window w = dlg.getWindow();
        // The dim target follows the stored theme: 0.66 behind a dark sheet and 0.42 behind a
        // light one.
        float targetDim = new WalletStore(activity).isDark() ? 0.66f : 0.42f;
        if (w != null) {
            w.setLayout(-1, -2);
            w.setGravity(Gravity.BOTTOM);
            // A transparent window background lets the panel's own bg_sheet shape show without a
            // rectangle behind it.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setWindowAnimations(R.style.Anim_Sheet);
            // 背景压暗走 LayoutParams.dimAmount：FLAG_DIM_BEHIND 必须设，否则 dimAmount 无效；先置 0，再由 dimFade 渐显。
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp0 = w.getAttributes();
            lp0.dimAmount = 0f;
            w.setAttributes(lp0);
        }
        // The dialog is shown before dimFade starts, and last is assigned only after show returns.
        dlg.show();
        if (w != null) dimFade(w, targetDim);
        last = dlg;                // 顶层注册
        return dlg;
    }

    /** 压暗渐显。 */
    private static void dimFade(Window w, float target) {
        final WindowManager.LayoutParams lp = w.getAttributes();
        lp.dimAmount = 0f;
        w.setAttributes(lp);
        ValueAnimator va = ValueAnimator.ofFloat(0f, target);
        va.setDuration(DIM_MS);
        va.setInterpolator(Ui.EASE);
        // Each frame writes the animated value into the same LayoutParams object and applies it
        // again, because changing dimAmount alone does not update the window.
        va.addUpdateListener(a -> {
            lp.dimAmount = (float) a.getAnimatedValue();
            w.setAttributes(lp);
        });
        va.start();
    }
}
