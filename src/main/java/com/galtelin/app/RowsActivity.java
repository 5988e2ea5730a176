package com.galtelin.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表页：页头（标题 / 右上角操作）+ 副标题 + 一张行卡片 + 空态 + 底部说明。
 *
 * 子类在 onBuild 里填 rows 并设置标题等；onCreate 时调用一次 onBuild 再 render。
 * render 只画当前 rows，不清空它们。
 */
public abstract class RowsActivity extends BaseActivity {

    protected List<Row> rows = new ArrayList<>();

    private TextView title, subtitle, empty, note;
    private LinearLayout list, action;
    private View noticeBox;

    /** 填充行，并设置标题 / 副标题 / 操作 / 空态文字。 */
    protected abstract void onBuild(List<Row> rows);

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_simple_list);
        title = findViewById(R.id.ph_title);
        action = findViewById(R.id.ph_action);
        subtitle = findViewById(R.id.tv_subtitle);
        list = findViewById(R.id.list);
        empty = findViewById(R.id.tv_empty);
        noticeBox = findViewById(R.id.notice_root);
        note = findViewById(R.id.notice_text);
        findViewById(R.id.ph_back).setOnClickListener(v -> Ui.pop(this));
        rows.clear();
        onBuild(rows);
        render();
    }

    /** 按当前 rows 重画列表；为空时显示空态文字。 */
    protected void render() {
        list.removeAllViews();
        for (final Row r : rows) {
            View v = Rows.addRow(list, 0, r.title, r.sub, r.value, r.onClick != null, 2);
            if (r.color != 0) ((TextView) v.findViewById(R.id.row_value)).setTextColor(r.color);
            if (r.onClick != null) {
                v.setOnClickListener(x -> r.onClick.run());
                Ui.press(v, 0.985f);
            } else {
                v.setClickable(false);
            }
            Rows.divider(list);
        }
        Ui.show(list, !rows.isEmpty());
        Ui.show(empty, rows.isEmpty() && !TextUtils.isEmpty(empty.getText()));
    }

    @Override public void setTitle(CharSequence t) {
        super.setTitle(t);
        if (title != null) title.setText(t);
    }

    public void setTitle(String t) { setTitle((CharSequence) t); }

    protected void setSubtitle(String sub) {
        subtitle.setText(sub);
        Ui.show(subtitle, !TextUtils.isEmpty(sub));
    }

    protected void setNotice(String text) {
        note.setText(text);
        Ui.show(noticeBox, !TextUtils.isEmpty(text));
    }

    /** 页头右侧的文字按钮；再次调用会替换上一次的。 */
    protected void setAction(String label, final Runnable onClick) {
        action.removeAllViews();
        if (label == null) return;
        TextView a = new TextView(this);
        a.setText(label);
        a.setTextAppearance(R.style.Text_Caption_Strong);
        a.setTextColor(getResources().getColor(R.color.brand));
        int pad = Ui.dpInt(this, R.dimen.sp2), pv = Ui.dpInt(this, R.dimen.sp1);
        a.setPadding(pad, pv, pad, pv);
        a.setOnClickListener(v -> onClick.run());
        action.addView(a);
    }

    protected void setEmptyText(String text) {
        empty.setText(text);
        Ui.show(empty, rows.isEmpty() && !TextUtils.isEmpty(text));
    }
}
