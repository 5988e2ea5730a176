/*
 * Builds the market list page. Each rebuild copies the seed coin list, filters and orders it for
 * the active tab, and inflates one row per coin into the card, recording each row in a
 * symbol-to-row map. A background thread fetches live prices and hands the new map to the UI
 * thread, which rebuilds again; until then every price and change falls back to the coin's seed
 * values. When live prices exist, sparkline series are fetched per coin on a three-thread pool and
 * written back into the matching row on the UI thread. Favourite toggles go through the wallet
 * store, and a search sheet filters the same seed list and opens the coin detail screen.
 */
package com.galtelin.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * 行情页：
 *   • 币种行列表（图标徽章 / 币名 / 价格 / 涨跌幅药丸 / 走势 / 自选收藏）；
 *   • 五个分类 tab：自选 / 现货 / 涨幅 / 跌幅 / 新币（均基于 {@link Market#SEED} 静态种子）；
 *   • 点行跳转「币种详情」页；点行尾星标可切换收藏（持久化到 {@link WalletStore}）；
 *   • 价格走后台线程刷新，取不到时整页仍显示基准价。
 */
public class MarketPage extends Page {

    /** 五个 tab 的稳定 id（顺序与 R.array.market_tabs 一致）。 */
    private static final String[] TAB_IDS = { "favorite", "spot", "gainers", "losers", "new" };
    /** 当前激活的 tab id；默认「现货」。 */
    private String tabId = "spot";

    /**
     * These are assigned in onCreateView; rebuild returns early while card is still null, so calls
     * made before the view exists do nothing.
     */
    private ScrollView scroll;
    private LinearLayout tabs, card, emptyBox;
    private TextView help;

    /** 实时行情结果：key=CoinGecko id；为空时渲染层退回基准价。 */
    private Map<String, PriceService.Price> prices = new HashMap<>();
    /**
     * loading stops a second price fetch while one is running; loaded turns true after the first
     * fetch ends, whether it succeeded or failed, and picks the help text.
     */
    private boolean loading, loaded;
    /**
     * Non-null only after a failed fetch; each new fetch clears it first.
     */
    private String priceErr;
    /** 上次行情刷新完成的时间戳（毫秒），用于过期判断与帮助文字；0=从未刷新。 */
    private long priceAt;
    /** 后台走势拉取线程池（单建一次以便复用）。 */
    private java.util.concurrent.ExecutorService pool;

    /** 价格刷新过期阈值（60s）；超过则 onShow 重拉行情。 */
    private static final long PRICE_TTL = 60 * 1000L;

    /** 迷你走势缓存：key=币种代码，value=近期收盘价序列。 */
    private final java.util.Map<String, double[]> sparks = new java.util.HashMap<>();
    /** 已尝试拉过走势的币（避免对同一币重复发起请求）。 */
    private final java.util.Set<String> sparkTried = new java.util.HashSet<>();
    /** sym → 行视图，供走势异步回填时局部刷新该行。 */
    private final java.util.Map<String, View> rowViews = new java.util.HashMap<>();

    /**
     * Favourites and currency are read from the store on every render, so changes appear on the
     * next rebuild.
     */
    private final WalletStore store;

    public MarketPage(Activity a) { super(a); store = new WalletStore(a); }

    /**
     * Order matters: views are looked up first, then listeners and tabs are bound, then the list
     * is rendered and the price fetch is started.
     */
    @Override protected View onCreateView() {
        View v = inf.inflate(R.layout.page_market, null);
        scroll = v.findViewById(R.id.market_scroll);
        tabs = v.findViewById(R.id.lt_track);
        card = v.findViewById(R.id.market_card);
        emptyBox = v.findViewById(R.id.market_empty);
        help = v.findViewById(R.id.market_help);

        v.findViewById(R.id.market_search).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { openSearch(); }
        });
        // 排序按钮暂不可用，置灰。
        v.findViewById(R.id.market_sort).setEnabled(false);

        // 空态按钮：跳到现货 tab。
        emptyBox.findViewById(R.id.market_empty_go).setOnClickListener(new View.OnClickListener() {
            // Index 1 is "spot" in TAB_IDS.
            @Override public void onClick(View x) { switchTab(1); }
        });

        String[] labels = act.getResources().getStringArray(R.array.market_tabs);
        // Passing tabIndex() makes the highlighted tab match tabId when the view is recreated.
        LineTabs.bind(tabs, labels, tabIndex(), new LineTabs.OnSelect() {
            @Override public void onSelect(int i) { switchTab(i); }
        });

        // Rendering before the fetch shows seed prices at once; prices is still empty, so rows get
        // seeded demo sparklines.
        rebuild(false);
        loadPrices();      // 后台拉实时行情（失败则用基准价），不阻塞 UI
        return v;
    }

    @Override public void onShow() {
        // Rebuilds without animation to pick up favourite or currency changes made elsewhere.
        rebuild(false);
        // 价格超过 TTL → 重拉行情。
        if (System.currentTimeMillis() - priceAt > PRICE_TTL) loadPrices();
    }

    /** tabId → 当前 tab 索引。 */
    private int tabIndex() {
        // Linear scan over the five ids; an unknown tabId maps to index 1 (spot).
        for (int i = 0; i < TAB_IDS.length; i++) if (TAB_IDS[i].equals(tabId)) return i;
        return 1;            // 默认现货
    }

    private void switchTab(int i) {
        // Out-of-range indexes are ignored, leaving the tab and list unchanged.
        if (i < 0 || i >= TAB_IDS.length) return;
        tabId = TAB_IDS[i];
        LineTabs.select(tabs, i);
        // Unlike onShow and the price callback, a tab switch plays the entry animation.
        rebuild(true);
        if (scroll != null) scroll.smoothScrollTo(0, 0);     // 切分类回到顶部
    }

    /** 当前 tab 应展示的币种列表（基于 SEED 静态数据加工）。 */
    private java.util.List<Market.Coin> visible() {
        // Works on a copy, so sorting and reversing never reorder Market.SEED itself.
        java.util.List<Market.Coin> out = new java.util.ArrayList<>(Market.SEED);
        if ("favorite".equals(tabId)) {
            java.util.List<String> fav = store.favorites();
            java.util.List<Market.Coin> keep = new java.util.ArrayList<>();
            // Iterates SEED, not the favourites, so a favourite symbol absent from SEED is never
            // shown; order comes from the sort below, not from favourite order.
            for (Market.Coin c : out) if (fav.contains(c.sym)) keep.add(c);
            sortBy(keep, true);                              // 自选按涨跌降序
            return keep;
        }
        if ("gainers".equals(tabId)) { sortBy(out, true); return out; }     // 涨幅榜：涨幅降序
        if ("losers".equals(tabId)) { sortBy(out, false); return out; }     // 跌幅榜：跌幅升序
        if ("new".equals(tabId)) {
            // SEED 越靠后视作越新；取倒序前 8 个作为「新币」。
            java.util.Collections.reverse(out);
            // For example, 12 seed coins give the last 8 in reverse order, while 5 coins give all
            // 5 reversed; the sublist is copied into a new list.
            if (out.size() > 8) return new java.util.ArrayList<>(out.subList(0, 8));
            return out;
        }
        // 现货默认：按市值（mcap）降序。
        java.util.Collections.sort(out, new java.util.Comparator<Market.Coin>() {
            // Arguments are swapped to sort descending, so a coin with mcap 900 comes before one
            // with 300.
            @Override public int compare(Market.Coin a, Market.Coin b) { return Double.compare(b.mcap, a.mcap); }
        });
        return out;
    }

    /** 按涨跌排序；desc=true 涨幅降序，false 跌幅升序（跌幅榜）。 */
    private void sortBy(java.util.List<Market.Coin> l, final boolean desc) {
        java.util.Collections.sort(l, new java.util.Comparator<Market.Coin>() {
            @Override public int compare(Market.Coin a, Market.Coin b) {
                // Uses the live 24h change when a price entry exists, otherwise the seed change,
                // so rankings can shift once prices arrive.
                double ca = changeOf(a), cb = changeOf(b);
                // With changes 3.2, -1.5 and 0.4, desc gives 3.2, 0.4, -1.5 and ascending gives
                // -1.5, 0.4, 3.2.
                return desc ? Double.compare(cb, ca) : Double.compare(ca, cb);
            }
        });
    }

    /** 清空并按当前 tab 重建行列表；切回前台（onShow）或切分类后调用。
     *  空表（自选 tab 无收藏）时切到空态块，否则渲染行。animate=true 时给新行加进场动画。
     *  整段渲染兜底：异常时记录并显示错误卡，防白屏。 */
    private void rebuild(boolean animate) {
        if (card == null) return;                             // 视图尚未创建
        try { rebuildRows(animate); }
        catch (Throwable t) {
            // Catches Throwable, so any failure while building rows is logged and leaves an error
            // card rather than a blank card.
            App.logError(act, "行情页重建失败", t);
            try {
                card.removeAllViews();
                card.addView(App.errorView(act, "行情列表加载失败（已记录，可复制反馈）", t));
            } catch (Throwable ignore) { /* 兜底也失败则宁可空着，下轮 onShow 再拉 */ }
        }
    }

    private void rebuildRows(boolean animate) {
        java.util.List<Market.Coin> list = visible();
        // Only the favourite tab switches to the empty-state block; an empty list on another tab
        // shows an empty card with tabs still visible.
        boolean empty = list.isEmpty() && "favorite".equals(tabId);
        Ui.show(tabs, !empty);
        Ui.show(card, !empty);
        Ui.show(emptyBox, empty);

        // rowViews is cleared together with the card, so later sparkline callbacks find only rows
        // that are currently shown.
        card.removeAllViews();
        rowViews.clear();
        if (empty) { bindHelp(); return; }                    // 空态块已是 XML 内容，不重复灌
        for (int i = 0; i < list.size(); i++) {
            final Market.Coin c = list.get(i);
            View row;
            try { row = buildRow(c); }
            catch (Throwable rt) {
                // 单币种行渲染失败不拖垮整页：记录后跳过该行，其余行照常显示。
                App.logError(act, "行情行渲染失败：" + c.sym, rt);
                // A skipped row is not put into rowViews, so its sparkline callback gets null and
                // applySpark returns.
                continue;
            }
            card.addView(row);
            rowViews.put(c.sym, row);
        }
        // 进场动画：仅 animate=true 时播放，onShow 刷新不重放。
        if (animate) Ui.cascade(card, 0);
        // Help text is refreshed on every non-empty rebuild; afterwards sparklines are requested
        // only for listed coins, and only while live prices exist.
        bindHelp();
        // 走势迷你图：仅在线模式异步拉取（演示模式保持种子图形）。
        if (!demoMode()) loadSparks(list);
    }

    /** 构造一行行情（图标徽章 / 币名 / 价格 / 涨跌药丸 / 走势自绘 / 自选星标）。 */
    private View buildRow(final Market.Coin c) {
        View row = inf.inflate(R.layout.item_market, card, false);
        TextView badge = row.findViewById(R.id.mk_badge);
        TextView sym = row.findViewById(R.id.mk_sym);
        TextView name = row.findViewById(R.id.mk_name);
        TextView price = row.findViewById(R.id.mk_price);
        TextView pill = row.findViewById(R.id.mk_pill);
        final ImageView star = row.findViewById(R.id.mk_star);

        // 图标徽章：币色缩写字；代码超过 4 位时取前 3 位。
        String abbr = c.sym.length() > 4 ? c.sym.substring(0, 3) : c.sym;
        // Symbols longer than four characters are cut to three: "BTC" stays as is, a five-letter
        // symbol shows its first three letters.
        badge.setText(abbr);
        badge.setTextColor(act.getResources().getColor(c.color));

        sym.setText(c.sym);
        name.setText(c.name);
        // priceOf returns USD; money converts it to the wallet currency and adds its symbol.
        price.setText(money(priceOf(c)));

        // 涨跌药丸。
        bindPill(pill, changeOf(c));

        // 自选星标。
        bindStar(star, store.isFavorite(c.sym));

        // 点行 → 跳币种详情页。
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openCoin(c.sym); }
        });
        // 点星 → 切换收藏；自选 tab 下切换后即时重建列表。
        star.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // toggleFavorite returns the new state, which drives both the star and the tip
                // text.
                boolean now = store.toggleFavorite(c.sym);
                bindStar(star, now);
                Tip.show(act, act.getString(now ? R.string.market_fav_added : R.string.market_fav_removed));
                // On other tabs only the star changes; on the favourite tab the list is rebuilt so
                // an unfavourited coin disappears, possibly leaving the empty state.
                if ("favorite".equals(tabId)) rebuild(true);
            }
        });
        Ui.press(row, 0.985f);
        // 走势迷你图：演示模式画种子图形，在线模式用已缓存的真实序列。
        applySpark(row, c);
        return row;
    }

    /** 绑定涨跌药丸：涨跌色块 + 前置箭头；平盘灰字无底。 */
    private void bindPill(TextView pill, double change) {
        // Only an exact zero is treated as flat; a change of 0.001 still gets a coloured pill.
        if (change == 0) {
            // 平盘：灰字，不带色块。
            pill.setText("0.00%");
            pill.setTextColor(act.getResources().getColor(R.color.text_3));
            // Clears the background and arrow so a flat pill shows only grey text.
            pill.setBackground(null);
            pill.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            return;
        }
        pill.setText(Ui.pct(change));
        pill.setTextColor(act.getResources().getColor(R.color.text_on_brand));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bg.setCornerRadius(Ui.dpInt(act, R.dimen.r_xs));
        bg.setColor(change > 0 ? Ui.upColor(act) : Ui.downColor(act));
        pill.setBackground(bg);
        // 前置小箭头（涨上跌下），与文字同色。
        Drawable arrow = act.getResources().getDrawable(
                change > 0 ? R.drawable.ic_tp_arrow_up : R.drawable.ic_tp_arrow_down).mutate();
        // The arrow is sized to 12 dp square, because compound drawables need bounds to be drawn.
        int sz = Ui.dp(act, 12);
        arrow.setBounds(0, 0, sz, sz);
        // The earlier mutate() gives this arrow its own state, so tinting it does not recolour
        // other uses of the same drawable resource.
        arrow.setTint(act.getResources().getColor(R.color.text_on_brand));
        pill.setCompoundDrawablesRelativeWithIntrinsicBounds(arrow, null, null, null);
        pill.setCompoundDrawablePadding(Ui.dp(act, 2));
    }

    /** 绑定星标：已收藏填充琥珀 / 未收藏描边低调。 */
    private void bindStar(ImageView star, boolean fav) {
        star.setImageResource(fav ? R.drawable.ic_tp_star_fill : R.drawable.ic_tp_star);
        Ui.tint(star, act.getResources().getColor(fav ? R.color.tp_amber : R.color.text_3));
    }

    /** 当前是否「演示模式」（拿不到真实行情）——迷你图降级为种子稳定图形。 */
    private boolean demoMode() { return prices.isEmpty(); }

    /** 给一行绘/换迷你走势：演示模式按币种种子稳定生成；在线模式有真实序列才画。
     *  颜色按该行涨跌取自 Ui.deltaColor。 */
    private void applySpark(View row, Market.Coin c) {
        // A null row comes from rowViews when the coin is not among the current rows.
        if (row == null) return;
        View sv = row.findViewById(R.id.mk_spark);
        if (!(sv instanceof SparkView)) return;
        SparkView spark = (SparkView) sv;
        int color = Ui.deltaColor(act, changeOf(c));
        // The demo series is keyed by symbol with 30 points, and the change is passed as a
        // fraction, for example 2.5% as 0.025.
        if (demoMode()) {
            // 演示模式：种子稳定图形（同键恒定），颜色按该行涨跌。
            spark.setSeries(SparkView.series(c.sym, 30, changeOf(c) / 100.0));
            spark.setColor(color);
            return;
        }
        double[] s = sparks.get(c.sym);
        // With live prices but no fetched series, the line is cleared rather than showing a demo
        // shape.
        if (s == null) {
            // 在线模式但该币走势未取到：清空序列，避免误导成种子线。
            spark.setSeries(null);
            return;
        }
        spark.setSeries(s);
        spark.setColor(color);
    }

    /** 后台拉取可见币种的近期走势（每币最多一次），回填后局部刷新该行。 */
    private void loadSparks(final java.util.List<Market.Coin> list) {
        // 固定 3 线程池：复用 pool，限制并发请求数。
        if (pool == null) pool = java.util.concurrent.Executors.newFixedThreadPool(3);
        // The pool is created lazily on first use and kept for the page's lifetime, so at most
        // three fetches run at once.
        for (final Market.Coin c : list) {
            // Each symbol is attempted once per page instance; it stays in sparkTried even if the
            // fetch fails, so it is not requested again.
            if (sparks.containsKey(c.sym) || sparkTried.contains(c.sym)) continue;
            sparkTried.add(c.sym);
            try {
                pool.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            final double[] s = fetchSpark(c.cgId);
                            // A null series leaves the row as applySpark last drew it, cleared in
                            // live mode.
                            if (s == null) return;
                            // The cache and views are touched only on the UI thread, where
                            // rebuilds also run.
                            act.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    try {
                                        // 页面已结束则不再回填。
                                        if (act.isFinishing()) return;
                                        // The series is cached before drawing, so rows rebuilt
                                        // later get it straight from applySpark.
                                        sparks.put(c.sym, s);
                                        // The row is looked up at callback time, so it finds the
                                        // current row even if the list was rebuilt while the fetch
                                        // ran.
                                        applySpark(rowViews.get(c.sym), c);
                                    } catch (Throwable ui) {
                                        App.logError(act, "走势绘制失败：" + c.sym, ui);
                                    }
                                }
                            });
                        } catch (Throwable t) { App.logError(act, "走势数据失败：" + c.sym, t); }
                    }
                });
            } catch (Throwable t) { App.logError(act, "走势任务提交失败：" + c.sym, t); return; }
        }
    }

    /** 拉某币最近的收盘价序列（走势迷你图用，最多 30 点）；失败返回 null。
     *  数据点不足（<2）视作不可画势，返回 null。 */
    private double[] fetchSpark(String id) {
        try {
            // Fewer than two candles cannot draw a line, so the result is null.
            java.util.List<PriceService.Candle> k = PriceService.kline(id, 60);
            if (k == null || k.size() < 2) return null;
            // For example, 45 candles give n = 30 and off = 15, taking indexes 15 to 44; 10
            // candles give n = 10 and off = 0.
            int n = Math.min(30, k.size());                       // 最多近 30 点
            double[] out = new double[n];
            int off = k.size() - n;
            for (int i = 0; i < n; i++) {
                double v = k.get(off + i).close;
                // 收盘价必须 finite 且 >0：坏点混入序列会让归一化出 NaN。
                if (Double.isNaN(v) || Double.isInfinite(v) || v <= 0) return null;
                // One bad close rejects the whole series instead of leaving a gap.
                out[i] = v;
            }
            return out;
        } catch (Throwable t) { return null; }
    }

    // ---------------- 真实行情（后台线程拉一次） ----------------

    /** 后台拉取真实行情；失败置错但不阻断，渲染层改读基准价。 */
    private void loadPrices() {
        // A fetch already in progress makes this a no-op, so onShow right after onCreateView does
        // not start a second thread.
        if (loading) return;
        loading = true;
        priceErr = null;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Prices are requested for all market ids, not only the visible ones, so
                    // switching tabs needs no new fetch.
                    final Map<String, PriceService.Price> fetched = PriceService.fetch(Market.ids());
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The whole map is replaced on the UI thread, where priceOf and
                            // changeOf read it.
                            prices = fetched;
                            loaded = true;
                            loading = false;
                            priceAt = System.currentTimeMillis();   // 记刷新时间
                            // With a non-empty map, demoMode turns false, and this rebuild starts
                            // loading real sparklines.
                            rebuild(false);
                        }
                    });
                } catch (Exception e) {
                    App.logError(act, "行情取价失败", e);
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            priceErr = "网络不可达";
                            loaded = true;
                            loading = false;
                            // Setting the time on failure too means onShow retries at most once
                            // per 60 s. The first onShow sees priceAt = 0, so the elapsed time far
                            // exceeds PRICE_TTL.
                            priceAt = System.currentTimeMillis();   // 失败也记刷新时间
                            rebuild(false);
                        }
                    });
                }
            }
        }).start();
    }

    /** 某币当前展示价：有真实行情用真实，否则回退基准价（美元口径）。 */
    private double priceOf(Market.Coin c) {
        PriceService.Price p = prices.get(c.cgId);
        // A missing entry or a non-positive usd falls back to the seed price; for example, usd = 0
        // shows c.usd.
        return (p != null && p.usd > 0) ? p.usd : c.usd;
    }

    /** 某币当前 24h 涨跌%：有真实行情用真实，否则回退基准涨跌（驱动涨跌色 + 涨幅/跌幅排序）。 */
    private double changeOf(Market.Coin c) {
        PriceService.Price p = prices.get(c.cgId);
        // Unlike the price, any existing entry is used, including a change of exactly zero.
        return (p != null) ? p.change24h : c.ch;
    }

    /** 钱包货币是否 CNY。 */
    private boolean cny() { return "cny".equalsIgnoreCase(store.getCurrency()); }
    /**
     * The CNY check ignores case; any other currency leaves the amount in USD.
     */
    private double toFiat(double usd) { return cny() ? usd * PriceService.CNY_RATE : usd; }
    private String money(double usd) { return Ui.symbol(store.getCurrency()) + Ui.price(toFiat(usd)); }

    /** 渲染帮助文字：明示「真实价 / 演示值」的数据来源与刷新周期。
     *  拿不到真实行情时（!loaded 或出错/无数据）文案明确标「演示值」。 */
    private void bindHelp() {
        if (help == null) return;
        StringBuilder s = new StringBuilder();
        // Three cases: no fetch finished yet, a fetch failed or returned nothing, or live prices
        // are present.
        if (!loaded) {
            s.append("真实价格源尚未返回 —— 当前显示的是本工程演示行情（演示值，不是实时价格）");
        } else if (priceErr != null || prices.isEmpty()) {
            s.append("真实价格源不可用（").append(priceErr == null ? "未返回数据" : priceErr)
                    .append("）—— 当前显示演示行情（演示值，不是实时价格）");
        } else {
            s.append("价格来自真实行情源（自建代理：Kraken 主 + CoinGecko 兜底）");
            // Elapsed milliseconds are truncated to seconds, so 12,500 ms shows 12; the max keeps
            // the value from going negative if the clock moves back.
            long ago = (priceAt == 0) ? 0
                    : Math.max(0, (System.currentTimeMillis() - priceAt) / 1000);
            s.append(" · 距上次刷新 ").append(ago).append(" 秒");
        }
        s.append(" · 刷新周期 60 秒 · 锁屏期间暂停刷新")
         .append("\n7 日涨跌 / 市值 / 成交额为演示值，迷你走势仅在取到真实 K 线时绘制。");
        help.setText(s.toString());
    }

    // ---------------- 搜索弹窗 ----------------

    /** 弹搜索 BottomSheet：上方搜索框 + 下方过滤结果列表（按名字/代码匹配 SEED）。
     *  输入即时过滤重绘。 */
    private void openSearch() {
        View v = inf.inflate(R.layout.sheet_market_search, null);
        final EditText in = v.findViewById(R.id.input_field);
        final LinearLayout results = v.findViewById(R.id.search_list);
        in.setHint(R.string.market_search_hint);

        // An empty query matches every coin, so the sheet opens with the full seed list.
        fillResults(results, "");                             // 初始列出全部
        in.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Every edit refills the list from scratch.
            @Override public void afterTextChanged(Editable e) { fillResults(results, e == null ? "" : e.toString()); }
        });

        Sheet.showView(act, v, true);
    }

    /** 按关键词过滤 SEED 重绘结果列表（代码前缀 / 名字包含匹配，大小写不敏感）。 */
    private void fillResults(LinearLayout results, String key) {
        if (results == null) return;
        // The query is trimmed and uppercased; the symbol is matched by prefix without case
        // conversion, the name by substring after uppercasing, so "bt" matches "BTC".
        final String q = key == null ? "" : key.trim().toUpperCase(java.util.Locale.US);
        java.util.List<Market.Coin> hit = new java.util.ArrayList<>();
        for (Market.Coin c : Market.SEED)
            if (q.length() == 0 || c.sym.startsWith(q) || c.name.toUpperCase(java.util.Locale.US).contains(q))
                hit.add(c);
        results.removeAllViews();
        // No matches shows a single empty-state view instead of rows.
        if (hit.isEmpty()) {
            View empty = inf.inflate(R.layout.comp_empty, results, false);
            ((TextView) empty.findViewById(R.id.empty_text)).setText(R.string.market_search_no_result);
            ((android.widget.ImageView) empty.findViewById(R.id.empty_icon)).setImageResource(R.drawable.ic_tp_search);
            results.addView(empty);
            return;
        }
        for (final Market.Coin c : hit) {
            View row = inf.inflate(R.layout.item_market_search, results, false);
            TextView badge = row.findViewById(R.id.ms_badge);
            badge.setText(c.sym.length() > 4 ? c.sym.substring(0, 3) : c.sym);
            badge.setTextColor(act.getResources().getColor(c.color));
            ((TextView) row.findViewById(R.id.ms_sym)).setText(c.sym);
            ((TextView) row.findViewById(R.id.ms_name)).setText(c.name);
            ((TextView) row.findViewById(R.id.ms_price)).setText(money(priceOf(c)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The sheet is dismissed before the detail screen opens, so it is not left
                    // open under it.
                    if (Sheet.last != null) Sheet.last.dismiss();   // 先收起弹窗再跳币种详情
                    openCoin(c.sym);
                }
            });
            Ui.press(row, 0.98f);
            results.addView(row);
        }
    }

    /** 跳「币种详情」独立页（传币种代码）。 */
    private void openCoin(String sym) {
        Intent i = new Intent(act, CoinActivity.class);
        // The detail screen receives the coin symbol under the "sym" extra.
        i.putExtra("sym", sym);
        Ui.push(act, i);
    }
}
