/*
 * Robolectric tests for the swap screen against a stub chain: a full USDT-to-USDC trade that needs
 * an approval first, minimum output under slippage, skipping the approval when the allowance
 * already covers the amount, the token pickers with a requote, and a failing quote when the native
 * coin is chosen. open funds a fresh wallet and waits until the screen shows the balance and
 * enables the button; sign and swap walk the confirm and password dialogs. Chain effects are
 * checked by reading nonces, balances and allowances straight through RpcClient, in raw 6-decimal
 * units.
 */
package com.galtelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 兑换页：替身链上 USDT→USDC 真实成交；最少获得按滑点；授权前先查额度；原生币一侧报价失败。 */
@RunWith(RobolectricTestRunner.class)
public class SwapTest {
    static final String USDT = "0xdAC17F958D2ee523a2206206994597C13D831ec7";
    static final String USDC = "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48";
    static final String ROUTER = "0x7a250d5630B4cF539739dF2C5dAcb4c659F2488D";

    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Allows up to 1200 tries at 50 ms, about 60 s, because each swap waits for transactions
        // on the stub chain.
        for (int i = 0; i < 1200 && !ok.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        assertTrue(ok.getAsBoolean());
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }
    static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** 在 ViewGroup 里找 kv_k 为 key 的行，返回 kv_v。 */
    static String kv(ViewGroup host, String key) {
        for (int i = 0; i < host.getChildCount(); i++) {
            View r = host.getChildAt(i);
            if (r.findViewById(R.id.kv_k) != null && key.equals(text(r, R.id.kv_k))) return text(r, R.id.kv_v);
        }
        return null;
    }

    /**
     * Converts a 6-decimal amount to raw units: "10" becomes 10000000. toBigIntegerExact throws if
     * the text has more than 6 decimals.
     */
    static BigInteger raw(String six) { return new BigDecimal(six).movePointRight(6).toBigIntegerExact(); }

    /**
     * Rounds the raw product down, then shows it with 6 decimals. For example, 9970000 × 0.995 =
     * 9920150, which prints as "9.92015".
     */
    static String minOut(BigInteger quoted, String keep) {
        return new BigDecimal(quoted).multiply(new BigDecimal(keep)).setScale(0, RoundingMode.DOWN)
                .movePointLeft(6).stripTrailingZeros().toPlainString();
    }

    static BigInteger bal(String token, String who) throws Exception {
        return RpcClient.hexToBigInt(RpcClient.erc20Balance(Chains.ETH, token, who));
    }

    static BigInteger nonce(String who) throws Exception {
        return RpcClient.hexToBigInt(RpcClient.getNonce(Chains.ETH, who));
    }

