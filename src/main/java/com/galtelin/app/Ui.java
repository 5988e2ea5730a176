/*
 * Collects shared UI helpers: unit conversion, night-mode theming, status and navigation bar
 * colours, press feedback, page transitions, staggered entry and counting animations, and number
 * formatting. Colour and theme choices read WalletStore on each call, so they follow the user's
 * current settings without caching. The animations only touch scale, translation and alpha through
 * ViewPropertyAnimator or ValueAnimator, using the easing curves and durations declared at the
 * top. The formatters all use Locale.US, so output always has a dot decimal point whatever the
 * device language.
 */
package com.galtelin.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

/** 全局 UI 小工具：尺寸 / 状态栏 / 转场 / 微动效 / 格式化集中在这里，页面不各自实现。
 *  只动 transform/alpha，所有交互动效在此统一，保证节奏一致。 */
public final class Ui {

    // === 动效曲线与时长 === //
    /** 标准过渡曲线 */
    public static final PathInterpolator EASE = new PathInterpolator(0.22f, 1f, 0.36f, 1f);
    /** 快起慢收曲线，用于底栏滑入 / 滑出 */
    public static final PathInterpolator EXPO = new PathInterpolator(0.16f, 1f, 0.3f, 1f);
    /** 弹性回弹曲线：overshoot→settle，用于按压松开 */
    public static final PathInterpolator SPRING = new PathInterpolator(0.34f, 1.56f, 0.64f, 1f);
    /**
     * All durations are in milliseconds.
     */
    public static final int DUR_PRESS = 90;    // 按压下沉
    public static final int DUR_RELEASE = 300; // 松开回弹
    public static final int DUR_ROUTE = 280;   // 底栏滑入 / 滑出
    public static final int DUR_COUNT = 600;   // 数字计数
    public static final int CASCADE_STEP = 26; // 列表阶梯入场步长（ms）

    private Ui() { }

    public static int dp(Context ctx, float v) {
        // Rounds to the nearest pixel; for example 8dp at density 2.75 gives 22px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    public static int dpInt(Context ctx, int dimenId) {
        // Takes a dimension resource id and returns its pixel size from resources; no dp
        // arithmetic is done here.
        return ctx.getResources().getDimensionPixelSize(dimenId);
    }

    /** 把 base Context 按钱包的夜间偏好套上对应 uiMode；已一致则原样返回 */
    public static Context themed(Context base) {
        boolean dark = new WalletStore(base).isDark();
        // The configuration is copied so the base resources are left as they are.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        int desired = dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        // Returning base unchanged when the night bits already match avoids creating a new context
        // on every call.
        if ((cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) == desired) return base;
        // Only the night bits of uiMode are replaced; the UI mode type bits are kept.
        cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | desired;
        return base.createConfigurationContext(cfg);
    }

    // 换肤代数：每次换肤递增，供调用方判断是否需要重套
    private static int sSkinGen;

    /**
     * This is only a counter; nothing here reacts to it, so callers compare skinGen against a
     * value they stored earlier.
     */
    public static void bumpSkin() { sSkinGen++; }

    public static int skinGen() { return sSkinGen; }

