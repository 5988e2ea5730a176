/*
 * Styles a shared alert view by level: it picks a background, an icon and a tint colour from the
 * type, then sets the text and its colour. Callers pass only the root view, a level constant and
 * the text.
 */
package com.galtelin.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 统一警示条 helper：让同一个样式覆盖等级化场景（info/warn/danger/muted）。<br/>
 * 调用约定：把 alert 的根 view 传进来 + 类型 + 文字即可，不需要记 backgroundRes / 类型码。
 *
 * <p>背景、图标与着色的配对固化在这里，调用点只声明"这是什么级别警示"。</p>
 */
public final class Alerts {

    private Alerts() {}

    public static final int INFO   = 0;
    public static final int WARN   = 1;
    public static final int DANGER = 2;
    /** 灰色辅助，仅做 contextual 提示（不带情绪色） */
    public static final int MUTED  = 3;

    /**
     * 渲染一个警示条。
     *
     * @param alertRoot include 根 view（含 {@code alert_icon} / {@code alert_text} 子 view）
     * @param type     INFO / WARN / DANGER / MUTED
     * @param text     警示文案
     */
    public static void bind(View alertRoot, int type, String text) {
        // A null root is ignored. A missing icon or text child is skipped on its own, and the
        // background is still applied.
        if (alertRoot == null) return;
        TextView tv    = alertRoot.findViewById(R.id.alert_text);
        ImageView ic   = alertRoot.findViewById(R.id.alert_icon);
        if (tv != null) tv.setText(text);

        int bgRes, iconRes, colorRes;
        switch (type) {
            case WARN:
                bgRes    = R.drawable.bg_alert_warn;
                iconRes  = R.drawable.ic_tp_warning;
                colorRes = R.color.tp_amber;
                break;
            case DANGER:
                bgRes    = R.drawable.bg_alert_danger;
                iconRes  = R.drawable.ic_tp_warning;
                colorRes = R.color.risk_high;
                break;
            case MUTED:
                // MUTED shares the info background but uses the help icon and a grey tint.
                bgRes    = R.drawable.bg_alert_info;
                iconRes  = R.drawable.ic_tp_help;
                colorRes = R.color.text_3;
                break;
            // Any unknown type value gets the INFO styling.
            case INFO:
            default:
                bgRes    = R.drawable.bg_alert_info;
                iconRes  = R.drawable.ic_tp_info;
                colorRes = R.color.brand;
        }

        alertRoot.setBackgroundResource(bgRes);
        if (ic != null) {
            ic.setImageResource(iconRes);
            Ui.tint(ic, alertRoot.getResources().getColor(colorRes));
        }
        // Only DANGER colours the text. Every other level, including WARN, uses the secondary text
        // colour and leaves the level colour to the icon.
        if (tv != null) {
            tv.setTextColor(alertRoot.getResources().getColor(
                    type == DANGER ? R.color.risk_high : R.color.text_2));
        }
    }
}
