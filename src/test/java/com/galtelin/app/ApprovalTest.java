/*
 * Robolectric tests of ApprovalActivity on ETH and BSC. Each test builds real USDT approvals with
 * the wallet's own signing code and waits for the screen's scan. It then checks risk counts and
 * row labels and revokes through the confirm and password dialogs while switching chain chips
 * mid-operation. Finally it verifies that the result screen, the stored record and the on-chain
 * allowance all refer to ETH. The second test also queries allowances for arbitrary addresses.
 */
package com.galtelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 授权管理：链上 Approval 日志扫描、评级（风险库 / 已知合约 / 额度）、撤销、任意地址查询。 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {
    static final String USDT = SwapTest.USDT;
    static final String UNKNOWN = "0x3e1f5a7c9b2d4f6a8c0e2b4d6f8a1c3e5b7d9f02";
    static final String PHISH = "0x5c0a8e6f1b2d3c4e5f60718293a4b5c6d7e8f901";   // stubs/data/risk.json，高危
    /**
     * 2^256 − 1, the largest uint256 value, used as an unlimited allowance.
     */
    static final BigInteger MAX = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE);

    /** 新钱包（ETH 链，有 gas 和 USDT），用钱包自己的签名代码发 approve。 */
    private static WalletSession wallet(String[] spenders, BigInteger[] amounts) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WalletSession s = TestWallet.fresh(app);
        s.setChain(Chains.ETH);
        String me = s.getAddressFor(Chains.ETH);
        // The 1 ETH pays gas for the approvals and for the revokes later in each test.
        Stubs.fund("eth", me, "1");
        Stubs.fundToken("eth", USDT, me, "100");
        for (int i = 0; i < spenders.length; i++) {
            // The loop index sits in the nonce position, so the i-th approval uses nonce i, which
            // relies on the fresh wallet having sent nothing before. Each approval is sent to the
            // USDT contract with zero value and erc20ApproveData calldata for that spender and
            // amount.
            byte[] raw = WalletCrypto.signEthTx(s.getPrivateKeyFor(Chains.ETH), 1, BigInteger.valueOf(i),
                    RpcClient.hexToBigInt(RpcClient.getGasPrice(Chains.ETH)), 80_000L, WalletCrypto.fromHex(USDT),
                    BigInteger.ZERO, WalletCrypto.fromHex(RpcClient.erc20ApproveData(spenders[i], amounts[i])));
            RpcClient.sendRawTransaction(Chains.ETH, "0x" + WalletCrypto.toHex(raw));
        }
        return s;
    }

    private static ApprovalActivity scanned() throws Exception {
        ApprovalActivity a = Robolectric.buildActivity(ApprovalActivity.class).setup().get();
        String done = a.getString(R.string.ap_status_done);
        // The screen counts as scanned only when the status reads done and the sub-status text
        // contains a line break.
        SwapTest.waitFor(() -> done.equals(SwapTest.text(a, R.id.ap_status)) && SwapTest.text(a, R.id.ap_status_sub).contains("\n"));
        return a;
    }

    /** 点标题为 c.name 的分链 chip。 */
    private static void chip(ApprovalActivity a, Chain c) {
        // Every chip whose text equals the chain name is clicked, and each child is assumed to be
        // a TextView.
        ViewGroup chips = a.findViewById(R.id.ap_chips);
        for (int i = 0; i < chips.getChildCount(); i++)
            if (c.name.equals(((TextView) chips.getChildAt(i)).getText().toString())) chips.getChildAt(i).performClick();
    }

    /** 主线程消息一条一条跑，每条后都看一次：撤销中的状态一闪即过，整批 idle 会连撤完的结果一起跑掉。 */
    private static void waitForEach(BooleanSupplier ok) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The loop runs up to 1200 steps. When the looper has work, exactly one task runs before
        // the condition is checked again. When it is idle, a 50 ms sleep lets other threads post
        // more.
        for (int i = 0; i < 1200 && !ok.getAsBoolean(); i++) { if (main.isIdle()) Thread.sleep(50); else main.runOneTask(); }
        assertTrue(ok.getAsBoolean());
    }

    private static void password() throws Exception {
        // Idling makes the password dialog opened by the confirm button the latest one, and the
        // test then enters TestWallet.PW and submits.
        ShadowLooper.idleMainLooper();
        Dialog pw = ShadowDialog.getLatestDialog();
        ((TextView) pw.findViewById(R.id.input_field)).setText(TestWallet.PW);
        pw.findViewById(R.id.sp_action).performClick();
    }

    @Test
    public void scanFindsUnknownSpenderAndRevokeZeroesIt() throws Exception {
        // One unlimited USDT approval to UNKNOWN, which the row checks below show as off-list.
        WalletSession s = wallet(new String[]{UNKNOWN}, new BigInteger[]{MAX});
        String me = s.getAddressFor(Chains.ETH);
        ApprovalActivity a = scanned();
        // The ETH scan finds exactly that one approval.
        assertEquals("1", SwapTest.text(a, R.id.ap_total));
        // 重新扫描还没完就切到 BSC：扫完后改扫 BSC，ETH 的授权不显示在 BSC 下
        a.findViewById(R.id.ap_rescan).performClick();
        chip(a, Chains.BSC);
        String done = a.getString(R.string.ap_status_done);
        SwapTest.waitFor(() -> done.equals(SwapTest.text(a, R.id.ap_status)) && SwapTest.text(a, R.id.ap_status_sub).contains("\n"));
        assertEquals("0", SwapTest.text(a, R.id.ap_total));
        chip(a, Chains.ETH);
        SwapTest.waitFor(() -> done.equals(SwapTest.text(a, R.id.ap_status)) && SwapTest.text(a, R.id.ap_status_sub).contains("\n"));
        assertEquals("1", SwapTest.text(a, R.id.ap_mid));   // 未知合约 + 无限额度 → 中
        View row = ((ViewGroup) a.findViewById(R.id.ap_list)).getChildAt(0);
        assertEquals("USDT", SwapTest.text(row, R.id.ap_item_sym));
        assertEquals(a.getString(R.string.ap_mid_risk), SwapTest.text(row, R.id.ap_item_tag));
        // The sub line opens with the off-list tag, and the meta line opens with the from-log
        // label, obtained by formatting its string with an empty argument.
        assertTrue(SwapTest.text(row, R.id.ap_item_sub).startsWith(a.getString(R.string.ap_tag_offlist)));
        assertTrue(SwapTest.text(row, R.id.ap_item_meta).startsWith(a.getString(R.string.ap_from_log, "")));

        row.findViewById(R.id.ap_item_revoke).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // 预计手续费 = gasPrice × 55000 的原币数（不是两位小数的 0.00）
        BigDecimal fee = new BigDecimal(RpcClient.hexToBigInt(RpcClient.getGasPrice(Chains.ETH)).multiply(BigInteger.valueOf(55000))).movePointLeft(18);
        // The message must end with a space, the fee in plain notation without trailing zeros, and
        // the ETH symbol.
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith(" " + fee.stripTrailingZeros().toPlainString() + " ETH"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        password();
        // 撤销途中切到 BSC：这笔撤销仍在 ETH 上，结果页和记录也记 ETH
        String revoking = a.getString(R.string.ap_revoking, 1, 1, "USDT");
        // The switch to BSC happens only once the revoking status is visible, so it lands in the
        // middle of the revoke.
        waitForEach(() -> revoking.equals(SwapTest.text(a, R.id.ap_status)));
        chip(a, Chains.BSC);
        // peek leaves the intent in the queue so getNextStartedActivity can take it next.
        SwapTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ok", false));
        assertEquals(Chains.ETH.id, next.getLongExtra("chainId", 0));
        assertEquals(Chains.ETH.id, TxStore.list(a, TxStore.T_APPROVE).get(0).chainId);
        // Receipt status 0x1 means the revoke transaction succeeded.
        assertEquals("0x1", RpcClient.receiptStatus(Chains.ETH, next.getStringExtra("hash")));
        // The wallet's USDT allowance for UNKNOWN is back to zero.
        assertEquals(BigInteger.ZERO, RpcClient.hexToBigInt(RpcClient.erc20Allowance(Chains.ETH, USDT, me, UNKNOWN)));
        // The stored record's peer is the spender that was revoked.
        assertEquals(UNKNOWN, TxStore.list(a, TxStore.T_APPROVE).get(0).peer);
    }

    @Test
    public void riskLevelsRevokeAllHighAndQueryAny() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts a risk-list refresh and polls up to 200 × 50 ms, about ten seconds, until PHISH
        // is in the remote blacklist, so the scan can rate it high.
        RiskDb.refreshAsync(app);
        for (int i = 0; i < 200 && !RiskDb.remoteBlack().contains(PHISH); i++) Thread.sleep(50);
        // Three approvals: the router for 5,000,000 base units, UNKNOWN for 7,000,000, and PHISH
        // unlimited.
        WalletSession s = wallet(new String[]{SwapTest.ROUTER, UNKNOWN, PHISH},
                new BigInteger[]{BigInteger.valueOf(5_000_000L), BigInteger.valueOf(7_000_000L), MAX});
        String me = s.getAddressFor(Chains.ETH);
        ApprovalActivity a = scanned();
        // 风险库命中 → 高；已知协议合约 → 低且带名称；未知合约有限额度 → 低
        assertEquals("1", SwapTest.text(a, R.id.ap_high));
        assertEquals("0", SwapTest.text(a, R.id.ap_mid));
        assertEquals("2", SwapTest.text(a, R.id.ap_low));
        ViewGroup list = a.findViewById(R.id.ap_list);
        // The high-risk row must come first, with the risk-hit marker shown and the unlimited mark
        // as its amount.
        View top = list.getChildAt(0);
        assertEquals(a.getString(R.string.ap_high_risk), SwapTest.text(top, R.id.ap_item_tag));
        assertEquals(View.VISIBLE, top.findViewById(R.id.ap_item_hit).getVisibility());
        assertEquals(a.getString(R.string.ap_unlimited_mark), SwapTest.text(top, R.id.ap_item_amt));
        boolean named = false;
        // The rows after the first are searched for the router's name prefix in the sub line.
        for (int i = 1; i < list.getChildCount(); i++)
            named |= SwapTest.text(list.getChildAt(i), R.id.ap_item_sub).startsWith("Uniswap V2 Router02 · ");
        assertTrue(named);

        // 撤销全部高风险：只撤风险库命中的那一条
        TextView all = a.findViewById(R.id.ap_section).findViewById(R.id.section_link);
        assertEquals(View.VISIBLE, all.getVisibility());
        all.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        password();
        // 整批撤销途中切到 BSC：撤销仍在 ETH 上；撤完后 BSC 上的重扫还在跑时切回 ETH，扫完改扫 ETH
        String revoking = a.getString(R.string.ap_revoking, 1, 1, "USDT");
        waitForEach(() -> revoking.equals(SwapTest.text(a, R.id.ap_status)));
        chip(a, Chains.BSC);
        SwapTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("ok", false));
        assertEquals(Chains.ETH.id, next.getLongExtra("chainId", 0));
        chip(a, Chains.ETH);
        // Only PHISH is zeroed, and UNKNOWN keeps its 7,000,000 allowance.
        assertEquals(BigInteger.ZERO, RpcClient.hexToBigInt(RpcClient.erc20Allowance(Chains.ETH, USDT, me, PHISH)));
        assertEquals(BigInteger.valueOf(7_000_000L), RpcClient.hexToBigInt(RpcClient.erc20Allowance(Chains.ETH, USDT, me, UNKNOWN)));

        // 任意地址查询：逐个代币读 allowance
        String done = a.getString(R.string.ap_status_done);
        // After the revoke, the ETH scan must finish with the two remaining approvals.
        SwapTest.waitFor(() -> done.equals(SwapTest.text(a, R.id.ap_status)) && "2".equals(SwapTest.text(a, R.id.ap_total)));
        ((ViewGroup) a.findViewById(R.id.ph_action)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Dialog q = ShadowDialog.getLatestDialog();
        ((TextView) q.findViewById(R.id.input_field)).setText(UNKNOWN);
        q.findViewById(R.id.sp_action).performClick();
        // The query is finished when the latest dialog holds the ad_kv result table.
        SwapTest.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ad_kv) != null);
        ViewGroup kv = ShadowDialog.getLatestDialog().findViewById(R.id.ad_kv);
        // The 7,000,000 base units approved to UNKNOWN appear as 7 under USDT.
        assertEquals("7", SwapTest.kv(kv, "USDT"));
        // 已撤销的风险库地址：查无授权，并给风险提示
        ((ViewGroup) a.findViewById(R.id.ph_action)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        q = ShadowDialog.getLatestDialog();
        ((TextView) q.findViewById(R.id.input_field)).setText(PHISH);
        q.findViewById(R.id.sp_action).performClick();
        // 分链 chip：查询途中切到 BSC，会话链随之改变；查完后在 BSC 上重扫（新钱包在 BSC 上没有授权）
        chip(a, Chains.BSC);
        String none = a.getString(R.string.ap_any_none);
        SwapTest.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ad_kv) != null
                && none.equals(SwapTest.kv(ShadowDialog.getLatestDialog().findViewById(R.id.ad_kv), a.getString(R.string.ap_kv_amount))));
        // Exactly one tip is added for the risk-listed address.
        assertEquals(1, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ad_tip_host)).getChildCount());
        assertEquals(Chains.BSC.id, s.getChain().id);
        SwapTest.waitFor(() -> done.equals(SwapTest.text(a, R.id.ap_status)) && "0".equals(SwapTest.text(a, R.id.ap_total)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ap_empty).getVisibility());
    }
}
