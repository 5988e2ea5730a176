/*
 * Runs both halves of an offline signing flow for EVM native-coin transfers on one screen, with
 * setRole switching which panel shows. On the hot side, build validates the form and fetches nonce
 * and gas price on a worker thread. It fills a ColdSign.Payload, shows it as a QR code, and later
 * broadcast submits the scanned signed receipt over RPC. On the cold side, signPayload decodes the
 * scanned request and checks its chain. confirmSign shows the transfer for approval, and doSign
 * signs it with the local key and shows the result as a new QR. Both scans return through
 * onActivityResult and are routed by request code.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 冷签名（离线签名）：热端构建未签名交易并负责广播，冷端只用本地私钥签名。
 *
 * <p>两端模型：
 * <br>· <b>热端</b>（联网）：取 nonce / gasPrice，拼出未签名交易，展示二维码，
 *   再扫回签名二维码、在线广播。
 * <br>· <b>冷端</b>：扫未签名二维码 → 用本地私钥签 → 弹出签名二维码，签名过程不联网。
 *
 * <p>两端在同一页切换。
 *
 * <p><b>范围</b>：只支持 EVM 链（原生币转账）；非 EVM 链（如 BTC）如实拒绝。
 */
public class ColdSignActivity extends BaseActivity {

    private EditText edTo, edAmount;
    private LinearLayout boxBuild, boxSign;
    private TextView btnRoleHot, btnRoleCold, tvPayload, tvResult, btnScanSigned;
    private ImageView ivQr;

    /**
     * Tracks the role last chosen in setRole; it starts as hot to match the setRole(true) call in
     * onCreate.
     */
    private boolean isHot = true;
    /**
     * Holds the last request that was built successfully; it is only replaced on the UI thread,
     * and a failed build leaves the previous value in place.
     */
    private ColdSign.Payload payload;   // 热端构建出的未签名交易

