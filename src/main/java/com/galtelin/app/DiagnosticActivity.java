/*
 * Shows a diagnostics screen. onCreate reads the last crash text and the error log once into
 * fields, and build() then fills the body container from those fields. fullText() assembles the
 * same environment data and records as plain text for the upload and copy buttons. The clear
 * button deletes the stored records, uploads what was still held in memory, resets the fields and
 * calls build() again.
 */
package com.galtelin.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 诊断与日志：展示环境信息和崩溃/错误记录，
 * 可上传到服务器、复制全部文本或清空本地记录。
 */
public class DiagnosticActivity extends BaseActivity {

    /**
     * Container that build() empties and refills. card(), section() and addRaw() all append to it
     * in call order.
     */
    private LinearLayout body;
    /**
     * Snapshots taken once in onCreate. They are not reread from storage unless the activity is
     * created again.
     */
    private String crashText, errorText;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_diag);
        body = findViewById(R.id.dg_body);

        View head = findViewById(R.id.dg_head);
        ((TextView) head.findViewById(R.id.ph_title)).setText("诊断与日志");
        head.findViewById(R.id.ph_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Ui.pop(DiagnosticActivity.this);
                    }
                });

        crashText = App.peekLastCrash(this);
        errorText = App.readErrors(this);
        build();
    }

    private void build() {
        // Clearing first lets build() run again after the clear action without duplicating
        // sections.
        body.removeAllViews();

        section("环境");
        LinearLayout env = card();
        row(env, "版本", versionName() + "（versionCode " + versionCode() + "）");
        Rows.divider(env);
        row(env, "机型", Build.MANUFACTURER + " " + Build.MODEL);
        Rows.divider(env);
        row(env, "系统", "Android " + Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）");
        Rows.divider(env);
        row(env, "钱包数量", walletCount());
        Rows.divider(env);
        // Fixed display text; nothing is queried here.
        row(env, "行情接口", "quotes.example/admin/api/price");

        section("记录");
        LinearLayout rec = card();
        // A null record and an empty one both show as no record.
        row(rec, "上次闪退", (crashText == null || crashText.isEmpty()) ? "无记录" : "有记录（下方可看）");
        Rows.divider(rec);
        // The error log size is shown as its character count, not as a number of entries.
        row(rec, "被兜住的错误", (errorText == null || errorText.isEmpty())
                ? "无记录" : (errorText.length() + " 字符"));

        section("操作");
        LinearLayout ops = card();

        Button up = btn("上传到服务器（推荐）");
        up.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The toast appears as soon as sendAsync returns, without waiting for any result
                // from the upload.
                CrashReport.sendAsync("manual-diag", fullText());
                Tip.show(DiagnosticActivity.this, "已提交，服务器端会收到这份诊断");
            }
        });
        ops.addView(up);

        Button cp = btn("复制全部文本");
        cp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { App.copy(DiagnosticActivity.this, fullText()); }
        });
        ops.addView(cp);

        Button clr = btn("清空本地记录");
        clr.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                App.clearErrors(DiagnosticActivity.this);
                // The crash file sits under getFilesDir() with the name App.CRASH_FILE; the error
                // log is cleared through App.clearErrors.
                new java.io.File(getFilesDir(), App.CRASH_FILE).delete();
                // 界面上的内容还在，清空前一并上传
                CrashReport.sendAsync("manual-diag",
                        "(用户清空) " + fullText());
                // The crash file was deleted above; the crash text is reset in memory here too.
                crashText = "";
                errorText = "";
                // Rebuilding after the reset makes both record rows show 无记录 and both raw sections
                // show （无）.
                build();
                Tip.show(DiagnosticActivity.this, "已清空");
            }
        });
        ops.addView(clr);

        section("原始内容");
        // The raw sections come last, after the operations card, because body fills in call order.
        addRaw("上次闪退", crashText);
        addRaw("错误台账", errorText);
    }

    private void addRaw(String title, String text) {
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextAppearance(this, R.style.Text_Section);
        int ap = Ui.dpInt(this, R.dimen.sp4);
        t.setPadding(ap, Ui.dpInt(this, R.dimen.sp3), ap, Ui.dpInt(this, R.dimen.sp2));
        body.addView(t);
        // card() already adds itself to body, so the card appears directly under the title added
        // just above.
        LinearLayout card = card();
        TextView tv = new TextView(this);
        tv.setText((text == null || text.isEmpty()) ? "（无）" : text);
        tv.setTextAppearance(this, R.style.Text_Caption_Muted);
        // Lets the user select and copy part of a long crash or error text.
        tv.setTextIsSelectable(true);
        int pp = Ui.dpInt(this, R.dimen.sp3);
        tv.setPadding(pp, pp, pp, pp);
        tv.setLineSpacing(0, 1.35f);
        card.addView(tv);
    }

    private Button btn(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setBackgroundResource(R.drawable.bg_btn_ghost);
        b.setTextColor(getResources().getColor(R.color.brand));
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpInt(this, R.dimen.sp2);
        b.setLayoutParams(lp);
        return b;
    }

    private void row(LinearLayout card, String name, String value) {
        // Every row uses 0, null and false for the other Rows.add parameters, so only name and
        // value differ between rows.
        Rows.add(card, 0, name, null, value, false);
    }

    private void section(String title) {
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextAppearance(this, R.style.Text_Section);
        int ap = Ui.dpInt(this, R.dimen.sp4);
        tv.setPadding(ap, Ui.dpInt(this, R.dimen.sp3), ap, Ui.dpInt(this, R.dimen.sp2));
        body.addView(tv);
    }

    /**
     * The new card is attached to body before it is returned, so callers must not add it a second
     * time.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.bg_card_flat);
        c.setClipToOutline(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = Ui.dpInt(this, R.dimen.sp4);
        c.setLayoutParams(lp);
        body.addView(c);
        return c;
    }

    /**
     * Reads the current field values, so after a clear it reports （无） for both records.
     */
    private String fullText() {
        StringBuilder sb = new StringBuilder();
        sb.append("== 环境 ==\n");
        sb.append("版本: ").append(versionName()).append(" (").append(versionCode()).append(")\n");
        sb.append("机型: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("系统: Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("钱包数: ").append(walletCount()).append("\n");
        sb.append("\n== 上次闪退 ==\n");
        sb.append((crashText == null || crashText.isEmpty()) ? "（无）" : crashText).append("\n");
        sb.append("\n== 错误台账 ==\n");
        sb.append((errorText == null || errorText.isEmpty()) ? "（无）" : errorText).append("\n");
        return sb.toString();
    }

    private String versionName() {
        // Shows "?" if the package info lookup throws.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable t) { return "?"; }
    }

    private int versionCode() {
        // Returns -1 if the package info lookup throws.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Throwable t) { return -1; }
    }

    private String walletCount() {
        // Any failure while loading the wallet list shows as "?" instead of crashing the screen.
        try { return String.valueOf(WalletSession.get(this).wallets().size()); }
        catch (Throwable t) { return "?"; }
    }

    /**
     * Static entry point that starts this screen through Ui.push from another activity.
     */
    static void open(Activity from) {
        Ui.push(from, new Intent(from, DiagnosticActivity.class));
    }
}
