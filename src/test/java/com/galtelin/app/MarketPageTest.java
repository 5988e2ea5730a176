/*
 * Tests the market tab of the main screen. The setup method opens tab 1 and keeps its page view.
 * Helpers find rows by symbol in market_card, read SparkView's private pts series by reflection,
 * and pull the next CoinActivity intent. Tests compare rows with PriceService results and
 * Market.SEED, and cover the favourites tab, the ordering of the gainers, losers and new tabs, and
 * search.
 */
package com.galtelin.app;

import static com.galtelin.app.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 主界面的行情 tab：实时价替换演示价、K 线走势、分类 tab、自选星标、搜索、点行进币种详情。 */
@RunWith(RobolectricTestRunner.class)
public class MarketPageTest {
    /**
     * Both fields are set again by openTab before each test.
     */
    private Activity act;
    private View page;

    @Before public void openTab() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) act.findViewById(R.id.tabbar)).getChildAt(1).performClick();   // 行情
        ShadowLooper.idleMainLooper();
        // page_host holds one page per tab; child 1 is the market page, which must be visible
        // after the click.
        page = ((ViewGroup) act.findViewById(R.id.page_host)).getChildAt(1);
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    /** 取下一个启动的 CoinActivity 意图（跳过主界面自己启动的其他页）。 */
    private Intent nextCoin() {
        // Drains the started-activity queue and discards intents for other screens; returns null
        // once the queue is empty.
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CoinActivity.class.getName())) return i;
        return null;
    }

    private LinearLayout card() { return page.findViewById(R.id.market_card); }

    /**
     * Linear scan for the row whose symbol text equals sym; returns null when no row matches.
     */
    private View row(String sym) {
        for (int i = 0; i < card().getChildCount(); i++) {
            View r = card().getChildAt(i);
            if (sym.equals(((TextView) r.findViewById(R.id.mk_sym)).getText().toString())) return r;
        }
        return null;
    }

    /**
     * Reads SparkView's private pts field by reflection: null means no line was drawn, otherwise
     * it holds a double[] of points.
     */
    private static Object series(View row) throws Exception {
        java.lang.reflect.Field f = SparkView.class.getDeclaredField("pts");
        f.setAccessible(true);
        return f.get(row.findViewById(R.id.mk_spark));
    }

    private String help() { return ((TextView) page.findViewById(R.id.market_help)).getText().toString(); }

    /** 价格源返回后：帮助文字换成实时源、价格取自价格源，走势取自 Kraken 收盘价；行情源没有 K 线的币不画种子线。 */
    @Test public void livePricesReplaceDemo() throws Exception {
        // Waits for the help text to switch to the live-source wording; the BTC price must then
        // match a fresh PriceService fetch formatted by Ui.price.
        waitFor(() -> help().startsWith("价格来自真实行情源"));
        Map<String, PriceService.Price> live = PriceService.fetch(Market.ids());
        assertEquals("$" + Ui.price(live.get("bitcoin").usd),
                ((TextView) row("BTC").findViewById(R.id.mk_price)).getText().toString());
        // The spark series arrives later than the prices, so the test polls until it is set and
        // treats reflection errors as not ready.
        waitFor(() -> { try { return series(row("BTC")) != null; } catch (Exception e) { return false; } });
        double[] s = (double[]) series(row("BTC"));
        java.util.List<PriceService.Candle> k = PriceService.kline("bitcoin", 60);
        // The series must have 30 points, with the last equal to the close of the final candle
        // from kline("bitcoin", 60), within 1e-9.
        assertEquals(30, s.length);
        assertEquals(k.get(k.size() - 1).close, s[29], 1e-9);
        assertNull(series(row("AAVE")));                          // 实时模式：Kraken 无此币 → 不画
    }

    /** 星标加自选 → 自选 tab 列出；在自选 tab 取消 → 空态，空态按钮回到现货。 */
    @Test public void favouriteToggledAndListed() {
        // Stars SOL, then the test opens tab 0 of the five tabs, the favourites list, which should
        // hold only SOL.
        row("SOL").findViewById(R.id.mk_star).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new WalletStore(act).isFavorite("SOL"));
        LinearLayout tabs = page.findViewById(R.id.lt_track);
        assertEquals(5, tabs.getChildCount());
        tabs.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, card().getChildCount());
        assertNotNull(row("SOL"));
        // Unstarring on the favourites tab empties the list and shows the empty state; its button
        // returns to the spot list of 20 rows with BTC first.
        row("SOL").findViewById(R.id.mk_star).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new WalletStore(act).isFavorite("SOL"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.market_empty).getVisibility());
        page.findViewById(R.id.market_empty_go).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(20, card().getChildCount());
        assertEquals("BTC", ((TextView) card().getChildAt(0).findViewById(R.id.mk_sym)).getText().toString());
    }

    /**
     * Parses each row's pill text, with "%" removed, into a double; Double.parseDouble also
     * accepts a leading plus sign.
     */
    private double[] changes() {
        double[] c = new double[card().getChildCount()];
        for (int i = 0; i < c.length; i++)
            c[i] = Double.parseDouble(((TextView) card().getChildAt(i).findViewById(R.id.mk_pill)).getText().toString().replace("%", ""));
        return c;
    }

    /** 涨幅榜降序、跌幅榜升序；新币取种子表末尾 8 个，最新在前。 */
    @Test public void gainersLosersNewOrder() {
        LinearLayout tabs = page.findViewById(R.id.lt_track);
        // Tab 2 must be non-increasing and tab 3 non-decreasing, and both list every entry of
        // Market.SEED.
        for (int t = 2; t <= 3; t++) {
            tabs.getChildAt(t).performClick();
            ShadowLooper.idleMainLooper();
            double[] c = changes();
            assertEquals(Market.SEED.size(), c.length);
            for (int i = 1; i < c.length; i++) assertTrue(t == 2 ? c[i - 1] >= c[i] : c[i - 1] <= c[i]);
        }
        // Tab 4 shows 8 rows, with row i equal to SEED entry size - 1 - i, so the last seed entry
        // comes first.
        tabs.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(8, card().getChildCount());
        for (int i = 0; i < 8; i++)
            assertEquals(Market.SEED.get(Market.SEED.size() - 1 - i).sym,
                    ((TextView) card().getChildAt(i).findViewById(R.id.mk_sym)).getText().toString());
    }

    /** 搜索弹窗按代码 / 名称过滤；点结果进币种详情。 */
    @Test public void searchOpensCoin() {
        page.findViewById(R.id.market_search).performClick();
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_field)).setText("link");
        LinearLayout list = d.findViewById(R.id.search_list);
        assertEquals(1, list.getChildCount());
        assertEquals("LINK", ((TextView) list.getChildAt(0).findViewById(R.id.ms_sym)).getText().toString());
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("LINK", nextCoin().getStringExtra("sym"));
        // Clicking a row on the page also opens coin detail, with the row's symbol as the "sym"
        // extra.
        row("ETH").performClick();
        assertEquals("ETH", nextCoin().getStringExtra("sym"));
    }
}
