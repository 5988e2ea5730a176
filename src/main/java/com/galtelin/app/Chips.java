package com.galtelin.app;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 一排可单选的筛选 chip（item_chip）：点中即切高亮并回调。 */
public final class Chips {

    public interface OnSelect { void onSelect(int index); }

    private Chips() {}

    /**
     * 清空 row 后按 labels 逐个放 chip；dots 为各 chip 圆点的颜色资源（null 或 0 = 不显示）。
     * 选中态：bg_chip_on + 品牌上文字色；未选：bg_chip + 次文字色。
     */
    public static void bind(LinearLayout row, String[] labels, int[] dots, int selected, OnSelect cb) {
        row.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(row.getContext());
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            View chip = inf.inflate(R.layout.item_chip, row, false);
            ((TextView) chip.findViewById(R.id.chip_text)).setText(labels[i]);
            if (dots != null && i < dots.length && dots[i] != 0) {
                View dot = chip.findViewById(R.id.chip_dot);
                dot.getBackground().mutate().setTint(row.getResources().getColor(dots[i]));
                dot.setVisibility(View.VISIBLE);
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) chip.getLayoutParams();
            if (i > 0) lp.setMarginStart(Ui.dpInt(row.getContext(), R.dimen.sp2));
            chip.setOnClickListener(v -> {
                highlight(row, idx);
                if (cb != null) cb.onSelect(idx);
            });
            row.addView(chip, lp);
        }
        highlight(row, selected);
    }

    private static void highlight(LinearLayout row, int selected) {
        int on = row.getResources().getColor(R.color.text_on_brand);
        int off = row.getResources().getColor(R.color.text_2);
        for (int i = 0; i < row.getChildCount(); i++) {
            View chip = row.getChildAt(i);
            chip.setBackgroundResource(i == selected ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            chip.setSelected(i == selected);
            ((TextView) chip.findViewById(R.id.chip_text)).setTextColor(i == selected ? on : off);
        }
    }
}