    // 扫码请求码
    private static final int REQ_SCAN_REQUEST = 0x3C01; // 扫「待签码」（冷端用）
    /**
     * onActivityResult uses these two codes to tell which scan returned, so they must stay
     * distinct.
     */
    private static final int REQ_SCAN_SIGNED  = 0x3C02; // 扫「签名回执」（热端用）

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_cold_sign);
        I18n.apply(this);

        edTo = (EditText) findViewById(R.id.ed_to);
        edAmount = (EditText) findViewById(R.id.ed_amount);
        boxBuild = (LinearLayout) findViewById(R.id.box_build);
        boxSign = (LinearLayout) findViewById(R.id.box_sign);
        btnRoleHot = (TextView) findViewById(R.id.btn_role_hot);
        btnRoleCold = (TextView) findViewById(R.id.btn_role_cold);
        tvPayload = (TextView) findViewById(R.id.tv_payload);
        tvResult = (TextView) findViewById(R.id.tv_result);
        btnScanSigned = (TextView) findViewById(R.id.btn_scan_signed);
        ivQr = (ImageView) findViewById(R.id.iv_qr);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { Ui.pop(ColdSignActivity.this); }
        });
        findViewById(R.id.btn_build).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { build(); }
        });
        findViewById(R.id.btn_scan_request).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { scanRequest(); }
        });
        btnScanSigned.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { scanSigned(); }
        });
        btnRoleHot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setRole(true); }
        });
        btnRoleCold.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setRole(false); }
        });

        // Applying the hot role here makes the panels, chip styles and receipt button start out
        // consistent with isHot.
        setRole(true);

        // 非 EVM 链不支持冷签，直接说明
        Chain chain = WalletSession.get(this).getChain();
        // This only shows a notice and leaves every button active; build checks the chain again on
        // each tap.
        if (!Chains.isEvm(chain)) {
            tvResult.setText("当前网络是 " + chain.name + "：冷签只支持 EVM 链。\n"
                    + "BTC 的冷签需要把整份 UTXO 集合塞进二维码，本工程不做半吊子实现，所以这里如实拒绝。");
        }
    }

    /**
     * The two chips get opposite backgrounds and text colors, so exactly one looks selected at a
     * time.
     */
    private void setRole(boolean hot) {
        isHot = hot;
        btnRoleHot.setBackgroundResource(hot ? R.drawable.chip_bg_on : R.drawable.chip_bg);
        btnRoleCold.setBackgroundResource(hot ? R.drawable.chip_bg : R.drawable.chip_bg_on);
        btnRoleHot.setTextColor(getResources().getColor(hot ? R.color.tp_white : R.color.text_2));
        btnRoleCold.setTextColor(getResources().getColor(hot ? R.color.text_2 : R.color.tp_white));
        // 热端面板与冷端面板互斥显示
        boxBuild.setVisibility(hot ? View.VISIBLE : View.GONE);
        boxSign.setVisibility(hot ? View.GONE : View.VISIBLE);
        // 「扫签名回执」只在热端显示
        btnScanSigned.setVisibility(hot ? View.VISIBLE : View.GONE);
    }

    /** 热端：取链上参数，拼出未签名交易并出二维码。 */
    private void build() {
        // The chain is read from the session at click time, so a network switched after onCreate
        // is checked again here.
        final Chain chain = WalletSession.get(this).getChain();
        if (!Chains.isEvm(chain)) {
            toast("冷签只支持 EVM 链");
            return;
        }
        final String to = edTo.getText().toString().trim();
        // Accepts 0x followed by exactly 40 hex digits in either letter case.
        if (!to.matches("^0x[0-9a-fA-F]{40}$")) {
            toast("收款地址格式不正确");
            return;
        }
        final BigDecimal amount;
        try {
            // Empty or non-numeric text makes the BigDecimal constructor throw, which is reported
            // as an invalid amount.
            amount = new BigDecimal(edAmount.getText().toString().trim());
        } catch (Exception e) {
            toast("金额无效");
            return;
        }
        if (amount.signum() <= 0) {
            toast("金额必须大于 0");
            return;
        }
        // 不足 1 wei 的金额换算后为 0，同样拒绝
        if (amount.movePointRight(18).toBigInteger().signum() == 0) {
            toast("金额过小");
            return;
        }
        // The sender address is taken on the UI thread before the worker starts and is only used
        // for the nonce lookup.
        final String from = WalletSession.get(this).getAddressFor(chain);

        tvResult.setText("正在取链上 nonce 与 gasPrice…");
        // Both RPC calls run off the UI thread, and the result or error is handed back through
        // final locals to runOnUiThread.
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                ColdSign.Payload p = null;
                try {
                    // Nonce and gas price arrive as hex strings; gas price is then scaled by
                    // 110/100 with integer division, so 20000000000 becomes 22000000000 and 15
                    // becomes 16.
                    BigInteger nonce = RpcClient.hexToBigInt(RpcClient.getNonce(chain, from));
                    // gasPrice 上浮 10%
                    BigInteger gasPrice = RpcClient.hexToBigInt(RpcClient.getGasPrice(chain))
                            .multiply(BigInteger.valueOf(110)).divide(BigInteger.valueOf(100));
                    p = new ColdSign.Payload();
                    p.chainId = chain.id;
                    p.to = to;
                    // Converts to wei as a decimal string and drops any fraction below one wei,
                    // e.g. 0.5 becomes 500000000000000000.
                    p.value = amount.multiply(new BigDecimal("1e18")).toBigInteger().toString();
                    p.nonce = nonce.toString();
                    p.gasPrice = gasPrice.toString();
                    // 21000 is the fixed gas cost of a plain EVM value transfer with no call data.
                    p.gasLimit = 21000L;
                    // The note shows the amount without trailing zeros and the first 10 characters
                    // of the recipient, i.e. 0x plus 8 hex digits.
                    p.note = amount.stripTrailingZeros().toPlainString() + " " + chain.symbol
                            + " → " + to.substring(0, 10) + "…";
                } catch (Exception e) {
                    // Exceptions without a message fall back to toString, so a failure always
                    // yields non-null error text.
                    err = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final String fatal = err;
                final ColdSign.Payload built = p;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Drops the result if the activity began finishing while the RPC calls
                        // were in flight.
                        if (isFinishing()) return;
                        if (fatal != null) {
                            tvResult.setText("构造失败：" + fatal);
                            return;
                        }
                        payload = built;
                        String qr = ColdSign.encodeRequest(built);
                        showQr(qr);
                        tvResult.setText("待签码已生成。用离线端扫这张码签名，再把回执码扫回本机广播。\n\n"
                                + "nonce " + built.nonce + " · gasPrice " + built.gasPrice + " · gasLimit " + built.gasLimit);
                    }
                });
            }
        }).start();
    }

    // ============ 冷端：扫 → 签 → 出签名码 ============

    private void scanRequest() {
        Intent it = new Intent(this, ScanActivity.class);
        it.putExtra("scan_title", "扫待签码");
        Ui.pushForResult(this, it, REQ_SCAN_REQUEST);
    }

    /**
     * The private key is fetched before the QR is parsed; without a key, nothing is decoded and no
     * dialog opens.
     */
    private void signPayload(String qrText) {
        Chain chain = WalletSession.get(this).getChain();
        final BigInteger key = WalletSession.get(this).getPrivateKeyFor(chain);
        if (key == null) {
            tvResult.setText("本机钱包不可签名（未解锁 / 观察钱包 / 硬件钱包）。冷端必须是持有私钥的钱包。");
            return;
        }
        try {
            // Decoding errors fall into the catch below, which shows the exception message and a
            // short toast.
            final ColdSign.Payload p = ColdSign.decodeRequest(qrText);
            // 链 ID 与本机当前网络不一致时，先让用户确认
            if (p.chainId != chain.id) {
                new AlertDialog.Builder(this)
                        .setTitle("网络不一致")
                        .setMessage("待签码是链 " + p.chainId + " 的交易，本机当前在 " + chain.name + "（" + chain.id + "）。\n\n仍要继续签名吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("继续签名", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { confirmSign(p, key); }
                        }).show();
                return;
            }
            confirmSign(p, key);
        } catch (Exception e) {
            tvResult.setText("待签码解析失败：" + e.getMessage());
            toast("待签码无法识别");
        }
    }

    /** 签名前把收款地址与金额摆给用户核对，点「签名」才用私钥签。 */
    private void confirmSign(final ColdSign.Payload p, final BigInteger key) {
        // The chain is looked up by the payload's own chain id, not the current network; an
        // unknown id just leaves the symbol blank.
        Chain c = Chains.byId(p.chainId);
        String amount;
        // Turns the wei string back into coin units for display, e.g. 1500000000000000000 becomes
        // 1.5.
        try { amount = new BigDecimal(p.value).movePointLeft(18).stripTrailingZeros().toPlainString(); }
        catch (Exception e) { tvResult.setText("待签码解析失败：金额无效"); return; }
        new AlertDialog.Builder(this)
                .setTitle("确认签名")
                .setMessage("收款地址：\n" + p.to + "\n\n金额：" + amount + " " + (c == null ? "" : c.symbol)
                        + "\n\n核对无误再签名。")
                .setNegativeButton("取消", null)
                .setPositiveButton("签名", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { doSign(p, key); }
                }).show();
    }

    /**
     * If signing or encoding throws, showQr is never reached, so the error text appears and the
     * old QR stays.
     */
    private void doSign(ColdSign.Payload p, BigInteger key) {
        try {
            String signed = ColdSign.sign(p, key);
            String qr = ColdSign.encodeSigned(signed);
            showQr(qr);
            tvResult.setText("已签名。回执码在上方，请用在线端扫它广播。\n\n离线段到此结束，签名过程没有联网。");
        } catch (Exception e) {
            tvResult.setText("签名失败：" + e.getMessage());
        }
    }

    // ============ 热端：扫签名回执 → 广播 ============

    private void scanSigned() {
        Intent it = new Intent(this, ScanActivity.class);
        it.putExtra("scan_title", "扫签名回执");
        Ui.pushForResult(this, it, REQ_SCAN_SIGNED);
    }

    /**
     * The receipt is decoded on the UI thread, so a bad receipt stops here with its exception
     * message before any network call.
     */
    private void broadcast(String qrText) {
        Chain chain = WalletSession.get(this).getChain();
        String raw;
        try {
            raw = ColdSign.decodeSigned(qrText);
        } catch (Exception e) {
            tvResult.setText(e.getMessage());
            toast("回执无法识别");
            return;
        }
        tvResult.setText("正在广播…");
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null, hash = null;
                try {
                    // The decoded raw transaction is sent with a 0x prefix added; the returned
                    // string is shown as the transaction hash.
                    hash = RpcClient.sendRawTransaction(chain, "0x" + raw);
                } catch (Exception e) {
                    err = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final String fatal = err;
                final String h = hash;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Skips the UI update if the screen is closing when the broadcast returns.
                        if (isFinishing()) return;
                        if (fatal != null) {
                            tvResult.setText("广播失败：" + fatal + "\n\n"
                                    + "常见原因：nonce 已被占用、余额不足、gasPrice 过低。");
                            return;
                        }
                        tvResult.setText("已广播：\n" + h);
                        // The view button opens the chain's explorer URL for the hash; any
                        // exception from building or starting that intent is swallowed.
                        new AlertDialog.Builder(ColdSignActivity.this)
                                .setTitle("已提交到网络")
                                .setMessage("交易哈希：\n" + h)
                                .setNegativeButton("关闭", null)
                                .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(Chains.txUrl(chain, h))));
                                        } catch (Exception ignored) { }
                                    }
                                }).show();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled scans, missing data and empty scan text are all ignored.
        if (res != RESULT_OK || data == null) return;
        String text = data.getStringExtra("scan_result");
        if (text == null || text.isEmpty()) return;
        // Only the two known request codes act; any other code falls through with no effect.
        if (req == REQ_SCAN_REQUEST) signPayload(text);
        else if (req == REQ_SCAN_SIGNED) broadcast(text);
    }

    /**
     * Shows the raw text at once and builds the bitmap on a worker thread; null or empty text
     * returns without touching either view.
     */
    private void showQr(final String text) {
        if (text == null || text.isEmpty()) return;
        tvPayload.setText(text);
        tvPayload.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override public void run() {
                // The size 600 is passed straight to QrUtil.encode, and a null return counts as a
                // failure.
                final Bitmap bmp = QrUtil.encode(text, 600);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A null bitmap means encoding failed, treated as content too long; the
                        // text payload stays visible.
                        // 先清掉上一张码：生成失败时不让旧码留在新文字旁被扫走
                        ivQr.setImageDrawable(null);
                        if (bmp != null) ivQr.setImageBitmap(bmp);
                        else tvResult.setText("二维码生成失败（内容过长）");
                    }
                });
            }
        }).start();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
