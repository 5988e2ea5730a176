package com.galtelin.app;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 往竖向卡片（LinearLayout）里追加 item_row 行与分隔线。 */
public final class Rows {

    private Rows() {}

    /** 追加一行并返回它（item_row 的根，LinearLayout）。iconRes 为 0 表示无图标；sub/value 为空不显示。 */
    public static View addRow(LinearLayout card, int iconRes, String title, String sub, String value, boolean chevron) {
        return addRow(card, iconRes, title, sub, value, chevron, 0);
    }

    /** 同上；maxSubLines 为副标题最多行数（0 不限）。 */
    public static View addRow(LinearLayout card, int iconRes, String title, String sub, String value,
                              boolean chevron, int maxSubLines) {
        View r = LayoutInflater.from(card.getContext()).inflate(R.layout.item_row, card, false);
        ImageView icon = r.findViewById(R.id.row_icon);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) r.findViewById(R.id.row_title)).setText(title);
        TextView s = r.findViewById(R.id.row_sub);
        s.setText(sub);
        s.setVisibility(TextUtils.isEmpty(sub) ? View.GONE : View.VISIBLE);
        if (maxSubLines > 0) { s.setMaxLines(maxSubLines); s.setEllipsize(TextUtils.TruncateAt.END); }
        TextView v = r.findViewById(R.id.row_value);
        v.setText(value);
        v.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        ImageView chev = r.findViewById(R.id.row_chev);
        chev.setVisibility(chevron ? View.VISIBLE : View.GONE);
        card.addView(r);
        return r;
    }

    /** 只展示的一行（无返回值）。 */
    public static void add(LinearLayout card, int iconRes, String title, String sub, String value, boolean chevron) {
        addRow(card, iconRes, title, sub, value, chevron);
    }

    /** 追加一条细分隔线。 */
    public static void divider(LinearLayout card) {
        View d = new View(card.getContext());
        d.setBackgroundColor(card.getResources().getColor(R.color.hairline));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(card.getContext(), 0.5f)));
        lp.leftMargin = Ui.dpInt(card.getContext(), R.dimen.row_pad_h);
        card.addView(d, lp);
    }
}
