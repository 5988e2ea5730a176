/*
 * Sends native coins on BTC, TRON and Solana against stub chains that check signatures and credit
 * balances. BTC goes through SendActivity with its fee tier chips, while TRON and Solana call
 * NonEvmSender.preview and then send directly. After each send the recipient's balance is compared
 * with the amount. Recipients come from random keys or seeds, so each run pays a new address.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 非 EVM 转账：BTC 走转账页，TRON / Solana 直接经 NonEvmSender 报价与发送，均由替身链验签入账。 */
@RunWith(RobolectricTestRunner.class)
public class NonEvmSendTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Every test starts with a fresh wallet whose addresses are then funded on the stubs.
        TestWallet.fresh(ctx);
    }

    /**
     * 250 random bits plus one keeps the key nonzero and below 2^250 + 1.
     */
    private static BigInteger randomKey() { return new BigInteger(250, new SecureRandom()).add(BigInteger.ONE); }

    private String addr(Chain c) { return WalletSession.get(ctx).getAddressFor(c); }

    /** 点档位，等费用卡换成新的 BTC 报价，返回其数额。 */
    private static BigDecimal btcFeeAt(SendActivity a, int chip) throws Exception {
        // Reads the sub-text of the fee card's first row, where the quoted fee appears as, e.g.,
        // "0.00001234 BTC".
        java.util.function.Supplier<String> shown = () -> ((TextView) ((ViewGroup) a.findViewById(R.id.sd_fee_card))
                .getChildAt(0).findViewById(R.id.row_sub)).getText().toString();
        String before = shown.get();
        a.findViewById(chip).performClick();
        // Waits until the text differs from its value before the tap and ends in BTC, then parses
        // the number before the first space.
        SendActivityTest.waitFor(() -> !shown.get().equals(before) && shown.get().endsWith(" BTC"));
        return new BigDecimal(shown.get().split(" ")[0]);
    }

    @Test
    public void sendsBtcFromSendScreen() throws Exception {
        Stubs.fund("btc", addr(Chains.BTC), "0.01");
        String to = Multichain.btcAddress(randomKey());
        SendActivity a = SendActivityTest.open(Chains.BTC.id, null);
        ((EditText) a.findViewById(R.id.sd_to)).setText(to);
        ((EditText) a.findViewById(R.id.sd_amount)).setText("0.002");
        // 报价回来后费用卡显示 BTC 费用
        SendActivityTest.waitFor(() -> a.findViewById(R.id.sd_next).isEnabled());
        // 换档重报价：快（1 块目标）的费高于慢（6 块）
        BigDecimal slow = btcFeeAt(a, R.id.sd_spd_slow), fast = btcFeeAt(a, R.id.sd_spd_fast);
        assertTrue(slow + " / " + fast, fast.compareTo(slow) > 0);
        // confirmAndSign returns the result intent; ok must be true, and reason serves as the
        // failure message.
        Intent result = SendActivityTest.confirmAndSign(a, TestWallet.PW);
        assertTrue(result.getStringExtra("reason"), result.getBooleanExtra("ok", false));
        assertTrue(result.getStringExtra("fee").endsWith(" BTC"));
        // compareTo rather than equals, so 0.002 and 0.00200000 count as the same balance.
        assertEquals(0, new BigDecimal("0.002").compareTo(ChainApi.nativeBalance(Chains.BTC, to)));
    }

    @Test
    public void tronAndSolanaQuoteThenSend() throws Exception {
        Stubs.fund("tron", addr(Chains.TRON), "20");
        Stubs.fund("sol", addr(Chains.SOL), "1");
        // The Solana recipient is derived from a 64-byte seed and index 0 rather than from a key.
        byte[] seed = new byte[64];
        new SecureRandom().nextBytes(seed);
        // Each case holds the chain id, the recipient, the amount and the suffix the fee text must
        // end with.
        String[][] cases = {
                {String.valueOf(Chains.TRON.id), Multichain.tronAddress(randomKey()), "5", " TRX"},
                {String.valueOf(Chains.SOL.id), Multichain.solAddress(seed, 0), "0.25", " SOL"}};
        for (String[] k : cases) {
            Chain c = Chains.byId(Long.parseLong(k[0]));
            BigDecimal amt = new BigDecimal(k[2]);
            NonEvmSender.Preview p = NonEvmSender.preview(ctx, c, k[1], amt, 1);
            assertTrue(p.feeText.endsWith(k[3]));
            String hash = NonEvmSender.send(ctx, c, k[1], amt, 1);
            assertFalse(hash.isEmpty());
            assertEquals(c.name, 0, amt.compareTo(ChainApi.nativeBalance(c, k[1])));
        }
        // 今日免费带宽已不够一笔：整笔按字节燃烧 TRX，报价与实扣相符
        String to = Multichain.tronAddress(randomKey()), me = addr(Chains.TRON);
        NonEvmSender.Preview p = null;
        // Sends 1 TRX at a time, at most five times, while preview still quotes a zero fee; p
        // holds the last quote taken, which is the one compared below.
        for (int i = 0; i < 5 && (p = NonEvmSender.preview(ctx, Chains.TRON, to, BigDecimal.ONE, 1)).fee.signum() == 0; i++)
            NonEvmSender.send(ctx, Chains.TRON, to, BigDecimal.ONE, 1);
        BigDecimal before = ChainApi.nativeBalance(Chains.TRON, me);
        NonEvmSender.send(ctx, Chains.TRON, to, BigDecimal.ONE, 1);
        // Burned = balance before − 1 TRX sent − balance after, e.g. 100 − 1 − 98.73 = 0.27, which
        // must be positive and within 0.02 of the quote.
        BigDecimal burned = before.subtract(BigDecimal.ONE).subtract(ChainApi.nativeBalance(Chains.TRON, me));
        assertTrue(p.fee + " / " + burned, burned.signum() > 0 && p.fee.subtract(burned).abs().compareTo(new BigDecimal("0.02")) <= 0);
    }

    @Test
    public void previewRefusesWrongAddressAndOverdraft() throws Exception {
        Stubs.fund("tron", addr(Chains.TRON), "3");
        String tronTo = Multichain.tronAddress(randomKey());
        try {
            // A BTC-format recipient on TRON must fail validation with IllegalArgumentException
            // before any fee is quoted.
            NonEvmSender.preview(ctx, Chains.TRON, addr(Chains.BTC), BigDecimal.ONE, 1);
            fail("BTC address accepted on TRON");
        } catch (IllegalArgumentException expected) { }
        try {
            // With 3 TRX funded, 3.5 plus the fee exceeds the balance, so preview throws
            // IllegalStateException carrying the insufficient-balance text.
            NonEvmSender.preview(ctx, Chains.TRON, tronTo, new BigDecimal("3.5"), 1);
            fail("amount + fee above balance accepted");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("余额不足"));
        }
        try {
            // Solana likewise rejects a TRON address.
            NonEvmSender.preview(ctx, Chains.SOL, Multichain.tronAddress(randomKey()), BigDecimal.ONE, 1);
            fail("TRON address accepted on Solana");
        } catch (IllegalArgumentException expected) { }
    }
}