    /** 状态栏：主页用品牌蓝 + 白色图标；其他页统一用 bg；导航栏同 bg */
    public static void statusBar(Activity a, boolean brandHome) {
        boolean dark = new WalletStore(a).isDark();
        int bar = a.getResources().getColor(brandHome ? R.color.tp_blue : R.color.bg);
        a.getWindow().setStatusBarColor(bar);
        a.getWindow().setNavigationBarColor(a.getResources().getColor(R.color.bg));
        // Colours are set on every version, but the light-icon flags need API 23, and the
        // navigation flag also needs API 26.
        if (Build.VERSION.SDK_INT < 23) return;
        // 深底 / 品牌蓝底要白图标；仅浅底 / 浅色模式下用深图标
        boolean wantDark = brandHome || dark;
        View decor = a.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Flags are read and modified rather than replaced, so other system UI bits on the decor
        // view stay intact.
        if (wantDark) flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) {
            if (wantDark) flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    // === 色彩：跟随用户所选配色 === //

    /** 涨 / 收益的文字色，跟随配色 */
    public static int upColor(Context ctx) {
        boolean cn = new WalletStore(ctx).isCnScheme();
        return ctx.getResources().getColor(cn ? R.color.up_txt_cn : R.color.up_txt);
    }

    /** 跌 / 亏损的文字色，跟随配色 */
    public static int downColor(Context ctx) {
        boolean cn = new WalletStore(ctx).isCnScheme();
        return ctx.getResources().getColor(cn ? R.color.down_txt_cn : R.color.down_txt);
    }

    /** 按正负选涨 / 跌 / 中性文字色 */
    public static int deltaColor(Context ctx, double change) {
        // Exactly zero, and NaN, get the neutral colour.
        return change > 0 ? upColor(ctx) : (change < 0 ? downColor(ctx) : ctx.getResources().getColor(R.color.text_3));
    }

    /** 给图标着色（setColorFilter） */
    public static void tint(ImageView v, int color) {
        if (v == null) return;
        v.setColorFilter(color);
    }

    // === 微动效：按压回弹（全应用）=== //

    /** 卡片 / 视图：按下缩到 0.955。直接 attach 到可点击的视图 */
    public static void press(View v) { press(v, 0.955f); }

    /** 图标按钮：按下缩到 0.90 */
    public static void pressIcon(View v) { press(v, 0.90f); }

    /** 对容器递归：给它下面所有可见、可点击的 ImageView（纯图标按钮）挂上图标按下回弹。
     *  在根视图上调一次，图标按钮不用逐个接线就自动有回弹反馈 */
    public static void attachIconPress(View v) {
        if (v == null) return;
        // Only views visible at the time of the call are wired; views shown or added later need
        // another call.
        if (v instanceof ImageView && v.isClickable() && v.getVisibility() == View.VISIBLE) pressIcon(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) attachIconPress(g.getChildAt(i));
        }
    }