    /** 新钱包，ETH 付 gas，USDT 100，停在兑换页（USDT→USDC）上。 */
    private SwapActivity open(String amount) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WalletSession s = TestWallet.fresh(app);
        s.setChain(Chains.ETH);
        String me = s.getAddressFor(Chains.ETH);
        // The wallet gets 1 ETH for gas and 100 USDT to swap.
        Stubs.fund("eth", me, "1");
        Stubs.fundToken("eth", USDT, me, "100");
        Intent it = new Intent(app, SwapActivity.class).putExtra(SwapActivity.EXTRA_SYM, "USDT");
        SwapActivity a = Robolectric.buildActivity(SwapActivity.class, it).setup().get();
        // Waits until the balance has loaded, then for the quote that enables the button.
        waitFor(() -> text(a, R.id.sw_avail).contains("100"));
        ((TextView) a.findViewById(R.id.sw_amount)).setText(amount);
        waitFor(() -> a.findViewById(R.id.sw_go).isEnabled());
        return a;
    }

    /** 确认 → 输支付密码 → 等页面关闭。 */
    private void swap(SwapActivity a) throws Exception {
        sign(a);
        waitFor(a::isFinishing);
    }

    /** 确认 → 输支付密码（兑换随即在后台开始）。 */
    private void sign(SwapActivity a) throws Exception {
        // Clicks the main button, then sign in the confirm dialog, then submits the password; it
        // does not wait for the swap to finish.
        a.findViewById(R.id.sw_go).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.sc_sign).performClick();
        ShadowLooper.idleMainLooper();
        Dialog pw = ShadowDialog.getLatestDialog();
        ((TextView) pw.findViewById(R.id.input_field)).setText(TestWallet.PW);
        pw.findViewById(R.id.sp_action).performClick();
    }

    @Test
    public void usdtToUsdcMovesBothBalances() throws Exception {
        SwapActivity a = open("10");
        String me = WalletSession.get(a).getAddressFor(Chains.ETH);
        // 报价来自路由 getAmountsOut（池子约 1:1，扣 0.3% 手续费）
        BigInteger quoted = raw(text(a, R.id.sw_out));
        assertTrue(kv(a.findViewById(R.id.sw_info), a.getString(R.string.sw_rate)).startsWith("1 USDT ≈ 0.99"));
        // 授权还在等确认时点翻转：兑换进行中币对不变，成交与记录仍是 USDT→USDC
        sign(a);
        // Flips while the button shows the approving state, to prove that a swap in progress keeps
        // its pair.
        waitFor(() -> a.getString(R.string.sw_approving).equals(text(a, R.id.sw_go)));
        a.findViewById(R.id.sw_flip).performClick();
        assertEquals("USDT ▾", text(a, R.id.sw_from));
        waitFor(a::isFinishing);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ok", false));
        String hash = next.getStringExtra("hash");
        assertTrue(hash, hash.matches("0x[0-9a-f]{64}"));
        assertEquals("0x1", RpcClient.receiptStatus(Chains.ETH, hash));
        // 额度不足 → 先授权再兑：两笔交易；余额随成交变化
        assertEquals(BigInteger.valueOf(2), nonce(me));
        // 100 − 10 USDT leaves 90 USDT, which is 90000000 raw.
        assertEquals(BigInteger.valueOf(90_000_000L), bal(USDT, me));
        assertEquals(quoted, bal(USDC, me));

        List<TxStore.Tx> log = TxStore.list(a, TxStore.T_SWAP);
        assertEquals(hash, log.get(0).hash);
        assertEquals("USDT", log.get(0).sym);
        assertEquals(ROUTER, log.get(0).peer);
        // 预估 gas 费是原币数（gasPrice × GAS_SWAP），不是两位小数的 "0.00"
        String fee = next.getStringExtra("fee");
        // The fee must have a nonzero digit after the leading zeros, so a value rounded to "0.00"
        // fails.
        assertTrue(fee, fee.matches("0\\.0*[1-9]\\d* ETH" + a.getString(R.string.sw_est_suffix)));
        assertEquals(fee, log.get(0).fee);
    }

    @Test
    public void rules() throws Exception {
        SwapActivity a = open("10");
        ViewGroup info = a.findViewById(R.id.sw_info);
        // 最少获得 = 报价 × (1 − 滑点)，默认 0.5%，截到 6 位小数
        BigInteger quoted = raw(text(a, R.id.sw_out));
        // The default slippage of 0.5% keeps 0.995 of the quote.
        assertEquals(minOut(quoted, "0.995") + " USDC", kv(info, a.getString(R.string.sw_min_out)));
        // 选 3% 滑点，最少获得随之下降
        ((ViewGroup) a.findViewById(R.id.ph_action)).getChildAt(0).performClick();
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
        list.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(minOut(quoted, "0.97") + " USDC", kv(info, a.getString(R.string.sw_min_out)));

        // 额度已够：不再发授权，只发一笔兑换
        String me = WalletSession.get(a).getAddressFor(Chains.ETH);
        // Signs and sends an approval of 50000000 raw USDT to ROUTER from outside the screen, so
        // the existing allowance already covers the 10 USDT swap.
        byte[] raw = WalletCrypto.signEthTx(WalletSession.get(a).getPrivateKeyFor(Chains.ETH), 1, BigInteger.ZERO,
                RpcClient.hexToBigInt(RpcClient.getGasPrice(Chains.ETH)), 80_000L, WalletCrypto.fromHex(USDT),
                BigInteger.ZERO, WalletCrypto.fromHex(RpcClient.erc20ApproveData(ROUTER, BigInteger.valueOf(50_000_000L))));
        RpcClient.sendRawTransaction(Chains.ETH, "0x" + WalletCrypto.toHex(raw));
        swap(a);
        // Nonce 2 here is the outside approval plus the swap, so the screen sent no approval of
        // its own.
        assertEquals(BigInteger.valueOf(2), nonce(me));
        // The swap spends 10000000 of the 50000000 allowance, leaving 40000000.
        assertEquals(BigInteger.valueOf(40_000_000L),
                RpcClient.hexToBigInt(RpcClient.erc20Allowance(Chains.ETH, USDT, me, ROUTER)));
        // The USDC received must be at least 97% of the quote, the 3% slippage floor.
        assertTrue(bal(USDC, me).compareTo(quoted.multiply(BigInteger.valueOf(97)).divide(BigInteger.valueOf(100))) >= 0);
    }

    /** 在选择弹层里点标题为 title 的行。 */
    static void choose(String title) {
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Clicks only the first row whose title matches. If none matches, nothing is clicked,
            // but the looper is still idled.
            if (r.findViewById(R.id.row_title) != null && title.equals(text(r, R.id.row_title))) { r.performClick(); break; }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickersSetPairAndRequote() throws Exception {
        SwapActivity a = open("10");
        // 兑出选成兑入同一币 → 兑入改回原生币；再选 USDT 为兑入，按新币对重新报价
        a.findViewById(R.id.sw_from).performClick();
        choose("USDC");
        assertEquals("USDC ▾", text(a, R.id.sw_from));
        assertEquals("ETH ▾", text(a, R.id.sw_to));
        a.findViewById(R.id.sw_to).performClick();
        choose("USDT");
        assertEquals("USDT ▾", text(a, R.id.sw_to));
        ((TextView) a.findViewById(R.id.sw_amount)).setText("10");
        waitFor(() -> String.valueOf(kv(a.findViewById(R.id.sw_info), a.getString(R.string.sw_rate))).startsWith("1 USDC ≈ 0.99"));
    }

    @Test
    public void nativeSideQuoteFails() throws Exception {
        SwapActivity a = open("10");
        // 兑入一侧改为原生币：路由按包装币地址报价，报价失败，按钮不可用
        a.findViewById(R.id.sw_to).performClick();
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
        // Row 0 of the to-token list is expected to be the native coin, which the router cannot
        // quote.
        list.getChildAt(0).performClick();
        TextView fiat = a.findViewById(R.id.sw_out_fiat);
        waitFor(() -> fiat.getText().toString().startsWith("报价失败：RPC error: "));
        // On a failed quote, the output shows "—" and the button stays disabled.
        assertEquals("—", text(a, R.id.sw_out));
        assertTrue(!a.findViewById(R.id.sw_go).isEnabled());
    }
}
