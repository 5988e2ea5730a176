package com.galtelin.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;

/**
 * 安全中心：备份助记词 · 导出 Keystore · 修改支付密码 · 生物识别 · 自动锁定 ·
 * 风险防护状态（云端配置）· 冷钱包签名 · 清除钱包。
 */
public class SecurityActivity extends BaseActivity {

    /** 自动锁定可选分钟数；「从不」存为 int 最大值（换算成毫秒时按 long 计算，不溢出）。 */
    private static final int[] LOCK_MINUTES = {1, 5, 15, 30, 60, Integer.MAX_VALUE};
    /** 代码里用到的防护 id（RemoteConfig.riskProtOn）。 */
    private static final String[] PROTS = {"transfer", "approve", "dapp"};

    private WalletSession session;
    private LinearLayout body;
    private SharedPreferences prefs;
    /** 正在进行的生物识别校验；系统凭据页的结果经 onActivityResult 交回这里。 */
    private Biometrics.Callback bioCb;
    private String ksJson;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_security);
        session = WalletSession.get(this);
        prefs = getSharedPreferences("security", MODE_PRIVATE);
        body = findViewById(R.id.sec_body);
        View head = findViewById(R.id.sec_head);
        ((TextView) head.findViewById(R.id.ph_title)).setText(R.string.sec_title);
        head.findViewById(R.id.ph_back).setOnClickListener(v -> Ui.pop(this));
        RemoteConfig.load(this);
        build();
    }

    private void build() {
        body.removeAllViews();
        alert(body, Alerts.WARN, getString(R.string.sec_warn));
        WalletProfile p = session.getProfile();
        boolean watch = p != null && p.isWatch();

        LinearLayout c1 = card();
        Rows.addRow(c1, R.drawable.ic_tp_doc, getString(R.string.sec_backup),
                getString(watch ? R.string.sec_backup_watch : R.string.sec_backup_sub), "", true)
                .setOnClickListener(v -> backup());
        Rows.divider(c1);
        Rows.addRow(c1, R.drawable.ic_tp_copy, getString(R.string.sec_keystore),
                getString(R.string.sec_keystore_sub), "", true)
                .setOnClickListener(v -> keystore());

        LinearLayout c2 = card();
        if (session.needsPasswordSetup()) {
            Rows.addRow(c2, R.drawable.ic_tp_lock, getString(R.string.sec_setpwd),
                    getString(R.string.sec_setpwd_sub), "", true)
                    .setOnClickListener(v -> Ui.push(this, new Intent(this, PasswordActivity.class)
                            .putExtra(PasswordActivity.EXTRA_MODE, PasswordActivity.MODE_SET)));
        } else {
            Rows.addRow(c2, R.drawable.ic_tp_lock, getString(R.string.sec_changepwd),
                    getString(R.string.sec_changepwd_sub), "", true)
                    .setOnClickListener(v -> changePassword());
        }
        Rows.divider(c2);
        Rows.addRow(c2, R.drawable.ic_tp_fingerprint, getString(R.string.sec_bio), Biometrics.statusText(this),
                getString(prefs.getBoolean("bio", false) ? R.string.sec_bio_on : R.string.sec_bio_off), true)
                .setOnClickListener(v -> toggleBio());
        Rows.divider(c2);
        Rows.addRow(c2, R.drawable.ic_tp_clock, getString(R.string.sec_autolock), "",
                lockLabel(session.store().getAutoLockMinutes()), true)
                .setOnClickListener(v -> pickAutoLock());

        section(getString(R.string.sec_prot_head));
        int on = 0;
        for (String id : PROTS) if (RemoteConfig.riskProtOn(id)) on++;
        LinearLayout c3 = card();
        Rows.add(c3, R.drawable.ic_tp_shield, getString(R.string.sec_prot_count, on, PROTS.length), "",
                getString(on == PROTS.length ? R.string.sec_prot_on : R.string.sec_prot_off), false);
        if (on < PROTS.length) alert(body, Alerts.DANGER, getString(R.string.sec_prot_off_alert));

        section(getString(R.string.sec_coldsign_head));
        LinearLayout c4 = card();
        Rows.addRow(c4, R.drawable.ic_tp_qr, getString(R.string.sec_coldsign), getString(R.string.sec_coldsign_sub), "", true)
                .setOnClickListener(v -> Ui.push(this, new Intent(this, ColdSignActivity.class)));

        LinearLayout c5 = card();
        ((LinearLayout.LayoutParams) c5.getLayoutParams()).topMargin = Ui.dpInt(this, R.dimen.sp6);
        View clear = Rows.addRow(c5, R.drawable.ic_tp_close, getString(R.string.sec_clear), "", "", true);
        ((TextView) clear.findViewById(R.id.row_title)).setTextColor(getResources().getColor(R.color.risk_high));
        clear.setOnClickListener(v -> confirmClear());
        TextView help = new TextView(this);
        help.setTextAppearance(this, R.style.Text_Caption_Muted);
        help.setText(R.string.sec_clear_help);
        int hp = Ui.dpInt(this, R.dimen.sp4);
        help.setPadding(hp, Ui.dpInt(this, R.dimen.sp2), hp, 0);
        body.addView(help);
    }

    private String lockLabel(int minutes) {
        return minutes == Integer.MAX_VALUE ? getString(R.string.sec_autolock_never) : getString(R.string.sec_autolock_fmt, minutes);
    }

    /* ---- 助记词 ---- */

    private void backup() {
        WalletProfile p = session.getProfile();
        if (p == null || p.mnemonic == null || p.isWatch()) { Tip.show(this, getString(R.string.sec_watch_no_mnemonic)); return; }
        askPassword(() -> {
            String m = session.getMnemonic();
            if (m == null) { Tip.show(this, getString(R.string.sec_watch_no_mnemonic)); return; }
            LinearLayout v = panel(R.string.sec_mnemonic_title);
            alert(v, Alerts.DANGER, getString(R.string.sec_mnemonic_alert));
            TextView words = new TextView(this);
            words.setTextAppearance(this, R.style.Text_Body_Strong);
            words.setBackgroundResource(R.drawable.bg_card_flat);
            int p3 = Ui.dpInt(this, R.dimen.sp3);
            words.setPadding(p3, p3, p3, p3);
            words.setLineSpacing(0, 1.5f);
            words.setText(m);
            v.addView(words);
            button(v, R.string.action_close).setOnClickListener(c -> closeSheet());
            Sheet.showView(this, v, true);
        });
    }

    /* ---- Keystore ---- */

    private void keystore() {
        WalletProfile p = session.getProfile();
        if (p == null || !p.canSign()) { Tip.show(this, getString(R.string.sd_no_key)); return; }
        askPassword(() -> {
            final BigInteger key = session.getPrivateKeyFor(Chains.ETH);
            final String addr = session.getAddressFor(Chains.ETH);
            if (key == null) { Tip.show(this, getString(R.string.sd_no_key)); return; }
            ksJson = null;
            LinearLayout v = panel(R.string.sec_ks_title);
            alert(v, Alerts.WARN, getString(R.string.sec_ks_alert));
            TextView label = new TextView(this);
            label.setTextAppearance(this, R.style.Text_Label);
            label.setText(R.string.sec_ks_pwd_label);
            v.addView(label);
            final EditText pw = new EditText(this);
            pw.setTextAppearance(this, R.style.Input);
            pw.setBackgroundResource(R.drawable.bg_input_selector);
            pw.setSingleLine(true);
            pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            v.addView(pw, new LinearLayout.LayoutParams(-1, -2));
            final TextView out = new TextView(this);
            out.setTextAppearance(this, R.style.Text_Caption);
            out.setTextIsSelectable(true);
            out.setMaxLines(6);
            Ui.show(out, false);
            v.addView(out);
            final TextView go = button(v, R.string.sec_ks_generate);
            go.setOnClickListener(c -> {
                if (ksJson != null) {
                    ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clip != null) clip.setPrimaryClip(ClipData.newPlainText("keystore", ksJson));
                    Tip.show(this, getString(R.string.sec_ks_done));
                    return;
                }
                final String kp = pw.getText().toString();
                if (kp.length() < 8) { Tip.show(this, getString(R.string.sec_ks_short)); return; }
                go.setEnabled(false);
                // PBKDF2 26 万轮较慢，放到后台线程。
                new Thread(() -> {
                    String json = null, err = null;
                    try { json = KeystoreExporter.export(key, addr, kp); }
                    catch (Exception e) { err = e.getMessage() == null ? e.toString() : e.getMessage(); }
                    final String fj = json, fe = err;
                    runOnUiThread(() -> {
                        if (isFinishing()) return;
                        go.setEnabled(true);
                        if (fj == null) { Tip.show(this, fe); return; }
                        ksJson = fj;
                        pw.setEnabled(false);
                        out.setText(fj);
                        Ui.show(out, true);
                        go.setText(R.string.sec_ks_copy);
                    });
                }).start();
            });
            Sheet.showView(this, v, true);
        });
    }

    /* ---- 支付密码 ---- */

    private void changePassword() {
        final Dialog d = Sheet.show(this, R.layout.activity_change_pwd);
        final EditText old = d.findViewById(R.id.ed_old), neu = d.findViewById(R.id.ed_new), rep = d.findViewById(R.id.ed_repeat);
        final View save = d.findViewById(R.id.btn_save);
        save.setOnClickListener(c -> {
            final String o = old.getText().toString(), n = neu.getText().toString();
            if (o.isEmpty()) { Tip.show(this, getString(R.string.sec_pw_hint)); return; }
            String weak = Vault.checkStrength(n.toCharArray());
            if (weak != null) { Tip.show(this, weak); return; }
            if (!n.equals(rep.getText().toString())) { Tip.show(this, "两次输入的新密码不一致"); return; }
            save.setEnabled(false);
            new Thread(() -> {
                String err = null;
                try { session.manager().changePassword(o.toCharArray(), n.toCharArray()); }
                catch (Vault.WrongPassword e) { err = getString(R.string.sec_pw_wrong); }
                catch (Exception e) { err = e.getMessage() == null ? e.toString() : e.getMessage(); }
                final String fe = err;
                runOnUiThread(() -> {
                    save.setEnabled(true);
                    if (fe != null) { Tip.show(this, fe); return; }
                    d.dismiss();
                    // 改完即上锁，回到解锁页用新密码进入。
                    Tip.show(this, getString(R.string.sec_lock_done));
                    session.lock();
                    Intent unlock = new Intent(this, PasswordActivity.class);
                    unlock.putExtra(PasswordActivity.EXTRA_MODE, PasswordActivity.MODE_UNLOCK);
                    unlock.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(unlock);
                    finish();
                });
            }).start();
        });
    }

    /** 先验证支付密码，对了再执行 ok（主线程）。 */
    private void askPassword(Runnable ok) {
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_prompt, null);
        ((TextView) v.findViewById(R.id.sp_title)).setText(R.string.sec_reveal);
        final EditText input = v.findViewById(R.id.input_field);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(R.string.sec_pw_hint);
        final TextView action = v.findViewById(R.id.sp_action);
        action.setText(R.string.sd_pw_action);
        v.findViewById(R.id.sp_cancel).setOnClickListener(c -> closeSheet());
        action.setOnClickListener(c -> {
            final String pw = input.getText().toString();
            if (pw.isEmpty()) { Tip.show(this, getString(R.string.sec_pw_hint)); return; }
            action.setEnabled(false);
            new Thread(() -> {
                boolean good;
                try { session.manager().verify(pw.toCharArray()); good = true; }
                catch (Exception e) { good = false; }
                final boolean fgood = good;
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    action.setEnabled(true);
                    if (!fgood) { Tip.show(this, getString(R.string.wm_pw_wrong)); return; }
                    closeSheet();
                    ok.run();
                });
            }).start();
        });
        Sheet.showView(this, v, true);
    }

    /* ---- 生物识别 ---- */

    private void toggleBio() {
        if (prefs.getBoolean("bio", false)) { prefs.edit().putBoolean("bio", false).apply(); build(); return; }
        bioCb = new Biometrics.Callback() {
            @Override public void onSuccess() {
                prefs.edit().putBoolean("bio", true).apply();
                build();
                Tip.show(SecurityActivity.this, getString(R.string.sec_bio) + " · " + getString(R.string.sec_bio_on));
            }
            @Override public void onFail(String reason) { Tip.show(SecurityActivity.this, reason); }
            @Override public void onUnavailable(String reason) { Tip.show(SecurityActivity.this, reason); }
        };
        Biometrics.authenticate(this, getString(R.string.sec_bio), bioCb);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (bioCb != null) Biometrics.handleResult(requestCode, resultCode, bioCb);
    }

    /* ---- 自动锁定 ---- */

    private void pickAutoLock() {
        int cur = session.store().getAutoLockMinutes();
        View sheet = getLayoutInflater().inflate(R.layout.sheet_choice, null);
        ((TextView) sheet.findViewById(R.id.choice_title)).setText(R.string.sec_autolock);
        LinearLayout list = sheet.findViewById(R.id.choice_list);
        for (final int m : LOCK_MINUTES) {
            View row = getLayoutInflater().inflate(R.layout.item_row, list, false);
            ((TextView) row.findViewById(R.id.row_title)).setText(lockLabel(m));
            ImageView chev = row.findViewById(R.id.row_chev);
            chev.setVisibility(m == cur ? View.VISIBLE : View.INVISIBLE);
            chev.setImageResource(R.drawable.ic_tp_check);
            Ui.tint(chev, getResources().getColor(R.color.brand));
            row.setOnClickListener(v -> {
                session.store().setAutoLockMinutes(m);
                closeSheet();
                build();
            });
            list.addView(row);
        }
        sheet.findViewById(R.id.choice_cancel).setOnClickListener(v -> closeSheet());
        Sheet.showView(this, sheet, true);
    }

    /* ---- 清除 ---- */

    private void confirmClear() {
        new AlertDialog.Builder(this).setTitle(R.string.sec_clear_title).setMessage(R.string.sec_clear_msg)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.sec_clear, (d, w) -> {
                    session.wipe();
                    TxStore.clear(this);
                    Intent it = new Intent(this, WelcomeActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(it);
                    finish();
                }).show();
    }

    /* ---- 视图小工具 ---- */

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.bg_card_flat);
        c.setClipToOutline(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = lp.rightMargin = Ui.dpInt(this, R.dimen.sp4);
        lp.topMargin = Ui.dpInt(this, R.dimen.sp3);
        c.setLayoutParams(lp);
        body.addView(c);
        return c;
    }

    private void section(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextAppearance(this, R.style.Text_Section);
        int p = Ui.dpInt(this, R.dimen.sp4);
        t.setPadding(p, Ui.dpInt(this, R.dimen.sp4), p, 0);
        body.addView(t);
    }

    private void alert(LinearLayout parent, int type, String text) {
        View a = getLayoutInflater().inflate(R.layout.comp_alert, parent, false);
        Alerts.bind(a, type, text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        int m = Ui.dpInt(this, R.dimen.sp4);
        lp.setMargins(parent == body ? m : 0, Ui.dpInt(this, R.dimen.sp3), parent == body ? m : 0, 0);
        parent.addView(a, lp);
    }

    /** 底部弹窗面板：竖排 + 标题。 */
    private LinearLayout panel(int titleRes) {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dpInt(this, R.dimen.sp4);
        v.setPadding(p, p, p, p);
        TextView t = new TextView(this);
        t.setTextAppearance(this, R.style.Text_Title_Bold);
        t.setText(titleRes);
        v.addView(t);
        return v;
    }

    private TextView button(LinearLayout parent, int textRes) {
        TextView b = new TextView(this);
        b.setTextAppearance(this, R.style.Btn);
        b.setBackgroundResource(R.drawable.bg_btn_primary);
        b.setGravity(android.view.Gravity.CENTER);
        b.setText(textRes);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dpInt(this, R.dimen.btn_h));
        lp.topMargin = Ui.dpInt(this, R.dimen.sp4);
        parent.addView(b, lp);
        return b;
    }

    private void closeSheet() { if (Sheet.last != null) Sheet.last.dismiss(); }
}