    public static void press(final View v, final float scale) {
        if (v == null) return;
        // This replaces any touch listener already set on the view.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View vv, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Cancelling first stops a running release animation, so a quick re-press
                        // starts from the current scale.
                        vv.animate().cancel();
                        vv.animate().scaleX(scale).scaleY(scale)
                                .setDuration(DUR_PRESS).setInterpolator(EASE).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    // CANCEL is handled like UP, so a scroll that takes over the gesture still
                    // restores full size.
                    case MotionEvent.ACTION_CANCEL:
                        // 松开走 SPRING：先超过 1 再回正，弹性回弹
                        vv.animate().cancel();
                        vv.animate().scaleX(1f).scaleY(1f)
                                .setDuration(DUR_RELEASE).setInterpolator(SPRING).start();
                        break;
                }
                return false; // 不消费事件：让原 onClick / 长按照常触发，只叠加一层缩放动画
            }
        });
    }

    // === 转场：左右推进 / 退出（全应用统一）=== //

    /** 进入页（push）：新页从右推入 */
    public static void push(Activity from, Intent it) {
        from.startActivity(it);
        // Must be called right after starting the activity for the custom animation to apply.
        from.overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /** 进入页（startActivityForResult 版） */
    public static void pushForResult(Activity from, Intent it, int req) {
        from.startActivityForResult(it, req);
        from.overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /** 返回：finish 后页面向右滑出 */
    public static void pop(Activity a) {
        // finish comes first; the override then applies to the closing transition.
        a.finish();
        a.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    /** 瞬切退出（无动画） */
    public static void popInstant(Activity a) {
        a.finish();
        // Zero resources turn off both the enter and exit animations.
        a.overridePendingTransition(0, 0);
    }

    // === 微动效：列表 / 分组阶梯入场（全应用）=== //

    /** 容器内子项阶梯滑入 + 淡入，整体延迟 startDelayMs 后开始。
     *  用 ViewPropertyAnimator 只动 transform/alpha */
    public static void cascade(ViewGroup container, int startDelayMs) {
        if (container == null) return;
        int n = container.getChildCount();
        float offset = dp(container.getContext(), 8); // 位移转 px，跨分辨率一致
        for (int i = 0; i < n; i++) {
            View c = container.getChildAt(i);
            // Each child is reset to hidden and shifted before animating, so a second call
            // restarts the entrance.
            c.setAlpha(0f);
            c.setTranslationY(offset);
            c.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(startDelayMs + i * (long) CASCADE_STEP)
                    .setDuration(300)
                    .setInterpolator(EASE)
                    .start();
        }
    }

    // === 微动效：数字进场计数（全应用）=== //

    public interface Fmt { String format(double value); }

    /** 约 600ms 把 TextView 数字从 0 计到 target，每帧用 fmt 格式化 */
    public static void countUp(final TextView tv, double target, final Fmt fmt) {
        if (tv == null) return;
        // The text first shows fmt(0); the animator runs in float, and each frame passes fmt that
        // float widened to double.
        ValueAnimator va = ValueAnimator.ofFloat(0f, (float) target);
        va.setDuration(DUR_COUNT);
        va.setInterpolator(EASE);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                tv.setText(fmt.format(((Number) a.getAnimatedValue()).doubleValue()));
            }
        });
        va.start();
    }

    /** visible↔gone 切换 */
    public static void show(View v, boolean visible) {
        if (v == null) return;
        // Hiding uses GONE, so the view also gives up its layout space.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** 底栏滑入 / 滑出：展开时自下向上滑入并淡入；
     *  收起时下移自身高度（未测量时按 76dp）并淡出，动画结束置 gone */
    public static void slideTab(final View tab, boolean show) {
        if (tab == null) return;
        // Uses the measured height when there is one; before layout the height is 0, so 76dp is
        // used instead.
        float offset = tab.getHeight() > 0 ? tab.getHeight() : dp(tab.getContext(), 76); // 收起时滑到屏幕外
        if (show) {
            // The tab is made visible and placed off-screen before animating, so a tab that was
            // GONE slides up from below.
            tab.setVisibility(View.VISIBLE);
            tab.setTranslationY(offset);
            tab.setAlpha(0f);
            tab.animate().translationY(0f).alpha(1f).setDuration(DUR_ROUTE).setInterpolator(EXPO).start();
        } else {
            tab.animate().translationY(offset).alpha(0f).setDuration(DUR_ROUTE).setInterpolator(EXPO)
                    .withEndAction(new Runnable() { @Override public void run() { tab.setVisibility(View.GONE); } })
                    .start();
        }
    }

    // === 格式化 === //

    public static String symbol(String currency) {
        // Only cny, in any letter case, gives the yuan sign; every other value, including null,
        // gives the dollar sign.
        return "cny".equalsIgnoreCase(currency) ? "¥" : "$";
    }

    public static String fmt(BigDecimal v) {
        // Null prints as 0.00; other values go through double and print with two decimals and
        // thousands separators.
        if (v == null) return "0.00";
        return String.format(Locale.US, "%,.2f", v.doubleValue());
    }

    /** 大数压缩：K / M / B */
    public static String compact(double v) {
        double a = Math.abs(v);
        // Each tier divides and then trims; for example 1234567 gives 1.23M and 250000 gives 250K.
        if (a >= 1e9) return trim(v / 1e9) + "B";
        if (a >= 1e6) return trim(v / 1e6) + "M";
        if (a >= 1e3) return trim(v / 1e3) + "K";
        return trim(v);
    }

    private static String trim(double v) {
        // Whole numbers from 100 up, two decimals from 1 up, and four decimals below 1, so 0.5
        // prints as 0.5000.
        if (Math.abs(v) >= 100) return String.format(Locale.US, "%.0f", v);
        if (Math.abs(v) >= 1)   return String.format(Locale.US, "%.2f", v);
        return String.format(Locale.US, "%.4f", v);
    }

    /** 价格按量级给不同小数位 */
    public static String price(double v) {
        // Uses the signed value, so zero and negatives fall through to six decimals.
        if (v >= 1)   return String.format(Locale.US, "%,.2f", v);
        if (v >= 0.01) return String.format(Locale.US, "%,.4f", v);
        return String.format(Locale.US, "%,.6f", v);
    }

    public static String pct(double p) {
        // Only positive values get a plus sign; negatives carry their own minus from format, and
        // zero prints as 0.00%.
        return (p > 0 ? "+" : "") + String.format(Locale.US, "%.2f", p) + "%";
    }

    public static String shortAddr(String a) {
        if (a == null) return "";
        // Strings of up to 12 characters are returned whole; longer ones keep the first 6 and last
        // 4 around an ellipsis.
        if (a.length() <= 12) return a;
        return a.substring(0, 6) + "…" + a.substring(a.length() - 4);
    }

    /** 中文口径大数压缩：万 / 亿 / 万亿 */
    public static String compactCn(double v) {
        double a = Math.abs(v);
        // The tiers are 10^12, 10^8 and 10^4; for example 123456789 gives 1.23 亿, and values under
        // 10000 print as whole numbers.
        if (a >= 1e12) return String.format(Locale.US, "%.2f", v / 1e12) + " 万亿";
        if (a >= 1e8)  return String.format(Locale.US, "%.2f", v / 1e8) + " 亿";
        if (a >= 1e4)  return String.format(Locale.US, "%.2f", v / 1e4) + " 万";
        return String.format(Locale.US, "%.0f", v);
    }

}
