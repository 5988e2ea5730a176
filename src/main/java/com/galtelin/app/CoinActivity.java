/*
 * Shows one coin's market page. onCreate resolves the coin from the intent, builds the period
 * tabs, stat cells and section headers, and then starts loaders for the live price, chart, 7-day
 * change, 24h range and holdings. The thread-based loaders post their results back with
 * runOnUiThread. Prices stay in USD in liveUsd and liveCh, and money() and rate() convert them to
 * the chosen currency only when text is bound. The period index selects parallel entries of
 * INTERVALS and POINTS, and chartSeq drops chart results from an earlier tab. Send and swap hand
 * the coin symbol on to other screens, and send is gated by chain and token lookups.
 */
package com.galtelin.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 单币页 —— 看一个币的行情。
 *
 * 上半是价格头（当前价 + 24h 涨跌）+ K 线，中段是几格
 * 行情参数（24h 最高/最低、市值/成交量），底下是「我的持仓」和兑换 / 发送按钮。
 * 进来先显示目录里的价格，后台再拉一次实时价刷新。
 *
 * 币种从 intent 的 "sym" 反查 Market，没查到就认不得这个币，
 * 直接退回去，不让页面露着空壳。
 *
 * 发送：
 *   - 有链 + （主链币或有合约） → 跳 SendActivity 进这个币的发送页
 *   - 没链 / 没合约 → 弹提示，不硬跳
 */
public class CoinActivity extends BaseActivity {

    /**
     * getStringExtra returns null when this extra is absent, and Market.of then receives null.
     */
    public static final String EXTRA_SYMBOL = "sym";

    /**
     * Candle interval in minutes for each period tab, in tab order and parallel to POINTS. The
     * coin_periods string array must not have more entries than this array, or tapping the extra
     * tab indexes past its end.
     */
    private static final int[] INTERVALS = {15, 1, 15, 60, 240};
    /**
     * Number of newest candles kept for each tab. For example, tab 3 fetches 60-minute candles and
     * trims them to the last 52.
     */
    private static final int[] POINTS    = {72, 40,  46,  52,  60};
    /**
     * Index of the selected tab. Tab 0 draws a line chart and every other tab draws candles.
     */
    private int period = 0;
    /** 每次拉 K 线加一；晚到的旧周期结果与它不符即丢弃。 */
    private int chartSeq = 0;

    /**
     * Set once in onCreate and non-null afterwards, because onCreate returns early otherwise.
     * Every loader reads its cgId or sym.
     */
    private Market.Coin coin;
    private WalletStore store;
    private String currency;

    /**
     * USD price and 24h change percent behind the header. They start from the catalogue entry and
     * are replaced on the UI thread when loadLivePrice succeeds.
     */
    private double liveUsd;
    private double liveCh;

    private TextView tvPrice, tvPct, tvCh7, tvName, tvAbout;
    private TextView tvHigh, tvLow;
    private ChartView chart;
    private TextView chartHint;
    private LinearLayout periods;
    private LinearLayout holdCard;
    private Button btnSwap, btnSend;
    /**
     * One inflated tab per period name, index-aligned with period.
     */
    private LinearLayout[] periodViews;

