/*
 * Opens the token detail screen for USDT on Ethereum against a stubbed balance of 250, then checks
 * the labels, the switch to daily candles and the intents behind the send, receive and explorer
 * buttons.
 */
package com.galtelin.app;

import static com.galtelin.app.StartTest.click;
import static com.galtelin.app.StartTest.text;
import static com.galtelin.app.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 代币详情：持有量、现价、法币价值、K 线周期、发送 / 收款 / 浏览器。 */
@RunWith(RobolectricTestRunner.class)
public class TokenDetailTest {

    @Test public void showsTokenHolding() throws Exception {
        Token usdt = null;
        for (Token t : TokenRepo.forChain(Chains.ETH)) if (t.symbol.equals("USDT")) usdt = t;
        String addr = TestWallet.fresh(RuntimeEnvironment.getApplication()).getAddressFor(Chains.ETH);
        // Gives the fresh wallet's ETH address a stubbed USDT balance of 250.
        Stubs.fundToken("eth", usdt.address, addr, "250");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TokenDetailActivity.class)
                .putExtra("chainId", 1L).putExtra("tokenAddress", usdt.address);
        TokenDetailActivity a = Robolectric.buildActivity(TokenDetailActivity.class, i).setup().get();
        assertEquals("USDT", text(a, R.id.tv_title));
        waitFor(() -> text(a, R.id.tv_holding).equals("250.0000 USDT"));
        assertEquals("$1.00", text(a, R.id.tv_price));
        // Price and fiat value are separate strings: 250 at a shown $1.00 giving ≈ $250.05 means
        // the fiat value is not computed from the rounded price label.
        assertEquals("≈ $250.05", text(a, R.id.tv_fiat));
        waitFor(() -> text(a, R.id.tv_chart_hint).startsWith("共 720 根"));
        click(a, R.id.k_1d);
        // The selected period tab turns the opaque colour 0xFF2980FE.
        assertEquals(0xFF2980FE, ((TextView) a.findViewById(R.id.k_1d)).getCurrentTextColor());
        // Daily candles sit 86400 seconds apart, so chart times are in seconds; the instanceof
        // test keeps the wait from casting before a ChartView is in place.
        waitFor(() -> a.findViewById(R.id.chart) instanceof ChartView
                && ((ChartView) a.findViewById(R.id.chart)).data.get(1).time - ((ChartView) a.findViewById(R.id.chart)).data.get(0).time == 86400);
        click(a, R.id.btn_send);
        // Each getNextStartedActivity call takes the next intent off the queue, so every button is
        // checked right after its own click.
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), s.getComponent().getClassName());
        assertEquals(usdt.address, s.getStringExtra("tokenAddress"));
        click(a, R.id.btn_receive);
        assertEquals(1L, shadowOf(a).getNextStartedActivity().getLongExtra("chainId", 0));
        click(a, R.id.btn_explorer);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/token/" + usdt.address));
    }
}
