/*
 * Opens CoinActivity for a symbol and checks price, change chart, statistics, holdings and
 * actions, with data fetched asynchronously and awaited with waitFor. The chart tests tie each
 * period button to a candle count, spacing and drawing mode, and show that a slow response for an
 * earlier period does not overwrite a later one; the tests reach PriceService's private cache
 * fields by reflection to force misses and expiry. Remote config can hide the swap button, and the
 * finally blocks restore the default config.
 */
package com.galtelin.app;

import static com.galtelin.app.StartTest.click;
import static com.galtelin.app.StartTest.text;
import static com.galtelin.app.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 币种详情：价格 / 涨跌、周期 K 线、行情参数、持仓、发送 / 兑换。 */
@RunWith(RobolectricTestRunner.class)
public class CoinActivityTest {

    /**
     * The coin is chosen only by the "sym" extra.
     */
    private static CoinActivity open(String sym) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CoinActivity.class).putExtra("sym", sym);
        return Robolectric.buildActivity(CoinActivity.class, i).setup().get();
    }

    /**
     * Starts a refresh and polls until its callback sets the flag, so callers know the new config
     * is loaded before an activity reads it.
     */
    private static void fetchConfig() throws Exception {
        boolean[] done = {false};
        RemoteConfig.refreshAsync(RuntimeEnvironment.getApplication(), () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** 价格、K 线、24h 高低、持仓（AssetService 读链上余额），按住 K 线看单根开高低收，发送进发送页。 */
    @Test public void showsCoin() throws Exception {
        // The ETH address is credited before the activity opens, so the holdings section reads 1.5
        // from the chain.
        String addr = TestWallet.fresh(RuntimeEnvironment.getApplication()).getAddressFor(Chains.ETH);
        Stubs.fund("eth", addr, "1.5");
        CoinActivity a = open("ETH");
        assertEquals("ETH / USD", text(a, R.id.ph_title));
        ChartView chart = a.findViewById(R.id.coin_chart);
        waitFor(() -> chart.data != null);
        // Holdings fill in asynchronously; the hold_amount view exists only after that row has
        // been added.
        waitFor(() -> ((LinearLayout) a.findViewById(R.id.coin_holdings)).findViewById(R.id.hold_amount) != null);
        assertEquals("1.5000 ETH", text(a, R.id.hold_amount));
        // The expected text is built by calling PriceService.fetch for the same id and formatting
        // it with Ui.price, so the screen and the test use one price source.
        assertEquals("$" + Ui.price(PriceService.fetch(java.util.Collections.singletonList("ethereum")).get("ethereum").usd),
                text(a, R.id.coin_price));
        // stat_v shows a dash until the 24-hour statistics arrive.
        waitFor(() -> !text(a, R.id.stat_v).equals("—"));
        assertEquals(View.VISIBLE, chart.getVisibility());
        // A long press selects a candle, and its summary starts with the open-price label.
        chart.performLongClick();
        assertTrue(chart.selectedText().startsWith("开 "));
        assertEquals(View.VISIBLE, a.findViewById(R.id.coin_swap).getVisibility());
        click(a, R.id.coin_send);
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), s.getComponent().getClassName());
        // Send opens SendActivity with chain id 1, the ETH chain.
        assertEquals(1L, s.getLongExtra("chainId", 0));
    }

    /** 周期 → K 线：第一档 15 分钟取 72 根画折线，其余画蜡烛（1 小时档取 52 根）。 */
    @Test public void periodsMapToCandles() throws Exception {
        CoinActivity a = open("BTC");
        ChartView chart = a.findViewById(R.id.coin_chart);
        LinearLayout periods = a.findViewById(R.id.coin_periods);
        // Five period buttons; index 0 is the 15-minute period and index 3 the 1-hour period.
        assertEquals(5, periods.getChildCount());
        waitFor(() -> chart.data != null && chart.data.size() == 72);
        assertEquals(ChartView.MODE_LINE, chart.mode);
        // The chart's 72nd point equals the series' element 719, so the chart keeps the tail of
        // the series: with 720 entries, 648 + 71 = 719.
        assertEquals(PriceService.kline("bitcoin", 15).get(719).close, chart.data.get(71).close, 0);
        periods.getChildAt(3).performClick();
        waitFor(() -> chart.data.size() == 52);
        assertEquals(ChartView.MODE_CANDLE, chart.mode);
        // Adjacent candles 3600 seconds apart confirm the 1-hour period.
        assertEquals(3600, chart.data.get(51).time - chart.data.get(50).time);
    }

    /** 连点两个周期：先点的 4 小时档走网络晚到，后点的 1 小时档已在缓存，图上留的是后点的那档。 */
    @Test public void lateOlderPeriodIsDropped() throws Exception {
        CoinActivity a = open("BTC");
        ChartView chart = a.findViewById(R.id.coin_chart);
        LinearLayout periods = a.findViewById(R.id.coin_periods);
        waitFor(() -> chart.data != null && chart.data.size() == 72);
        // Loads the 1-hour series first, so the later click on that period is answered from the
        // cache.
        PriceService.kline("bitcoin", 60);                         // 1 小时档进缓存
        // KLINE_AT is read by reflection; removing the 240-minute entry makes the next 4-hour
        // request go to the network and arrive late.
        java.lang.reflect.Field f = PriceService.class.getDeclaredField("KLINE_AT");
        f.setAccessible(true);
        java.util.Map<?, ?> at = (java.util.Map<?, ?>) f.get(null);
        at.remove("XBTUSD|240");
        // The 4-hour period is clicked before the 1-hour one, so the older request is still
        // pending when the newer one has already been drawn.
        periods.getChildAt(4).performClick();
        periods.getChildAt(3).performClick();
        // Waits until the 4-hour fetch has stored its entry, then sleeps and idles the looper so a
        // late result would have been delivered; the chart must still show the 52 hourly candles.
        waitFor(() -> at.containsKey("XBTUSD|240"));
        Thread.sleep(200);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(52, chart.data.size());
        assertEquals(3600, chart.data.get(51).time - chart.data.get(50).time);
    }

    /** 远程配置关掉兑换：兑换按钮隐藏，发送独占一行。 */
    @Test public void swapHiddenWhenOff() throws Exception {
        try {
            Stubs.setConfig("wallet", "{\"features\":{\"swap\":false}}");
            fetchConfig();
            CoinActivity a = open("ETH");
            assertEquals(View.GONE, a.findViewById(R.id.coin_swap).getVisibility());
            // With swap hidden, send loses its start margin and takes the row alone.
            assertEquals(0, ((LinearLayout.LayoutParams) a.findViewById(R.id.coin_send).getLayoutParams()).getMarginStart());
        } finally {
            Stubs.resetConfig();
            // Restores the default config and reloads it, even after a failure, so later tests see
            // swap enabled.
            fetchConfig();
        }
    }

    /** 价格缓存：单币页只问过一个币后，行情页问全部币仍拿到全部；60 秒内问其中一部分走缓存。 */
    @Test public void priceCacheCoversAskedIds() throws Exception {
        java.lang.reflect.Field at = PriceService.class.getDeclaredField("cachedAt");
        at.setAccessible(true);
        // Setting cachedAt to 0 makes the cache look expired, so the next fetch goes to the
        // network.
        at.setLong(null, 0);                                       // 让缓存过期
        PriceService.fetch(java.util.Collections.singletonList("bitcoin"));
        // Although the previous fetch asked for one coin only, asking for every market id must
        // return all 20 prices.
        java.util.Map<String, PriceService.Price> all = PriceService.fetch(Market.ids());
        assertEquals(20, all.size());
        // assertSame proves that a subset asked within the cache window returns the very map from
        // the full fetch, with no new request.
        assertSame(all, PriceService.fetch(java.util.Arrays.asList("ethereum", "dai")));
    }
}