    /**
     * Assets of this coin whose hasAmount() is true, refilled by each loadHoldings.
     */
    private List<Asset> holdings = new ArrayList<>();
    private boolean holdingsLoaded;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_coin);

        coin = Market.of(getIntent().getStringExtra(EXTRA_SYMBOL));
        // The early return keeps every later step, including the loaders, from seeing a null coin.
        if (coin == null) { finish(); return; }

        store = new WalletStore(this);
        currency = store.getCurrency();
        // Seeds the header with catalogue values so a price shows before the network answers.
        liveUsd = coin.usd;
        liveCh = coin.ch;

        Ui.statusBar(this, false);
        ((TextView) findViewById(R.id.ph_title)).setText(coin.sym + " / " + (cny() ? "CNY" : "USD"));
        findViewById(R.id.ph_back).setOnClickListener(v -> Ui.pop(this));
        Ui.press(findViewById(R.id.ph_back), 0.92f);

        tvPrice = findViewById(R.id.coin_price);
        tvPct   = findViewById(R.id.coin_pct);
        tvCh7   = findViewById(R.id.coin_ch7);
        tvName  = findViewById(R.id.coin_name);
        tvAbout = findViewById(R.id.coin_about_text);
        chart   = findViewById(R.id.coin_chart);
        chartHint = findViewById(R.id.coin_chart_hint);
        periods = findViewById(R.id.coin_periods);
        holdCard = findViewById(R.id.coin_holdings);
        btnSwap = findViewById(R.id.coin_swap);
        btnSend = findViewById(R.id.coin_send);

        buildPeriods();
        // Creates tvHigh and tvLow and starts loadDayRange, whose callback writes to them. It must
        // therefore run before any other code uses those fields.
        buildStats();
        buildSections();

        tvName.setText(coin.name);
        // 7 日涨跌先显示占位，后台算出来再填
        tvCh7.setText("7 日 —");
        tvAbout.setText(Market.about(coin));

        // The header binds at once. The loaders that follow may finish in any order, and each
        // writes only its own views.
        bindPrice();
        loadChart();
        loadWeekChange();
        loadLivePrice();
        loadHoldings();

        btnSwap.setOnClickListener(v -> {
            Intent s = new Intent(this, SwapActivity.class);
            if (coin != null) s.putExtra("symbol", coin.sym);
            Ui.push(this, s);
        });
        btnSend.setOnClickListener(v -> send());

        // 兑换功能关着就藏掉 —— 底下只留发送独占
        RemoteConfig.load(this);
        if (!RemoteConfig.featOn("swap")) {
            btnSwap.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) btnSend.getLayoutParams();
            // With the swap button gone, dropping the start margin lets the send button sit flush.
            lp.setMarginStart(0);
            btnSend.setLayoutParams(lp);
        }

        Ui.cascade(findViewById(R.id.coin_stat_row1), 40);
    }

    /**
     * Comparison ignores case, so "CNY" and "cny" both pick yuan. Any other value, including null,
     * falls back to USD.
     */
    private boolean cny() { return "cny".equalsIgnoreCase(currency); }
    /** 计价换算：USD 直接 1:1，CNY 按固定汇率乘一下。 */
    private double rate() { return cny() ? PriceService.CNY_RATE : 1.0; }

    // ═════ 价格 / 涨跌 ═════

    private String money(double usd) {
        // For example, with CNY selected a USD value of 2.0 is shown as the currency symbol
        // followed by Ui.price(2.0 * CNY_RATE).
        return Ui.symbol(currency) + Ui.price(usd * rate());
    }

    private void bindPrice() {
        // The price text uses the up colour above zero, the down colour below zero and the plain
        // text colour at exactly 0. The percentage uses Ui.deltaColor instead.
        int color = liveCh > 0 ? Ui.upColor(this)
                  : liveCh < 0 ? Ui.downColor(this)
                  : getResources().getColor(R.color.text);
        tvPrice.setText(money(liveUsd));
        tvPrice.setTextColor(color);
        tvPct.setText(Ui.pct(liveCh));
        tvPct.setTextColor(Ui.deltaColor(this, liveCh));
    }

    /** 后台拉这一个币的实时价，拉到就刷新价格头。 */
    private void loadLivePrice() {
        new Thread(() -> {
            try {
                java.util.Map<String, PriceService.Price> p =
                        PriceService.fetch(Collections.singletonList(coin.cgId));
                PriceService.Price q = p.get(coin.cgId);
                // A missing quote or a non-positive price keeps the current header rather than
                // showing zero.
                if (q == null || q.usd <= 0) return;
                // Both fields change on the UI thread, so bindPrice never reads a half-updated
                // pair.
                runOnUiThread(() -> {
                    liveUsd = q.usd;
                    liveCh = q.change24h;
                    bindPrice();
                });
            } catch (Exception ignore) { /* 没网就停在原来的价格上 */ }
        }).start();
    }

    // ═════ 周期 / K 线 ═════

    private void buildPeriods() {
        String[] names = getResources().getStringArray(R.array.coin_periods);
        periodViews = new LinearLayout[names.length];
        for (int i = 0; i < names.length; i++) {
            LinearLayout item = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.item_coin_period, periods, false);
            ((TextView) item.findViewById(R.id.pd_text)).setText(names[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap goes only between tabs, never before the first one.
            if (i > 0) lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.coin_period_gap));
            item.setLayoutParams(lp);
            // Each tab captures its own index, because the lambda needs an effectively final copy
            // of i.
            final int idx = i;
            item.setOnClickListener(v -> setPeriod(idx));
            Ui.press(item, 0.95f);
            periods.addView(item);
            periodViews[i] = item;
        }
        paintPeriods();
    }

    private void paintPeriods() {
        for (int i = 0; i < periodViews.length; i++) {
            boolean on = (i == period);
            TextView t = periodViews[i].findViewById(R.id.pd_text);
            View bar = periodViews[i].findViewById(R.id.pd_bar);
            t.setTextColor(getResources().getColor(on ? R.color.brand : R.color.text_3));
            bar.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
            if (on) {
                // The bar restarts from zero width on each repaint, so only the selected tab's bar
                // animates.
                bar.setScaleX(0f);
                bar.animate().scaleX(1f).setDuration(280).setInterpolator(Ui.EASE).start();
            }
        }
    }

    private void setPeriod(int idx) {
        // Re-tapping the current tab does nothing, which avoids a second fetch and a restarted
        // animation.
        if (idx == period) return;
        period = idx;
        paintPeriods();
        loadChart();
    }

    /** 按当前周期拉 K 线。第一档用折线模式（1），其余用模式 0。 */
    private void loadChart() {
        final int interval = INTERVALS[period];
        final int want = POINTS[period];
        final boolean lineMode = (period == 0);
        // Pre-increment makes this request's token equal the counter only until another loadChart
        // starts.
        final int seq = ++chartSeq;
        chart.setMode(lineMode ? ChartView.MODE_LINE : ChartView.MODE_CANDLE);
        chart.setLineColorRes(0);
        chartHint.setVisibility(View.GONE);

        new Thread(() -> {
            List<PriceService.Candle> data;
            try {
                data = PriceService.kline(coin.cgId, interval);
            } catch (Exception e) {
                data = new ArrayList<>();
            }
            // Keeps the newest want candles. For example, 100 candles with want 52 keep indices 48
            // to 99. The copy detaches the result from the subList view.
            if (data != null && data.size() > want) {
                data = new ArrayList<>(data.subList(data.size() - want, data.size()));
            }
            final List<PriceService.Candle> out = data;
            runOnUiThread(() -> {
                if (seq != chartSeq) return;
                chart.setCandles(out);
                // Fewer than two points cannot form a line, so null, empty and single-candle
                // results show the hint. INVISIBLE keeps the chart's layout space.
                boolean empty = (out == null || out.size() < 2);
                chartHint.setVisibility(empty ? View.VISIBLE : View.GONE);
                chart.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
            });
        }).start();
    }

    // ═════ 行情参数格子 ═════

    private void buildStats() {
        LinearLayout row1 = findViewById(R.id.coin_stat_row1);
        LinearLayout row2 = findViewById(R.id.coin_stat_row2);
        tvHigh = stat(row1, R.string.coin_stat_high, "—", 0);
        tvLow  = stat(row1, R.string.coin_stat_low, "—", 1);
        // Market cap and volume come only from the catalogue entry and are never refreshed here.
        // They are converted with rate() like prices.
        stat(row2, R.string.coin_stat_mcap, Ui.symbol(currency) + Ui.compactCn(coin.mcap * rate()), 0);
        stat(row2, R.string.coin_stat_vol, Ui.symbol(currency) + Ui.compactCn(coin.vol * rate()), 1);
        loadDayRange();
    }

    /** 7 日涨跌 —— 后台拉日 K 线算近 7 天走势。 */
    private void loadWeekChange() {
        new Thread(() -> {
            boolean ok = false;
            double pct = 0;
            try {
                // 1440 分钟 = 日 K
                List<PriceService.Candle> data = PriceService.kline(coin.cgId, 1440);
                if (data != null && data.size() >= 2) {
                    // 取往前数第 8 根（约 7 天前）的收盘对最新一根的收盘
                    int start = Math.max(0, data.size() - 8);
                    double base = data.get(start).close;
                    double last = data.get(data.size() - 1).close;
                    // A zero or NaN close would divide by zero or yield NaN, so such data leaves
                    // ok false and the placeholder stays.
                    if (base > 0 && last > 0 && !Double.isNaN(base) && !Double.isNaN(last)) {
                        // For example, base 100 and last 110 give 10.0 percent.
                        pct = (last - base) / base * 100.0;
                        ok = true;
                    }
                }
            } catch (Throwable ignore) {
                // 没网 / 解析炸了都退回占位「—」，不伪造成「上涨」
            }
            final boolean fOk = ok;
            final double fPct = pct;
            runOnUiThread(() -> {
                // Skips the write if the page began closing while the fetch ran.
                if (isFinishing()) return;
                tvCh7.setText(fOk ? "7 日 " + Ui.pct(fPct) : "7 日 —");
            });
        }).start();
    }

    /** 24h 最高 / 最低：后台走小时 K 线真算，没网就留 —。 */
    private void loadDayRange() {
        new Thread(() -> {
            double hi = 0, lo = 0;
            boolean ok = false;
            try {
                List<PriceService.Candle> data = PriceService.kline(coin.cgId, 60);
                if (data != null && data.size() >= 2) {
                    // 取最近 24 根（24 小时）
                    int start = Math.max(0, data.size() - 24);
                    // Starting from the extremes lets the first valid candle set both bounds. If
                    // every candle is skipped, hi stays negative and ok fails.
                    hi = -Double.MAX_VALUE; lo = Double.MAX_VALUE;
                    for (int i = start; i < data.size(); i++) {
                        PriceService.Candle c = data.get(i);
                        if (Double.isNaN(c.high) || Double.isNaN(c.low)) continue;
                        if (c.high > hi) hi = c.high;
                        // Non-positive lows are ignored so that a zero low cannot become the
                        // minimum.
                        if (c.low  > 0 && c.low  < lo) lo = c.low;
                    }
                    // For example, highs 105 and 110 with lows 95 and 98 give hi 110 and lo 95, so
                    // ok is true.
                    ok = (hi > 0 && lo > 0 && lo <= hi);
                }
            } catch (Throwable ignore) {}
            final boolean fOk = ok;
            final double fHi = hi, fLo = lo;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                tvHigh.setText(fOk ? money(fHi) : "—");
                tvLow.setText(fOk ? money(fLo) : "—");
            });
        }).start();
    }

    /**
     * Inflates a labelled cell that shares its row equally through width 0 and weight 1, and adds
     * the gap when idx > 0. It returns the value view so callers can fill it later.
     */
    private TextView stat(LinearLayout row, int labelRes, String value, int idx) {
        View cell = getLayoutInflater().inflate(R.layout.item_stat, row, false);
        ((TextView) cell.findViewById(R.id.stat_k)).setText(labelRes);
        TextView v = cell.findViewById(R.id.stat_v);
        v.setText(value);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (idx > 0) lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.coin_stat_gap));
        cell.setLayoutParams(lp);
        row.addView(cell);
        return v;
    }

    // ═════ 关于 + 我的持仓 ═════

    private void buildSections() {
        // 关于 —— 标题行右侧带 DApp 链接
        LinearLayout about = findViewById(R.id.coin_section_about);
        View aboutTitle = getLayoutInflater().inflate(R.layout.comp_section_title, about, false);
        ((TextView) aboutTitle.findViewById(R.id.section_title)).setText(R.string.coin_about_title);
        TextView link = aboutTitle.findViewById(R.id.section_link);
        link.setText(R.string.coin_go_dapp);
        link.setVisibility(View.VISIBLE);
        // DApp 发现页还没有，点了只给提示
        link.setOnClickListener(v -> Tip.show(this, "DApp 发现页在 B3 批落地"));
        about.addView(aboutTitle);

        LinearLayout hold = findViewById(R.id.coin_section_hold);
        View holdTitle = getLayoutInflater().inflate(R.layout.comp_section_title, hold, false);
        ((TextView) holdTitle.findViewById(R.id.section_title)).setText(R.string.coin_holdings_title);
        hold.addView(holdTitle);
    }

    /**
     * Without a profile the empty state is drawn at once. Otherwise the async result is filtered
     * to assets whose symbol matches the coin, ignoring case. A null list, as on error, also ends
     * in the empty state.
     */
    private void loadHoldings() {
        WalletProfile profile = WalletSession.get(this).getProfile();
        if (profile == null) { renderHoldings(); return; }
        AssetService.loadAsync(profile, (list, err) -> {
            // Clearing first keeps a repeated load from duplicating rows.
            holdings.clear();
            if (list != null) {
                for (Asset a : list) {
                    if (a.symbol().equalsIgnoreCase(coin.sym) && a.hasAmount()) {
                        holdings.add(a);
                    }
                }
            }
            renderHoldings();
        });
    }

    private void renderHoldings() {
        // Removing the old rows makes each render replace the content rather than append to it.
        holdCard.removeAllViews();
        if (holdings.isEmpty()) {
            View empty = getLayoutInflater().inflate(R.layout.comp_empty, holdCard, false);
            ((TextView) empty.findViewById(R.id.empty_text))
                    .setText(getString(R.string.coin_no_holding, coin.sym));
            ((ImageView) empty.findViewById(R.id.empty_icon))
                    .setImageResource(R.drawable.ic_tp_star);
            holdCard.addView(empty);
            return;
        }
        for (Asset a : holdings) {
            View row = getLayoutInflater().inflate(R.layout.item_holding, holdCard, false);
            TextView badge = row.findViewById(R.id.hold_badge);
            // A symbol longer than four characters shows its first three, so "ABCDE" becomes
            // "ABC". A symbol of four or fewer shows in full.
            badge.setText(coin.sym.length() > 4 ? coin.sym.substring(0, 3) : coin.sym);
            badge.setTextColor(getResources().getColor(coin.color));
            ((TextView) row.findViewById(R.id.hold_chain)).setText(a.chain.name);
            ((TextView) row.findViewById(R.id.hold_amount)).setText(a.amountText() + " " + a.symbol());
            ((TextView) row.findViewById(R.id.hold_value)).setText(Ui.symbol(currency) + Ui.fmt(a.fiat(currency)));
            TextView pct = row.findViewById(R.id.hold_pct);
            pct.setText(Ui.pct(a.change24h));
            pct.setTextColor(Ui.deltaColor(this, a.change24h));
            holdCard.addView(row);
        }
        Ui.cascade(holdCard, 60);
    }

    // ═════ 发送 ═════

    private void send() {
        // No chain means there is nothing to send from, so this check comes before the token
        // lookup.
        Chain chain = Market.chainOf(coin.sym);
        if (chain == null) {
            // 没接进本钱包的链 —— 没链就没钱包可发，诚实告知
            Tip.show(this, coin.sym + " 暂未接入本钱包，无法发起转账");
            return;
        }
        // 主链币不需要合约；代币要有登记过的合约地址
        Token token = Market.tokenOf(coin.sym);
        // A coin whose symbol equals its chain's native symbol needs no token entry. Any other
        // coin needs Market.tokenOf to find one.
        if (!chain.symbol.equalsIgnoreCase(coin.sym) && token == null) {
            Tip.show(this, "代币库里没有 " + coin.sym + " 的合约地址，先到「添加代币」登记");
            return;
        }
        Intent si = new Intent(this, SendActivity.class);
        si.putExtra("chainId", chain.id);
        // tokenAddress is added only when tokenOf found an entry. Without one, the send page opens
        // for the chain's native coin.
        if (token != null) si.putExtra("tokenAddress", token.address);
        Ui.push(this, si);
    }
}
