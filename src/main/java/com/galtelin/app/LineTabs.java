/*
 * Renders a row of text tabs into a LinearLayout and keeps at most one visually selected. bind
 * inflates one item per label, wires each click to select and then the listener, and applies the
 * initial state. select can be called later to move the selection without rebinding. Selection is
 * matched by child position in the container, so the track should hold only the items bind added.
 */
package com.galtelin.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * 纯线式页内标签栏。
 *
 * 样式说明：
 *   - 标签 = 普通文字，未选 text_3，选中 text；
 *   - 选中态在标签下方显示 lt_bar 细线；
 *   - 选中时下划线从 0→100% 做横向缩放动效，未选标签隐藏下划线。
 *
 * 布局约定：每个标签使用 layout/item_line_tab.xml，其中 <TextView> 标 lt_text、<View> 标 lt_bar。
 *
 * 用法：
 *   LineTabs.bind(lt_tabs,
 *      new String[]{"基础","高级"},
 *      initial,                                       // 默认选中索引
 *      new LineTabs.OnSelect(){ public void onSelect(int idx){ ... } });
 *
 *   程序化切换：
 *   LineTabs.select(lt_tabs, idx);
 */
public final class LineTabs {

    private LineTabs() {}

    public interface OnSelect { void onSelect(int index); }

    /**
     * 清空容器并按 labels 程序化渲染标签。
     *
     * @param track 标签容器 LinearLayout
     * @param labels 标签文本数组
     * @param initialIndex 默认选中索引
     * @param listener 点击回调，可为 null
     */
    public static void bind(final LinearLayout track, String[] labels,
                            final int initialIndex, final OnSelect listener) {
        // A null track is ignored silently; a null labels array would still throw at
        // labels.length.
        if (track == null) return;
        track.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(track.getContext());
        int gap = track.getResources().getDimensionPixelSize(R.dimen.lt_gap);
        for (int i = 0; i < labels.length; i++) {
            View item = inf.inflate(R.layout.item_line_tab, track, false);
            TextView tv = item.findViewById(R.id.lt_text);
            View bar = item.findViewById(R.id.lt_bar);
            tv.setText(labels[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap goes before every item except the first, so n tabs get n-1 gaps.
            if (i > 0) lp.setMarginStart(gap);
            item.setLayoutParams(lp);
            // Copied into a final local so each click listener captures its own tab index, not the
            // loop variable.
            final int idx = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Visual state updates before the listener runs. The listener fires even when
                    // the tapped tab was already selected.
                    select(track, idx);
                    if (listener != null) listener.onSelect(idx);
                }
            });
            Ui.press(item, 0.97f);
            track.addView(item);
            // Runs after addView, and the initial tab's bar animates in. An initialIndex outside
            // 0..labels.length-1 leaves every tab unselected.
            apply(item, i == initialIndex, i == initialIndex);
        }
    }

    /** 选中指定索引：重设文字颜色，并为选中项播放下划线动效。 */
    public static void select(LinearLayout track, int index) {
        for (int i = 0; i < track.getChildCount(); i++) {
            View item = track.getChildAt(i);
            // The selected bar is always animated, so tapping the current tab replays the grow
            // effect.
            apply(item, i == index, i == index);
        }
    }

    /** animate 为 true 时，选中项的下划线由 0→100% 做横向缩放动效。 */
    private static void apply(View item, boolean selected, boolean animate) {
        TextView tv = item.findViewById(R.id.lt_text);
        View bar = item.findViewById(R.id.lt_bar);
        if (tv != null) {
            tv.setTextColor(item.getResources().getColor(
                    selected ? R.color.text : R.color.text_3));
        }
        if (bar != null) {
            if (selected) {
                bar.setVisibility(View.VISIBLE);
                if (animate) {
                    // Resetting the scale to 0 first makes the animation start from an empty line,
                    // even if an earlier animation left the bar partly drawn.
                    bar.setScaleX(0f);
                    bar.animate().scaleX(1f).setDuration(260)
                            .setInterpolator(Ui.EASE).start();
                } else {
                    bar.setScaleX(1f);
                }
            } else {
                // GONE removes the bar from layout as well as from view.
                bar.setVisibility(View.GONE);
            }
        }
    }
}
