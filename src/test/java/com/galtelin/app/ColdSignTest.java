/*
 * Runs the cold-signing flow in one ColdSignActivity switched between roles: the online side
 * builds a request code, the offline side scans and signs it after a confirmation dialog, and the
 * online side scans the signed code and broadcasts it, after which the node balance of the
 * recipient is checked. Scans are simulated by answering the ScanActivity intent with a result
 * extra. The test also covers codes scanned on the wrong side, a request for another chain, and
 * decode errors for bad contents.
 */
package com.galtelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** 冷签名：在线端出待签码 → 离线端扫码签名 → 在线端扫回执广播 → 节点上到账。 */
@RunWith(RobolectricTestRunner.class)
public class ColdSignTest {

    /**
     * Idles the main looper and sleeps 50 ms up to 400 times, about 20 seconds, then idles once
     * more so a result posted in the last round is seen before the assert.
     */
    static void waitFor(BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", ok.getAsBoolean());
    }

    /**
     * A random non-zero key gives a fresh recipient, so balances from other tests do not affect
     * the check.
     */
    static String newEvmAddress() {
        return Multichain.evmAddress(new BigInteger(250, new SecureRandom()).add(BigInteger.ONE));
    }

    /** 点扫码按钮，把 text 当作 ScanActivity 的结果交回。 */
    static void scan(ColdSignActivity a, int button, String text) {
        // The button must start ScanActivity; the started intent is then answered with RESULT_OK
        // and the text as "scan_result", and the looper runs so the activity handles it.
        a.findViewById(button).performClick();
        Intent req = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), req.getComponent().getClassName());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("scan_result", text));
        ShadowLooper.idleMainLooper();
    }

    /** 冷端签名前的核对弹窗：未签（码仍是 shown），列出收款地址与金额，点「签名」才签。 */
    static void confirm(ColdSignActivity a, String shown, String to, String amount) {
        // Until the signature is confirmed the payload still shows the previous code, so this
        // checks that nothing was signed yet.
        assertEquals(shown, ((TextView) a.findViewById(R.id.tv_payload)).getText().toString());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.contains(to) && msg.contains(amount));
        // Only the positive button signs; the looper is idled so the signed code is written before
        // the caller reads it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void coldSignedTransferBroadcastMovesValue() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WalletSession s = TestWallet.fresh(ctx);
        // Funds the wallet's ETH address with 1 so the 0.25 transfer can be paid.
        Stubs.fund("eth", s.getAddressFor(Chains.ETH), "1");
        String to = ColdSignTest.newEvmAddress();

        ColdSignActivity a = Robolectric.buildActivity(ColdSignActivity.class).setup().get();
        TextView payload = a.findViewById(R.id.tv_payload), result = a.findViewById(R.id.tv_result);
        ((EditText) a.findViewById(R.id.ed_to)).setText(to);
        ((EditText) a.findViewById(R.id.ed_amount)).setText("0.25");
        // Building runs asynchronously; the payload holds the request code once it starts with the
        // request scheme.
        a.findViewById(R.id.btn_build).performClick();
        ColdSignTest.waitFor(() -> payload.getText().toString().startsWith(ColdSign.SCHEME_REQUEST));
        String request = payload.getText().toString();
        // 待签码扫到在线端：拒绝，给出码自己的说明
        scan(a, R.id.btn_scan_signed, request);
        assertTrue(result.getText().toString().contains("还没有签名"));

        a.findViewById(R.id.btn_role_cold).performClick();
        // 别的链的待签码：先问；取消则不签，继续则按码里的链签
        ColdSign.Payload bsc = ColdSign.decodeRequest(request);
        // The decoded request is changed to the BSC chain id and re-encoded, giving a request for
        // a chain other than the current one.
        bsc.chainId = Chains.BSC.id;
        scan(a, R.id.btn_scan_request, ColdSign.encodeRequest(bsc));
        // Cancelling the chain prompt leaves the payload unchanged, so nothing was signed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(request, payload.getText().toString());
        // Scanning again and accepting leads to the confirmation dialog, whose amount carries the
        // symbol of the chain inside the code.
        scan(a, R.id.btn_scan_request, ColdSign.encodeRequest(bsc));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        confirm(a, request, to, "0.25 BNB");
        assertTrue(payload.getText().toString().startsWith(ColdSign.SCHEME_SIGNED));
        String bscSigned = payload.getText().toString();
        // The original ETH request is signed next; until it is confirmed the payload still shows
        // the BSC signed code.
        scan(a, R.id.btn_scan_request, request);
        confirm(a, bscSigned, to, "0.25 ETH");
        String signed = payload.getText().toString();
        assertTrue(signed, signed.startsWith(ColdSign.SCHEME_SIGNED));

        // 回执扫错一端：离线端拒绝，并说明方向反了
        scan(a, R.id.btn_scan_request, signed);
        assertTrue(result.getText().toString().contains("方向反了"));

        // Back on the online side, the signed code is accepted, broadcast, and then the recipient
        // balance is polled until it reads 0.25.
        a.findViewById(R.id.btn_role_hot).performClick();
        scan(a, R.id.btn_scan_signed, signed);
        ColdSignTest.waitFor(() -> result.getText().toString().startsWith("已广播"));
        ColdSignTest.waitFor(() -> {
            // Any RPC error counts as not yet, so polling continues until the timeout instead of
            // failing on a transient error.
            try { return RpcClient.hexToDecimal(RpcClient.getBalance(Chains.ETH, to), 18).compareTo(new BigDecimal("0.25")) == 0; }
            catch (Exception e) { return false; }
        });
    }

    @Test
    public void envelopesRefuseWrongDirectionAndBadContent() throws Exception {
        ColdSign.Payload p = new ColdSign.Payload();
        // A minimal payload is enough for encodeRequest and decodeRequest to round-trip the
        // recipient.
        p.to = newEvmAddress(); p.value = "1"; p.gasPrice = "1000000000";
        String req = ColdSign.encodeRequest(p);
        assertEquals(p.to, ColdSign.decodeRequest(req).to);
        // decodeSigned rejects a request code with the same message the online side shows for a
        // code that has not been signed yet.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ColdSign.decodeSigned(req)).getMessage().contains("还没有签名"));
        p.to = "0x1234";
        // A too-short recipient can be encoded but is rejected when the request is decoded.
        assertThrows(IllegalArgumentException.class, () -> ColdSign.decodeRequest(ColdSign.encodeRequest(p)));
        // A signed code whose content is not valid hex is rejected on decode.
        assertThrows(IllegalArgumentException.class, () -> ColdSign.decodeSigned(ColdSign.encodeSigned("0xzz")));
    }
}
