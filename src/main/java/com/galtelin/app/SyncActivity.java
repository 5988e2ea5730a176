/*
 * Runs both sides of device pairing on one screen. As the sender, it generates a pairing code,
 * builds the sync URI on a background thread and shows it as a QR image. As the receiver, it opens
 * the scanner, parses the scanned text with the typed code, and after confirmation imports the
 * result as a watch wallet. The field code holds the latest generated code, and background results
 * for an older code are discarded.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/** 多设备同步（watch-only）：
 * 发起方展示配对码与二维码；扫描方先输入配对码，再扫码导入观察钱包。 */
public class SyncActivity extends BaseActivity {

    /**
     * Links the scanner's result back to onActivityResult.
     */
    private static final int REQ_SCAN = 0x3d01;

    private TextView tvCode, tvResult;
    private EditText edCode;
    private ImageView ivQr;
    /**
     * The latest code from WalletSync.newCode, read and written only on the UI thread.
     */
    private String code;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_sync);
        I18n.apply(this);
        tvCode = findViewById(R.id.tv_code);
        tvResult = findViewById(R.id.tv_result);
        edCode = findViewById(R.id.ed_code);
        ivQr = findViewById(R.id.iv_qr);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Ui.pop(SyncActivity.this); }
        });
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { newCode(); }
        });
        findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(SyncActivity.this, ScanActivity.class);
                it.putExtra("scan_title", "扫钱包同步码");
                Ui.pushForResult(SyncActivity.this, it, REQ_SCAN);
            }
        });

        // A new code and QR image are produced on every creation of the activity, including
        // recreation.
        newCode();
    }

    private void newCode() {
        code = WalletSync.newCode();
        tvCode.setText(code);
        // Clears the previous message, which belonged to the old code.
        tvResult.setText("");
        // A captured copy that the stale-result check compares with code.
        final String codeAtGen = code;
        new Thread(new Runnable() {
            public void run() {
                String uri = null;
                String err = null;
                // buildUri runs off the UI thread. Its exception message is carried back in err
                // rather than thrown across threads.
                try { uri = WalletSync.buildUri(SyncActivity.this, codeAtGen); }
                catch (Exception e) { err = e.getMessage(); }
                final String finalErr = err;
                final String finalUri = uri;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        // 期间又刷新过：旧码的结果不覆盖当前码的二维码
                        if (!codeAtGen.equals(code)) return;
                        if (finalErr != null) {
                            tvResult.setText("生成失败：" + finalErr);
                        } else {
                            // Encodes a 600 px image on the UI thread. A null bitmap is reported
                            // as data too long, and the previous QR image stays on screen.
                            Bitmap bm = QrUtil.encode(finalUri, 600);
                            if (bm != null) ivQr.setImageBitmap(bm);
                            else tvResult.setText("二维码生成失败：数据过长");
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancelled scans and results without data.
        if (requestCode != REQ_SCAN || resultCode != RESULT_OK || data == null) return;
        String raw = data.getStringExtra("scan_result");
        if (raw == null) return;
        String inputCode = edCode.getText().toString().trim();
        // Parsing needs the code shown on the other device, so scanning before typing it only
        // shows a prompt.
        if (inputCode.isEmpty()) {
            tvResult.setText("请先输入对方屏幕上显示的 8 位配对码，再扫码。");
            return;
        }
        try {
            // Any parse failure, including a wrong code, falls to the outer catch and is shown as
            // a sync failure plus a toast.
            final WalletSync.Parsed p = WalletSync.parse(raw, inputCode);
            long age = System.currentTimeMillis() - p.ts;
            // Whole minutes remaining, truncated and clamped at 0: 350000 ms left shows 5 minutes.
            long leftMin = Math.max(0L, (WalletSync.TTL_MS - age) / 60000);
            String msg = "钱包：" + p.name + "\n"
                    + "地址数：" + p.addresses.size() + "\n"
                    + "有效期剩余：" + leftMin + " 分钟\n\n"
                    + "导入后是观察钱包：能看余额，不能转账。";
            // Nothing is imported until the user presses the import button; the cancel button only
            // closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("确认接收这个钱包档案？")
                    .setMessage(msg)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("导入", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            try {
                                WalletSync.importAsWatch(SyncActivity.this, p);
                                tvResult.setText("已导入观察钱包「" + p.name + "（同步）」。可以在钱包管理里切换过去查看余额。");
                                toast("导入成功");
                            } catch (Exception e) {
                                // Import errors appear only in the result text, with no toast.
                                tvResult.setText("导入失败：" + e.getMessage());
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {
            tvResult.setText("同步失败：" + e.getMessage());
            toast(e.getMessage());
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
