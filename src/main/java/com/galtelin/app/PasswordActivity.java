/*
 * Collects a payment password in one of two modes, chosen by an intent extra that defaults to
 * unlock. In set mode the password must pass Vault.checkStrength and match the confirmation field
 * before setPassword runs. In unlock mode the only local check is that the field is not empty.
 * Both paths disable the button and call WalletSession on a background thread, then post back to
 * the UI thread. There the button is re-enabled and either the error is shown or MainActivity
 * opens and this screen finishes.
 */
package com.galtelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Payment password screen: either sets a new password or unlocks the wallet.
 */
public class PasswordActivity extends Activity {

    /** Intent extra selecting the mode. */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_SET = "set";
    public static final String MODE_UNLOCK = "unlock";

    private String mode;
    private EditText edPw;
    private EditText edPw2;
    private TextView tvHint;
    private TextView tvErr;
    private Button btnOk;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Ui.themed before the activity attaches it, so resources
        // resolved later in onCreate go through that context.
        super.attachBaseContext(Ui.themed(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Ui.statusBar(this, false);

        mode = getIntent().getStringExtra(EXTRA_MODE);
        // Only an explicit MODE_SET value shows the confirmation field; null or any other string
        // takes the unlock branch.
        if (mode == null) mode = MODE_UNLOCK;

        edPw = findViewById(R.id.ed_pw);
        edPw2 = findViewById(R.id.ed_pw2);
        tvHint = findViewById(R.id.tv_hint);
        tvErr = findViewById(R.id.tv_err);
        btnOk = findViewById(R.id.btn_ok);

        WalletSession session = WalletSession.get(this);
        if (MODE_SET.equals(mode)) {
            edPw2.setVisibility(View.VISIBLE);
            // The hint differs when the session says an existing wallet still needs password
            // setup, which is the same flag setPassword checks as its last fallback.
            tvHint.setText(session.needsPasswordSetup()
                ? "为已有钱包设置支付密码（升级）"
                : "设置支付密码，用于本机解锁与转账确认");
            btnOk.setText("完成");
        } else {
            edPw2.setVisibility(View.GONE);
            tvHint.setText("输入支付密码解锁");
            btnOk.setText("解锁");
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Clears the previous error so a stale message does not remain after input that now
        // passes.
        tvErr.setText("");
        final String pw = edPw.getText().toString();
        if (MODE_SET.equals(mode)) {
            // checkStrength returns a message for a rejected password or null when it passes;
            // strength is checked before the two fields are compared, so a weak pair reports
            // weakness first.
            String weak = Vault.checkStrength(pw.toCharArray());
            if (weak != null) {
                tvErr.setText(weak);
                return;
            }
            if (!pw.equals(edPw2.getText().toString())) {
                tvErr.setText("两次输入的密码不一致");
                return;
            }
            setPassword(pw);
        } else {
            if (pw.isEmpty()) {
                tvErr.setText("请输入支付密码");
                return;
            }
            unlock(pw);
        }
    }

    private void unlock(final String pw) {
        // Stays disabled until the worker posts back, so repeated taps cannot start a second
        // unlock at the same time.
        btnOk.setEnabled(false);
        final WalletSession session = WalletSession.get(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                try {
                    // Runs off the UI thread; Vault.WrongPassword is caught before the general
                    // Exception so it gets its own message.
                    session.unlock(pw.toCharArray());
                } catch (Vault.WrongPassword e) {
                    err = "支付密码错误";
                } catch (Exception e) {
                    err = "解锁失败：" + e.getMessage();
                }
                // err is reassigned in the catch blocks, so it is copied into a final local that
                // the posted Runnable can capture.
                final String msg = err;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnOk.setEnabled(true);
                        if (msg != null) {
                            tvErr.setText(msg);
                            return;
                        }
                        goHome();
                    }
                });
            }
        }).start();
    }

    private void setPassword(final String pw) {
        btnOk.setEnabled(false);
        final WalletSession session = WalletSession.get(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                try {
                    // Checks the pending sources in a fixed order: temporary wallet, then pending
                    // profile, then legacy migration; only the first that applies is committed,
                    // and if none applies the error is shown and the screen stays open.
                    if (session.hasTemp()) {
                        session.commitTemp(pw.toCharArray());
                    } else if (session.hasPendingProfile()) {
                        session.commitProfile(session.getPendingProfile(), pw.toCharArray());
                    } else if (session.needsPasswordSetup()) {
                        session.migrateLegacy(pw.toCharArray());
                    } else {
                        err = "没有待保存的钱包";
                    }
                } catch (Exception e) {
                    // Some exceptions have a null message, so toString is shown instead.
                    err = "保存失败：" + (e.getMessage() == null ? e.toString() : e.getMessage());
                }
                final String msg = err;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnOk.setEnabled(true);
                        if (msg != null) {
                            tvErr.setText(msg);
                            return;
                        }
                        goHome();
                    }
                });
            }
        }).start();
    }

    private void goHome() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task, and finish then
        // removes this screen too.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (MODE_UNLOCK.equals(mode)) {
            // In unlock mode Back moves the whole task to the background and leaves this screen in
            // place, so returning to the app shows the unlock prompt again; set mode uses normal
            // Back.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
