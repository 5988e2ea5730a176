/*
 * Runs SendActivity end to end on EVM chains. setUp makes a fresh wallet and funds its ETH
 * address, and open builds the activity and waits for the available balance to show.
 * confirmAndSign clicks next, the sign button on the confirm sheet and the password sheet, then
 * waits until another activity starts. Tests check balances and the stored record through
 * RpcClient and TxStore. They cover a contact send with advanced params, an ERC-20 max send to a
 * scanned URI, input validation, a wrong password, and a late load from the previous chain.
 * ScanActivityTest reuses waitFor.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 转账页（EVM）：原币与 ERC-20，经确认弹层与支付密码签名后在替身节点上到账。 */
@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {
    private static final String USDT = "0xdAC17F958D2ee523a2206206994597C13D831ec7";
    private Context ctx;
    private String from;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        TestWallet.fresh(ctx);
        from = WalletSession.get(ctx).getAddressFor(Chains.ETH);
        // The sender starts with exactly 1 ETH, as the last test's final balance check relies on.
        Stubs.fund("eth", from, "1");
    }

    static void waitFor(BooleanSupplier ok) throws Exception {
        // Up to 600 rounds of 50 ms, about 30 seconds. Each round idles before testing, so results
        // that background work posted to the main thread are seen; on timeout it fails with "timed
        // out".
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (ok.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static String newEvmAddress() {
        // Adding one keeps the value nonzero, and 250 random bits make each call's address
        // distinct in practice.
        return Multichain.evmAddress(new BigInteger(250, new SecureRandom()).add(BigInteger.ONE));
    }

    static SendActivity open(Long chainId, String token) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SendActivity.class);
        // Null arguments leave the extra out, so the activity falls back to its own defaults.
        if (chainId != null) i.putExtra("chainId", chainId);
        if (token != null) i.putExtra("tokenAddress", token);
        SendActivity a = Robolectric.buildActivity(SendActivity.class, i).setup().get();
        TextView avail = a.findViewById(R.id.sd_avail);
        // Waits until the balance load has filled sd_avail, so typed input is validated against a
        // known balance.
        waitFor(() -> avail.getText().length() > 0);
        return a;
    }

    static TextView text(Activity a, int id) { return a.findViewById(id); }

    /** 下一步 → 确认弹层「签名」→ 支付密码 → 等到结果页被打开。 */
    static Intent confirmAndSign(Activity a, String pw) throws Exception {
        View next = a.findViewById(R.id.sd_next);
        // Next is enabled only after validation passes, so waiting avoids clicking a disabled
        // button.
        waitFor(next::isEnabled);
        next.performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.sc_sign).performClick();
        ShadowLooper.idleMainLooper();
        Dialog pwSheet = ShadowDialog.getLatestDialog();
        ((EditText) pwSheet.findViewById(R.id.input_field)).setText(pw);
        pwSheet.findViewById(R.id.sp_action).performClick();
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the captured intent; polling continues until some
        // activity is started.
        waitFor(() -> (started[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    static BigDecimal ethBalance(String addr) throws Exception {
        // The raw balance is scaled by 18 decimals, so 10^18 units read as 1 ETH.
        return RpcClient.hexToDecimal(RpcClient.getBalance(Chains.ETH, addr), 18);
    }

    @Test
    public void sendsEthToBookContactAtFastSpeedWithAdvancedParams() throws Exception {
        String to = newEvmAddress();
        AddressBookRepo.Contact c = new AddressBookRepo.Contact();
        c.name = "Bob"; c.address = to; c.chainId = 1;
        AddressBookRepo.upsert(ctx, c);
        SendActivity a = open(1L, null);

        a.findViewById(R.id.sd_book).performClick();
        ShadowLooper.idleMainLooper();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(0).performClick();
        assertEquals(to, text(a, R.id.sd_to).getText().toString());
        ((EditText) a.findViewById(R.id.sd_amount)).setText("0.1");
        a.findViewById(R.id.sd_spd_fast).performClick();
        text(a, R.id.section_link).performClick();   // 展开高级参数
        EditText limit = a.findViewById(R.id.sd_gas_limit);
        limit.requestFocus();
        limit.setText("30000");
        // The gas limit is typed while its field has focus; moving focus away is what applies it.
        a.findViewById(R.id.sd_nonce).requestFocus();   // 失焦才采用
        ((EditText) a.findViewById(R.id.sd_nonce)).setText("0");

        BigInteger gp = RpcClient.hexToBigInt(RpcClient.getGasPrice(Chains.ETH));
        Intent result = confirmAndSign(a, TestWallet.PW);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("ok", false));
        String hash = result.getStringExtra("hash");
        // 结果页与记录里的手续费 = 确认弹层上的（非零原币数）
        String confirmFee = null;
        // Scans every dialog shown so far for the confirm sheet's sc_kv table and keeps the first
        // line of its fee row.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.sc_kv) != null)
                confirmFee = SwapTest.kv(d.findViewById(R.id.sc_kv), a.getString(R.string.sd_confirm_fee)).split("\n")[0];
        // The fee must be a positive ETH amount below one with a nonzero digit after the point,
        // e.g. "0.00042 ETH".
        assertTrue(confirmFee, confirmFee.matches("0\\.0*[1-9]\\d* ETH"));
        assertEquals(confirmFee, result.getStringExtra("fee"));

        assertEquals(0, new BigDecimal("0.1").compareTo(ethBalance(to)));
        // 快档 = 节点价 ×1.2；转原币实耗 21000 gas
        BigDecimal fee = new BigDecimal(gp.multiply(BigInteger.valueOf(12)).divide(BigInteger.TEN)
                .multiply(BigInteger.valueOf(21000))).movePointLeft(18);
        assertEquals(0, BigDecimal.ONE.subtract(new BigDecimal("0.1")).subtract(fee).compareTo(ethBalance(from)));
        // The newest send record must be first in the list and still pending.
        TxStore.Tx tx = TxStore.list(ctx, "send").get(0);
        assertEquals(hash, tx.hash);
        assertEquals("pending", tx.status);
        assertEquals(to, tx.peer);
        assertEquals(confirmFee, tx.fee);
    }

    @Test
    public void sendsAllUsdtToScannedAddress() throws Exception {
        // Balances of this token are read with 6 decimals below.
        Stubs.fundToken("eth", USDT, from, "50");
        String to = newEvmAddress();
        SendActivity a = open(1L, USDT);
        assertEquals("USDT", text(a, R.id.sd_sym).getText().toString());

        a.findViewById(R.id.sd_scan).performClick();
        Intent scan = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        Shadows.shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("scan_result", "ethereum:" + to + "@1?value=0"));
        // Only the address from the scanned URI is expected in the To field.
        assertEquals(to, text(a, R.id.sd_to).getText().toString());
        a.findViewById(R.id.sd_max).performClick();
        // Max fills the whole token balance, because the fee for an ERC-20 transfer is paid in
        // ETH.
        assertEquals("50", text(a, R.id.sd_amount).getText().toString());

        Intent result = confirmAndSign(a, TestWallet.PW);
        assertTrue(result.getBooleanExtra("ok", false));
        assertEquals(0, new BigDecimal(50).compareTo(
                RpcClient.hexToDecimal(RpcClient.erc20Balance(Chains.ETH, USDT, to), 6)));
        // A signum of zero means the sender's token balance is exactly zero.
        assertEquals(0, RpcClient.hexToDecimal(RpcClient.erc20Balance(Chains.ETH, USDT, from), 6).signum());
    }

    /** 换链时旧链那轮加载还没回来（停在取价上），晚于新链回来：丢弃，不覆盖新链的余额与手续费。 */
    @Test
    public void lateLoadOfPreviousChainIsDropped() throws Exception {
        addLocalNet(ctx);
        try {
            Stubs.fund("custom", WalletSession.get(ctx).getAddressFor(Chains.byId(31337)), "2");
            SendActivity a;
            Thread ethLoad;
            String avail, fee;
            // Holding the PriceService class monitor stalls the ETH load when it tries to
            // synchronize on it. The chain is switched to Local while that load is stuck, and the
            // monitor is released only after the Local values are read.
            synchronized (PriceService.class) {
                a = Robolectric.buildActivity(SendActivity.class,
                        new Intent(ctx, SendActivity.class).putExtra("chainId", 1L)).setup().get();
                Thread[] t = new Thread[1];
                // blockedIn finds the load thread waiting on the monitor inside startLoad.
                waitFor(() -> (t[0] = blockedIn("startLoad")) != null);
                ethLoad = t[0];
                a.findViewById(R.id.sd_chain_row).performClick();
                ShadowLooper.idleMainLooper();
                SwapTest.choose("Local");
                // The switch has landed once the fee row ends in " LOC", the Local symbol.
                waitFor(() -> SwapTest.text((View) a.findViewById(R.id.sd_fee_card), R.id.row_sub).endsWith(" LOC"));
                avail = text(a, R.id.sd_avail).getText().toString();
                fee = SwapTest.text((View) a.findViewById(R.id.sd_fee_card), R.id.row_sub);
                assertTrue(avail, avail.contains("2 LOC"));
            }
            // Waits up to 60 s for the released ETH load, then idles so anything it posted would
            // reach the views before the comparison.
            ethLoad.join(60_000);
            ShadowLooper.idleMainLooper();
            assertEquals(avail, text(a, R.id.sd_avail).getText().toString());
            assertEquals(fee, SwapTest.text((View) a.findViewById(R.id.sd_fee_card), R.id.row_sub));
        } finally {
            // Removes chain 31337 and reapplies the list, so later tests no longer see it in
            // Chains.
            CustomNetRepo.remove(ctx, 31337);
            CustomNetRepo.applyToChains(ctx);
        }
    }

    /** 替身链 custom-rpc.example（chainId 31337）记为自定义网络「Local」并挂进 Chains。 */
    static void addLocalNet(Context ctx) {
        CustomNetRepo.Net n = new CustomNetRepo.Net();
        n.chainId = 31337; n.name = "Local"; n.symbol = "LOC"; n.rpc = "https://custom-rpc.example";
        CustomNetRepo.add(ctx, n);
        CustomNetRepo.applyToChains(ctx);
    }

    /** 停在锁上（BLOCKED）且栈里有 method 的线程；没有则 null。 */
    static Thread blockedIn(String method) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // Only BLOCKED threads count. A substring match on any frame's method name also
            // catches lambda frames such as lambda$startLoad$0.
            if (e.getKey().getState() != Thread.State.BLOCKED) continue;
            for (StackTraceElement f : e.getValue()) if (f.getMethodName().contains(method)) return e.getKey();
        }
        return null;
    }

    @Test
    public void blocksBadAddressOverdraftAndWrongPassword() throws Exception {
        SendActivity a = open(1L, null);
        EditText toField = a.findViewById(R.id.sd_to), amt = a.findViewById(R.id.sd_amount);
        View next = a.findViewById(R.id.sd_next);

        toField.setText("0x1234");
        amt.setText("0.1");
        // Validation runs as text changes, with no click; "0x1234" is far shorter than a 20-byte
        // address.
        assertEquals(View.VISIBLE, text(a, R.id.sd_to_issue).getVisibility());
        assertEquals(a.getString(R.string.sd_addr_bad), text(a, R.id.sd_to_issue).getText().toString());
        assertFalse(next.isEnabled());

        // 原币：数量 + 手续费超过余额即拦下
        toField.setText(newEvmAddress());
        amt.setText("1");
        assertEquals(View.GONE, text(a, R.id.sd_to_issue).getVisibility());
        // 1 ETH plus any fee exceeds the 1 ETH balance, so the warning shows and next stays
        // disabled.
        assertEquals(View.VISIBLE, text(a, R.id.sd_amt_warn).getVisibility());
        assertFalse(next.isEnabled());

        // Max 留出手续费后可发；密码错误不发出
        a.findViewById(R.id.sd_max).performClick();
        // Max leaves room for the fee, so the amount is strictly below 1.
        assertTrue(new BigDecimal(text(a, R.id.sd_amount).getText().toString()).compareTo(BigDecimal.ONE) < 0);
        assertEquals(View.GONE, text(a, R.id.sd_amt_warn).getVisibility());
        next.performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.sc_sign).performClick();
        ShadowLooper.idleMainLooper();
        Dialog pwSheet = ShadowDialog.getLatestDialog();
        ((EditText) pwSheet.findViewById(R.id.input_field)).setText("000000");
        pwSheet.findViewById(R.id.sp_action).performClick();
        waitFor(() -> a.getString(R.string.sd_pw_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pwSheet.isShowing());
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
        // The balance is still exactly 1, so nothing was sent.
        assertEquals(0, BigDecimal.ONE.compareTo(ethBalance(from)));
    }
}
