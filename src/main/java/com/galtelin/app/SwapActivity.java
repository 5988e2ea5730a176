/*
 * Drives a token swap screen: it resolves a chain and DEX route, picks a default pair, loads
 * balances, gas price and USD prices on a background thread, then requests a quote on every amount
 * edit and renders rate, price impact, minimum output and slippage into an info card. Two
 * counters, loadSeq and quoteSeq, let only the newest background result write the shared fields
 * such as fromBal, priceFrom, quote and outAmount. Confirming shows a summary sheet, passes a
 * password gate, then execute approves the router if the ERC-20 allowance is short, waits for that
 * receipt, simulates the swap with eth_call, and signs and broadcasts it. The busy flag blocks
 * flip, token and chain changes while that thread runs, and the outcome is logged and handed to a
 * result screen.
 */
package com.galtelin.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * DEX 兑换页：选择兑入/兑出币种，经 {@link DexRouter} 报价，展示汇率、价格冲击、最少获得与滑点；
 * 可用余额 + 单价 → 法币换算；按远程配置显示路由关闭 / 风控锁定 / 代币防伪关闭等警示。
 *
 * 兑换时若 ERC-20 输入的 allowance 不足则先授权，再生成 swap 调用 data，
 * 经 WalletCrypto 签名 + RpcClient 广播。
 */
public class SwapActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate; a missing chain id falls back to the session's current
     * chain, and the symbol preselects the pay-side token.
     */
    public static final String EXTRA_CHAIN = "chainId";
    public static final String EXTRA_SYM   = "symbol"; // 可选：预选兑入币

    /**
     * Fixed gas limits passed to sendTx; GAS_SWAP is also the basis of the worst-case fee in
     * fillMax and gasFeeText.
     */
    private static final long GAS_APPROVE = 80_000L;
    private static final long GAS_SWAP    = 350_000L;
    /**
     * Added to the current Unix second in execute to form the swap deadline, e.g. a start at
     * second 1000000 gives 1001200.
     */
    private static final long DEADLINE_SEC = 1200; // 20 分钟

    // —— view ——
    private EditText edAmount;
    private TextView tvFrom, tvTo, tvOut, tvAvail, tvPayFiat, tvOutFiat;
    private Button btnGo;
    /**
     * Containers that are emptied and refilled on each render: alertHost by refreshAlerts,
     * infoCard and slipHost by buildInfo.
     */
    private LinearLayout alertHost, infoCard, slipHost, noteHost;

    // —— state ——
    private WalletProfile me;
    /**
     * Looked up on every call rather than cached; here it only supplies the display currency for
     * bindFiat.
     */
    private WalletStore store() { return WalletSession.get(this).store(); }
    private Chain chain;
    /**
     * Null when the chain has no DEX route; requestQuote and confirm then refuse to go further and
     * the alerts show the unsupported state.
     */
    private DexRouter.Route route;
    private Token fromToken;   // null = 原生币
    private Token toToken;     // null = 原生币
    private DexRouter.Quote quote;
    /**
     * Amount scaled by 10^fromDecimals and truncated, e.g. 1.5 with 6 decimals is 1500000; execute
     * captures it as both the swap input and the approval size.
     */
    private BigInteger amountInRaw; // 输入最小单位
    private BigDecimal outAmount;   // 预估输出（可读）
    private BigDecimal fromBal, nativeBal;
    /**
     * USD unit prices from loadData, 0 when unknown; bindFiat hides a fiat line whose price is not
     * positive.
     */
    private double priceFrom, priceTo;
    private BigInteger gasPrice;
    /**
     * impactPct stays -1 when no impact could be computed and is then shown as a dash; slippage is
     * a percentage from the slippage sheet and is clamped by the remote limit wherever it is used.
     */
    private double impactPct = -1, slippage = 0.5;
    /**
     * Bumped by each requestQuote call; a quote result is applied only if its captured value still
     * equals this field.
     */
    private int quoteSeq = 0;
    /** 余额/币价装载的序号：只有最新一次装载的结果写回。 */
    private int loadSeq = 0;
    /**
     * True from the start of execute until its UI callback; while set, flip and both pickers
     * return early and a late quote callback keeps the button disabled.
     */
    private boolean busy = false;

    /**
     * Order matters: the profile and chain must be resolved before bind and wire, and
     * renderChrome, refreshAlerts and loadData all read the chain, route and token fields set just
     * above. Without a profile the screen closes at once.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_swap);
        I18n.apply(this);
        RemoteConfig.load(this);
        me = WalletSession.get(this).getProfile();
        if (me == null) { finish(); return; }

        long wantChain = getIntent().getLongExtra(EXTRA_CHAIN, WalletSession.get(this).getChain().id);
        chain = Chains.byId(wantChain);
        route = DexRouter.of(chain);
        if (route == null) { // 传入链不支持 → 落到第一条支持链
            java.util.List<Chain> sup = DexRouter.supported();
            // If no chain is supported at all, chain keeps the requested value and route stays
            // null, which the alerts and quote logic treat as unsupported.
            if (!sup.isEmpty()) { chain = sup.get(0); route = DexRouter.of(chain); }
        }
        pickDefaultTokens(getIntent().getStringExtra(EXTRA_SYM));

        bind();
        wire();
        renderChrome();
        refreshAlerts();
        loadData();
    }

    // =====================================================================
    // 绑定 / 布线
    // =====================================================================

    private void bind() {
        ((TextView) findViewById(R.id.ph_title)).setText(R.string.sw_title);
        findViewById(R.id.ph_back).setOnClickListener(v -> Ui.pop(this));
        // A text action injected into the header's action slot; tapping it opens the slippage
        // sheet.
        TextView act = new TextView(this);
        act.setText(R.string.sw_settings);
        act.setTextColor(getResources().getColor(R.color.brand));
        act.setPadding(0, Ui.dpInt(this, R.dimen.sp2), 0, Ui.dpInt(this, R.dimen.sp2));
        act.setOnClickListener(v -> slipSheet());
        ((LinearLayout) findViewById(R.id.ph_action)).addView(act);

        edAmount = findViewById(R.id.sw_amount);
        tvFrom = findViewById(R.id.sw_from);
        tvTo = findViewById(R.id.sw_to);
        tvOut = findViewById(R.id.sw_out);
        tvAvail = findViewById(R.id.sw_avail);
        tvPayFiat = findViewById(R.id.sw_pay_fiat);
        tvOutFiat = findViewById(R.id.sw_out_fiat);
        btnGo = findViewById(R.id.sw_go);
        alertHost = findViewById(R.id.sw_alerts);
        infoCard = findViewById(R.id.sw_info);
        slipHost = findViewById(R.id.sw_slip_host);
        noteHost = findViewById(R.id.sw_note_host);
    }

    private void wire() {
        tvFrom.setOnClickListener(v -> pickToken(true));
        tvTo.setOnClickListener(v -> pickToken(false));
        findViewById(R.id.sw_flip).setOnClickListener(v -> {   // 双向切换：换 from/to，重新报价
            if (busy) return;   // 兑换进行中币对不可改，后台线程读的就是它
            // Swapping the fields also swaps which side is native, since a null token means the
            // chain's native coin.
            Token t = fromToken; fromToken = toToken; toToken = t;
            quote = null; outAmount = null;
            renderChrome();
            loadData();
        });
        findViewById(R.id.sw_max).setOnClickListener(v -> fillMax());
        edAmount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
            public void onTextChanged(CharSequence a, int b, int c, int d) {}
            // Every edit fires a new quote request; quoteSeq makes earlier in-flight quotes drop
            // their results.
            public void afterTextChanged(Editable s) { requestQuote(); }
        });
        btnGo.setOnClickListener(v -> confirm());
    }

    /** 默认兑出：优先 USDT → 第一个非 from 代币；from 默认原生币。 */
    private void pickDefaultTokens(String preSym) {
        // Both sides reset to native first, so a symbol with no match leaves the pay side native.
        java.util.List<Token> list = TokenRepo.forChain(chain);
        fromToken = null; toToken = null;
        if (preSym != null) {
            // Symbol match ignores case and the first hit wins.
            for (Token t : list) if (t.symbol.equalsIgnoreCase(preSym)) { fromToken = t; break; }
            // 预选的就是原生币 → from 留原生
            if (fromToken != null && fromToken.symbol.equalsIgnoreCase(chain.symbol)) fromToken = null;
        }
        // Skips the pay-side token so both sides are never the same registry entry; the hard-coded
        // preferred symbol is tried first, then any other token, and with no candidate the receive
        // side stays native.
        for (Token t : list) { if (t == fromToken) continue; if ("USDT".equalsIgnoreCase(t.symbol)) { toToken = t; break; } }
        if (toToken == null) for (Token t : list) { if (t != fromToken) { toToken = t; break; } }
    }

    /**
     * Only resets the output text when there is no estimate; an existing estimate is left as
     * requestQuote drew it.
     */
    private void renderChrome() {
        String fs = fromToken == null ? chain.symbol : fromToken.symbol;
        String ts = toToken == null ? chain.symbol : toToken.symbol;
        tvFrom.setText(fs + " ▾");
        tvTo.setText(ts + " ▾");
        if (outAmount == null) { tvOut.setText(R.string.sw_zero); tvOut.setTextColor(getResources().getColor(R.color.text_3)); }
    }

    /**
     * Rebuilt from scratch on each call. The intent levels passed to addAlert are 2, 1 and 0,
     * added in that rough order so route-off and risk-lock alerts come before the route info line.
     */
    private void refreshAlerts() {
        alertHost.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        boolean locked = RemoteConfig.riskLock();
        boolean routeOff = !RemoteConfig.engineOn("swap-route");
        boolean verified = RemoteConfig.riskProtOn("token");
        if (route == null || routeOff) addAlert(inf, 2, getString(R.string.sw_route_off));
        if (locked) addAlert(inf, 2, getString(R.string.sw_lock));
        if (route == null) addAlert(inf, 1, getString(R.string.sw_unsupported));
        // The token-protection alert appears only when protection is off and no risk lock is
        // active.
        if (!locked && !verified) addAlert(inf, 1, getString(R.string.sw_fake_off));
        if (route != null) addAlert(inf, 0, getString(R.string.sw_info, route.dex));
    }

    private void addAlert(LayoutInflater inf, int intent, String text) {
        View v = inf.inflate(R.layout.comp_alert, alertHost, false);
        Alerts.bind(v, intent, text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only rows after the first get a top margin, spacing alerts apart without a gap above the
        // first.
        if (alertHost.getChildCount() > 0) lp.topMargin = Ui.dpInt(this, R.dimen.sp2);
        alertHost.addView(v, lp);
    }

    /**
     * A null token means the native coin, so these fall back to the chain's own price id and 18
     * decimals.
     */
    private String fromCg() { return fromToken == null ? chain.coingecko : fromToken.coingecko; }
    private String toCg()   { return toToken   == null ? chain.coingecko : toToken.coingecko; }
    private int fromDecimals() { return fromToken == null ? 18 : fromToken.decimals; }
    private int toDecimals()   { return toToken   == null ? 18 : toToken.decimals; }

    // =====================================================================
    // 数据装载（后台线程）
    // =====================================================================

    private void loadData() {
        // Cleared so the previous pair's balance does not linger while this load runs.
        tvAvail.setText("");
        final int seq = ++loadSeq;
        new Thread(() -> {
            // Locals start as null or 0 and the catch swallows every error, so the UI callback
            // still receives whatever was fetched before a failure, with the rest left unset.
            BigDecimal nb = null, fb = null; double pf = 0, pt = 0; BigInteger gp = null;
            try {
                String myAddr = WalletSession.get(this).getAddressFor(chain);
                // Native balance hex is scaled by 18 decimals; the token balance is only fetched
                // when the pay side is an ERC-20.
                nb = RpcClient.hexToDecimal(RpcClient.getBalance(chain, myAddr), 18);
                fb = fromToken == null ? null : RpcClient.hexToDecimal(
                        RpcClient.erc20Balance(chain, fromToken.address, myAddr), fromToken.decimals);
                gp = RpcClient.hexToBigInt(RpcClient.getGasPrice(chain));

                java.util.List<String> ids = new java.util.ArrayList<>();
                // Empty price ids are skipped and an id equal to the pay side's is not added
                // twice, so a same-id pair makes one lookup.
                if (fromCg() != null && !fromCg().isEmpty()) ids.add(fromCg());
                if (toCg() != null && !toCg().isEmpty() && !toCg().equals(fromCg())) ids.add(toCg());
                if (!ids.isEmpty()) {
                    java.util.Map<String, PriceService.Price> m = PriceService.fetch(ids);
                    PriceService.Price a = m.get(fromCg()), b = m.get(toCg());
                    if (a != null) pf = a.usd;
                    if (b != null) pt = b.usd;
                    if (pf <= 0) pf = pt; // 缺一侧币价时互相兜底
                    if (pt <= 0) pt = pf;
                }
            } catch (Exception ignore) {}
            final BigDecimal Nb = nb, Fb = fb; final double Pf = pf, Pt = pt; final BigInteger Gp = gp;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // 快速切换后较早的一次装载晚到：丢弃，免得别的币的余额和币价盖掉当前的。
                if (seq != loadSeq) return;
                nativeBal = Nb;
                // For a native pay side the native balance is also the spendable balance.
                fromBal = fromToken == null ? Nb : Fb;
                priceFrom = Pf; priceTo = Pt; gasPrice = Gp;
                bindBalance();
                // Re-quotes after prices and balance land so the fiat lines use the fresh prices.
                requestQuote();
            });
        }).start();
    }

    private void bindBalance() {
        BigDecimal b = fromBal == null ? BigDecimal.ZERO : fromBal;
        // A balance not yet loaded or failed is shown as 0.
        tvAvail.setText(getString(R.string.sw_avail_fmt, coinText(b) + " " + symOf(fromToken)));
    }

    // =====================================================================
    // 报价 + 价格冲击（千分之一额度报价单价 vs 全额报价单价）
    // =====================================================================

    private void requestQuote() {
        // Without a route the button is disabled and nothing else is reset.
        if (route == null) { btnGo.setEnabled(false); return; }
        BigDecimal amt = amount();
        // Empty, unparsable, zero or negative input clears the quote and raw amount and hides both
        // fiat lines.
        if (amt == null || amt.signum() <= 0) {
            quote = null; outAmount = null; amountInRaw = null;
            tvOut.setText(R.string.sw_zero); tvOut.setTextColor(getResources().getColor(R.color.text_3));
            Ui.show(tvOutFiat, false); Ui.show(tvPayFiat, false);
            buildInfo();
            btnGo.setEnabled(false);
            return;
        }
        // toBigInteger truncates precision beyond the token's decimals: 0.1234567 with 6 decimals
        // gives 123456.
        final BigInteger raw = amt.multiply(BigDecimal.TEN.pow(fromDecimals())).toBigInteger();
        amountInRaw = raw;
        final int seq = ++quoteSeq;
        final String in = fromToken == null ? null : fromToken.address;
        final String out = toToken == null ? null : toToken.address;
        // Two ERC-20 sides with the same address are rejected before any network call; quoteSeq
        // was already bumped, so any quote still in flight is dropped too. A native side has no
        // address and never matches here.
        if (in != null && out != null && in.equalsIgnoreCase(out)) {
            toast(getString(R.string.sw_same));
            btnGo.setEnabled(false);
            return;
        }
        new Thread(() -> {
            DexRouter.Quote q = null; String err = null; double imp = -1;
            try {
                q = DexRouter.quote(chain, in, out, raw);
                // Impact compares output per input unit for one thousandth of the amount against
                // the full amount. Example: small 1000 in → 2000 out gives 2.0, full 1000000 in →
                // 1900000 out gives 1.9, so impact is (2.0/1.9 − 1)·100 ≈ 5.26%. Below 1000 raw
                // units small is zero, this is skipped and impact stays -1.
                BigInteger small = raw.divide(BigInteger.valueOf(1000));
                if (small.signum() > 0) {
                    DexRouter.Quote smallQuote = DexRouter.quote(chain, in, out, small);
                    double smallRate = smallQuote.amountOut().doubleValue() / small.doubleValue();
                    double fullRate = q.amountOut().doubleValue() / raw.doubleValue();
                    // A zero small-quote rate leaves impact at -1.
                    if (smallRate > 0) imp = (smallRate / fullRate - 1.0) * 100.0;
                }
            } catch (Exception e) { err = e.getMessage() == null ? e.toString() : e.getMessage(); }
            final DexRouter.Quote Q = q; final String E = err; final double IMP = imp;
            runOnUiThread(() -> {
                // Results for a superseded amount or a closing screen are discarded here.
                if (isFinishing() || seq != quoteSeq) return;
                if (E != null) {
                    quote = null; outAmount = null;
                    tvOut.setText("—");
                    tvOut.setTextColor(getResources().getColor(R.color.text_3));
                    Ui.show(tvOutFiat, true);
                    tvOutFiat.setText(getString(R.string.sw_quote_fail, E));
                    tvOutFiat.setTextColor(getResources().getColor(R.color.risk_high));
                    buildInfo();
                    btnGo.setEnabled(false);
                    return;
                }
                quote = Q; impactPct = IMP;
                // Raw output scaled to readable units and truncated at toDecimals places.
                outAmount = new BigDecimal(Q.amountOut()).divide(BigDecimal.TEN.pow(toDecimals()), toDecimals(), RoundingMode.DOWN);
                tvOut.setText(coinText(outAmount));
                tvOut.setTextColor(getResources().getColor(R.color.text));
                // amt is the amount captured when this request began, matching the quote.
                bindFiat(amt);
                buildInfo();
                // Enabling needs no swap in progress, a profile that can sign, no risk lock and
                // the route engine switched on.
                btnGo.setEnabled(!busy && me.canSign() && !RemoteConfig.riskLock() && RemoteConfig.engineOn("swap-route"));
            });
        }).start();
    }

    private void bindFiat(BigDecimal payAmt) {
        String sym = Ui.symbol(store().getCurrency());
        // Prices are in USD; a CNY display multiplies by the fixed rate from PriceService, and any
        // other currency uses rate 1.0 with its own symbol.
        double rate = "cny".equalsIgnoreCase(store().getCurrency()) ? PriceService.CNY_RATE : 1.0;
        if (priceFrom > 0) {
            Ui.show(tvPayFiat, true);
            // Fiat value is amount × unit price × rate in double, e.g. 2 coins at 3.5 USD in USD
            // gives 7.
            BigDecimal fiat = BigDecimal.valueOf(payAmt.doubleValue() * priceFrom * rate);
            tvPayFiat.setText(getString(R.string.sw_fiat_fmt, sym, Ui.fmt(fiat)));
        } else Ui.show(tvPayFiat, false);
        if (outAmount != null && priceTo > 0) {
            Ui.show(tvOutFiat, true);
            tvOutFiat.setTextColor(getResources().getColor(R.color.text_3));
            BigDecimal fiat = BigDecimal.valueOf(outAmount.doubleValue() * priceTo * rate);
            tvOutFiat.setText(getString(R.string.sw_fiat_fmt, sym, Ui.fmt(fiat)));
        } else Ui.show(tvOutFiat, false);
    }

    // =====================================================================
    // 报价信息卡 + 滑点
    // =====================================================================

    private void buildInfo() {
        // Rows are rebuilt from scratch each call.
        infoCard.removeAllViews();
        RemoteConfig.Limits lim = RemoteConfig.limits();
        // Slippage above the remote maximum is clamped for display, minimum output and execution;
        // capped drives the warning. Example: chosen 3 with a maximum of 1 gives effSlip 1.
        double effSlip = Math.min(slippage, lim.maxSlippage);
        boolean capped = slippage > lim.maxSlippage;

        // The chain row is always tappable and opens the chain picker.
        addKv(getString(R.string.sw_chain), chain.name + (route == null ? "" : " · " + route.dex), true,
                () -> pickChain());
        if (quote != null) {
            BigDecimal inRaw = new BigDecimal(amountInRaw);
            BigDecimal outRaw = new BigDecimal(quote.amountOut());
            // 最小单位之比换算为可读单位之比
            double rate = outRaw.doubleValue() / inRaw.doubleValue() * Math.pow(10, fromDecimals() - toDecimals());
            // Example: 1e18 raw in at 18 decimals for 2000e6 raw out at 6 decimals gives 2000e6 /
            // 1e18 × 10^12 = 2000.
            addKv(getString(R.string.sw_rate), getString(R.string.sw_rate_fmt, symOf(fromToken), fmtRate(rate), symOf(toToken)), false, null);
            addKv(getString(R.string.sw_impact), impactPct < 0 ? "—" : String.format(java.util.Locale.US, "%.2f%%", impactPct), false, null);
            // Quoted raw output reduced by the effective slippage, then scaled and truncated; e.g.
            // 1000000 raw at 0.5% with 6 decimals gives 0.995.
            BigDecimal minOut = outRaw.multiply(BigDecimal.valueOf(1.0 - effSlip / 100.0))
                    .divide(BigDecimal.TEN.pow(toDecimals()), toDecimals(), RoundingMode.DOWN);
            addKv(getString(R.string.sw_min_out), coinText(minOut) + " " + symOf(toToken), false, null);
        } else {
            addKv(getString(R.string.sw_rate), getString(R.string.sw_wait), false, null);
        }
        addKv(getString(R.string.sw_slip),
                trimNum(effSlip) + "%" + (capped ? " · " + getString(R.string.sw_slip_capped) : ""), false,
                () -> slipSheet());
        addKv(getString(R.string.sw_source), route == null ? "—" : route.dex, false, null);

        // 滑点超上限 → 警示
        slipHost.removeAllViews();
        // The warning shows the chosen value, the cap and the value actually applied.
        if (capped) {
            View a = LayoutInflater.from(this).inflate(R.layout.comp_alert, slipHost, false);
            Alerts.bind(a, Alerts.WARN, getString(R.string.sw_slip_warn, trimNum(slippage), trimNum(lim.maxSlippage), trimNum(effSlip)));
            slipHost.addView(a);
        }
    }

    /**
     * Precision shrinks as the rate grows: at least 1000 uses two grouped decimals, at least 1
     * uses four, below 1 uses eight ungrouped, all in US locale so the decimal mark is a dot.
     */
    private String fmtRate(double r) {
        if (r >= 1000) return String.format(java.util.Locale.US, "%,.2f", r);
        if (r >= 1) return String.format(java.util.Locale.US, "%,.4f", r);
        return String.format(java.util.Locale.US, "%.8f", r);
    }

    /**
     * A row becomes clickable when marked selectable or given an action; selectable with no action
     * only gets the row background and a no-op click.
     */
    private void addKv(String k, String v, boolean sel, Runnable onTap) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_kv, infoCard, false);
        ((TextView) row.findViewById(R.id.kv_k)).setText(k);
        ((TextView) row.findViewById(R.id.kv_v)).setText(v);
        if (sel || onTap != null) {
            row.setBackgroundResource(R.drawable.bg_row);
            row.setClickable(true);
            row.setOnClickListener(vv -> { if (onTap != null) onTap.run(); });
        }
        infoCard.addView(row);
    }

    // =====================================================================
    // 选链 / 选币 / 滑点 set
    // =====================================================================

    private void pickChain() {
        // 兑换进行中网络与路由不可改，后台线程读的就是它们。
        if (busy) return;
        // Inflated without a parent because Sheet.showView hosts it.
        View ch = LayoutInflater.from(this).inflate(R.layout.sheet_choice, null);
        ((TextView) ch.findViewById(R.id.choice_title)).setText(R.string.sw_pick_chain);
        LinearLayout list = ch.findViewById(R.id.choice_list);
        // Lists DexRouter's supported chains, each subtitled with that chain's DEX name.
        for (Chain c : DexRouter.supported()) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_row, list, false);
            ImageView icon = row.findViewById(R.id.row_icon);
            int p = Ui.dpInt(this, R.dimen.dot);
            icon.setLayoutParams(new LinearLayout.LayoutParams(p, p));
            icon.setImageResource(R.drawable.bg_dot);
            icon.setVisibility(View.VISIBLE);
            icon.setColorFilter(getResources().getColor(Chains.dotColor(c)));
            ((TextView) row.findViewById(R.id.row_title)).setText(c.name);
            TextView sub = row.findViewById(R.id.row_sub);
            sub.setText(DexRouter.of(c).dex);
            sub.setVisibility(View.VISIBLE);
            ImageView chev = row.findViewById(R.id.row_chev);
            // The check mark flags the current chain; INVISIBLE rather than GONE keeps row layout
            // aligned.
            chev.setVisibility(c.id == chain.id ? View.VISIBLE : View.INVISIBLE);
            chev.setImageResource(R.drawable.ic_tp_check);
            Ui.tint(chev, getResources().getColor(R.color.brand));
            row.setOnClickListener(vv -> {
                closeSheet();
                // Re-selecting the current chain only closes the sheet.
                if (c.id == chain.id) return;
                chain = c; route = DexRouter.of(chain);
                pickDefaultTokens(null);
                quote = null; outAmount = null;
                // Clearing the amount fires the text watcher, which resets the quote state before
                // the new chain's data loads.
                edAmount.setText("");
                renderChrome();
                refreshAlerts();   // route_off / unsupported 随链切换
                buildInfo();
                loadData();
            });
            list.addView(row);
        }
        ch.findViewById(R.id.choice_cancel).setOnClickListener(v -> closeSheet());
        Sheet.showView(this, ch, true);
    }

    private void pickToken(boolean fromSide) {
        // 兑换进行中币种不可改，后台线程读的就是它们。
        if (busy) return;
        View ch = LayoutInflater.from(this).inflate(R.layout.sheet_choice, null);
        ((TextView) ch.findViewById(R.id.choice_title)).setText(R.string.sw_pick_token);
        LinearLayout list = ch.findViewById(R.id.choice_list);
        // 原生币选项 + 注册表 token
        addTokenRow(list, null, chain.symbol, getString(R.string.sw_native), fromSide);
        // The native row added above is never hidden by the remote token switch.
        for (Token t : TokenRepo.forChain(chain)) {
            if (!RemoteConfig.tokenOn(t.symbol, Chains.key(chain))) continue;   // 远程下线代币到此隐藏
            addTokenRow(list, t, t.symbol, t.name, fromSide);
        }
        ch.findViewById(R.id.choice_cancel).setOnClickListener(v -> closeSheet());
        Sheet.showView(this, ch, true);
    }

    /**
     * cur is this side's token when the sheet opened; selection matches by address ignoring case,
     * and null matches only the native row.
     */
    private void addTokenRow(LinearLayout list, Token t, String title, String sub, boolean fromSide) {
        Token cur = fromSide ? fromToken : toToken;
        boolean on = (t == null) ? (cur == null) : (cur != null && cur.address.equalsIgnoreCase(t.address));
        View row = LayoutInflater.from(this).inflate(R.layout.item_row, list, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(title);
        TextView subv = row.findViewById(R.id.row_sub);
        subv.setText(sub); subv.setVisibility(View.VISIBLE);
        ImageView chev = row.findViewById(R.id.row_chev);
        chev.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        chev.setImageResource(R.drawable.ic_tp_check);
        Ui.tint(chev, getResources().getColor(R.color.brand));
        row.setOnClickListener(vv -> {
            closeSheet();
            // Example: pay token A, receive native; picking native for pay leaves both null, so
            // the receive side takes A and the pair flips. Picking the receive token's address for
            // pay instead makes the receive side native.
            if (fromSide) fromToken = t; else toToken = t;
            // 两侧都成了原生币 → 对侧换成本侧原来的币（相当于翻转）
            if (fromToken == null && toToken == null) { if (fromSide) toToken = cur; else fromToken = cur; }
            // 同币不可当兑出 → 对侧改回原生币
            if (fromToken != null && toToken != null && fromToken.address.equalsIgnoreCase(toToken.address)) {
                if (fromSide) toToken = null; else fromToken = null;
            }
            // Quote and estimate are cleared and loadData re-quotes once the new balances arrive.
            quote = null; outAmount = null;
            renderChrome();
            loadData();
        });
        list.addView(row);
    }

    private void slipSheet() {
        View ch = LayoutInflater.from(this).inflate(R.layout.sheet_choice, null);
        ((TextView) ch.findViewById(R.id.choice_title)).setText(R.string.sw_slip_title);
        LinearLayout list = ch.findViewById(R.id.choice_list);
        // Fixed preset percentages; no custom value can be entered.
        double[] opts = {0.1, 0.5, 1.0, 3.0};
        for (double o : opts) addSlipRow(list, o);
        // 滑点说明
        double cap = RemoteConfig.limits().maxSlippage;
        View help = LayoutInflater.from(this).inflate(R.layout.comp_alert, list, false);
        Alerts.bind(help, Alerts.MUTED, getString(R.string.sw_slip_help, trimNum(cap)));
        list.addView(help);
        ch.findViewById(R.id.choice_cancel).setOnClickListener(v -> closeSheet());
        Sheet.showView(this, ch, true);
    }

    private void addSlipRow(LinearLayout list, double o) {
        // A float tolerance compare marks the current preset.
        boolean on = Math.abs(o - slippage) < 1e-9;
        View row = LayoutInflater.from(this).inflate(R.layout.item_row, list, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(trimNum(o) + "%");
        ImageView chev = row.findViewById(R.id.row_chev);
        chev.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        chev.setImageResource(R.drawable.ic_tp_check);
        Ui.tint(chev, getResources().getColor(R.color.brand));
        row.setOnClickListener(vv -> {
            // Only the info card is rebuilt; the quote itself does not depend on slippage.
            slippage = o;
            closeSheet();
            buildInfo();
        });
        list.addView(row);
    }

    /**
     * Dismisses whichever sheet Sheet last showed, if any.
     */
    private void closeSheet() { if (Sheet.last != null) Sheet.last.dismiss(); }

    // =====================================================================
    // 兑换：授权（若需）→ swap
    // =====================================================================

    private void fillMax() {
        // Nothing happens until loadData has delivered a balance.
        BigDecimal b = fromBal;
        if (b == null) return;
        // For a native pay side the worst-case swap gas is reserved: gasPrice × GAS_SWAP in wei
        // over 10^18. Example: 5 gwei × 350000 = 0.00175, so a 1.0 balance fills 0.99825. Token
        // balances are filled in full; a negative result clamps to 0.
        if (fromToken == null && gasPrice != null) {
            BigDecimal gasCost = new BigDecimal(gasPrice.multiply(BigInteger.valueOf(GAS_SWAP)))
                    .divide(BigDecimal.TEN.pow(18), 18, RoundingMode.DOWN);
            b = b.subtract(gasCost);
        }
        if (b.signum() < 0) b = BigDecimal.ZERO;
        // Setting the text triggers a new quote through the watcher.
        edAmount.setText(coinText(b));
    }

    private void confirm() {
        // Route, quote and amount are checked again at tap time before any sheet is built.
        if (route == null) { toast(getString(R.string.sw_unsupported)); return; }
        if (quote == null || amountInRaw == null) { toast(getString(R.string.sw_wait)); return; }
        BigDecimal amt = amount();
        if (amt == null || amt.signum() <= 0) { toast(getString(R.string.sd_amt_zero)); return; }

        RemoteConfig.Limits lim = RemoteConfig.limits();
        double effSlip = Math.min(slippage, lim.maxSlippage);
        // The minimum sent on chain is computed once here in raw units, truncated by toBigInteger,
        // and passed unchanged to execute; e.g. 2000000 raw at 1% gives 1980000.
        BigInteger minOut = new BigDecimal(quote.amountOut()).multiply(BigDecimal.valueOf(1.0 - effSlip / 100.0)).toBigInteger();

        View cs = LayoutInflater.from(this).inflate(R.layout.sheet_send_confirm, null);
        ((TextView) cs.findViewById(R.id.sc_title)).setText(R.string.sw_confirm);
        LinearLayout kv = cs.findViewById(R.id.sc_kv);
        LinearLayout alerts = cs.findViewById(R.id.sc_alert_host);
        LinearLayout tip = cs.findViewById(R.id.sc_tip_host);
        View warnAlert = LayoutInflater.from(this).inflate(R.layout.comp_alert, alerts, false);
        Alerts.bind(warnAlert, Alerts.WARN, getString(R.string.sw_confirm_warn));
        alerts.addView(warnAlert);
        putKv(kv, getString(R.string.sw_confirm), symOf(fromToken) + " → " + symOf(toToken), false);
        putKv(kv, getString(R.string.sw_chain), chain.name + " · " + route.dex, false);
        putKv(kv, getString(R.string.sw_pay), coinText(amt) + " " + symOf(fromToken), false);
        putKv(kv, getString(R.string.sw_get), coinText(outAmountFromQuote()) + " " + symOf(toToken), false);
        putKv(kv, getString(R.string.sw_min_out),
                new BigDecimal(minOut).divide(BigDecimal.TEN.pow(toDecimals()), toDecimals(), RoundingMode.DOWN).stripTrailingZeros().toPlainString() + " " + symOf(toToken), false);
        putKv(kv, getString(R.string.sw_slip), trimNum(effSlip) + "%", false);
        // ERC-20 inputs get a row noting approval may be needed; native inputs never need it.
        if (fromToken != null) putKv(kv, getString(R.string.sd_confirm_to), getString(R.string.sw_need_approve, symOf(fromToken)), false);
        View shopTip = LayoutInflater.from(this).inflate(R.layout.comp_alert, tip, false);
        Alerts.bind(shopTip, Alerts.INFO, getString(R.string.sd_confirm_shop));
        tip.addView(shopTip);
        cs.findViewById(R.id.sc_cancel).setOnClickListener(v -> closeSheet());
        // Signing goes through the password gate before execute runs with the precomputed minimum.
        cs.findViewById(R.id.sc_sign).setOnClickListener(v -> { closeSheet(); askPassword(() -> execute(minOut)); });
        Sheet.showView(this, cs, true);
    }

    /**
     * mono switches the value to a monospace typeface; every call here passes false.
     */
    private void putKv(LinearLayout host, String k, String v, boolean mono) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_kv, host, false);
        ((TextView) row.findViewById(R.id.kv_k)).setText(k);
        TextView vv = row.findViewById(R.id.kv_v);
        vv.setText(v);
        if (mono) vv.setTypeface(Typeface.MONOSPACE);
        host.addView(row);
    }

    /**
     * Recomputes the readable estimate from the current quote; returns zero, never null, when
     * there is no quote.
     */
    private BigDecimal outAmountFromQuote() {
        if (quote == null) return BigDecimal.ZERO;
        return new BigDecimal(quote.amountOut()).divide(BigDecimal.TEN.pow(toDecimals()), toDecimals(), RoundingMode.DOWN);
    }

    /** 后台执行兑换（含按需授权），逐步更新按钮文案（重试安全：授权已足额则跳过）。*/
    private void execute(BigInteger minOut) {
        // Re-entry is refused while a swap is running.
        if (busy) return;
        // 无法签名（无私钥）→ 提示并中止
        if (!me.canSign()) { toast(getString(R.string.sd_no_key)); return; }
        BigInteger priv = WalletSession.get(this).getPrivateKeyFor(chain);
        if (priv == null) { toast(getString(R.string.sd_no_key)); return; }
        // busy is set on the UI thread before the worker starts, so pickers and flip are locked
        // from here on.
        busy = true;
        btnGo.setEnabled(false);
        btnGo.setText(R.string.sd_sending);
        final String from = WalletSession.get(this).getAddressFor(chain);
        // The path, direction and amount are captured on the UI thread. Edits made while the
        // transaction is in flight do not change what gets signed.
        // 币对、网络和路由在 busy 期间不能再选（翻转、选币、选链都被挡住），后台线程读到的仍是这一组。
        final String[] path = quote.path;
        final boolean nativeIn = fromToken == null;
        final boolean nativeOut = toToken == null;
        final BigInteger need = amountInRaw;
        // The deadline is fixed when the user signs, before any approval wait.
        final long deadline = System.currentTimeMillis() / 1000 + DEADLINE_SEC;
        new Thread(() -> {
            String errFail = null;
            String txHash = null;
            try {
                // === 授权（仅 ERC-20 输入且 allowance 不足时） ===
                if (!nativeIn) {
                    // Allowance is read fresh each run, so a retry after a confirmed approval goes
                    // straight to the swap.
                    BigInteger allow = RpcClient.hexToBigInt(
                            RpcClient.erc20Allowance(chain, fromToken.address, from, route.router));
                    if (allow.compareTo(need) < 0) {
                        uiStep(R.string.sw_approving);
                        // Approval is for exactly need, sent to the token contract with zero value
                        // and a freshly fetched gas price.
                        String appTx = sendTx(priv, chain, fromToken.address, BigInteger.ZERO,
                                GAS_APPROVE, RpcClient.hexToBigInt(RpcClient.getGasPrice(chain)),
                                WalletCrypto.fromHex(DexRouter.approveData(route, need)));
                        waitReceipt(chain, appTx);   // approve 打包确认后才能兑
                    }
                }
                // === 兑换 ===
                uiStep(R.string.sw_swapping);
                // Gas price is fetched again right before signing the swap rather than reusing the
                // one loaded for display.
                BigInteger gp = RpcClient.hexToBigInt(RpcClient.getGasPrice(chain));
                String calldata = DexRouter.swapData(route, path, nativeIn, nativeOut, need, minOut, from, deadline);
                // Native input carries the amount as transaction value; a token input sends zero
                // value and relies on the approval above.
                BigInteger value = nativeIn ? need : BigInteger.ZERO;
                // 预模拟：先 eth_call，避免发出一笔注定失败的交易
                try {
                    // A simulated revert aborts before anything is signed and becomes the shown
                    // error.
                    RpcClient.ethCallFrom(chain, from, route.router, calldata, value);
                } catch (Exception sim) {
                    throw new IllegalStateException("模拟未通过：" + shortErr(sim.getMessage()));
                }
                txHash = sendTx(priv, chain, route.router, value, GAS_SWAP, gp, WalletCrypto.fromHex(calldata));
            } catch (Exception e) {
                // Every failure, including approval timeout and simulation, ends up as one
                // shortened message.
                errFail = shortErr(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            final String TX = txHash; final String EF = errFail;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // busy is cleared and the button re-enabled on both outcomes.
                busy = false;
                btnGo.setText(R.string.sw_open);
                btnGo.setEnabled(true);
                if (EF != null) showError(EF); else showSuccess(TX);
            });
        }).start();
    }

    /**
     * Strips the RPC error prefix and caps the text at 220 characters plus an ellipsis; null gives
     * a fixed unknown-error text.
     */
    private String shortErr(String s) {
        if (s == null) return "未知错误";
        String x = s.replace("RPC error: ", "");
        return x.length() > 220 ? x.substring(0, 220) + "…" : x;
    }

    /**
     * Posts button label changes from the worker thread to the UI thread.
     */
    private void uiStep(int resText) { runOnUiThread(() -> { if (!isFinishing()) btnGo.setText(resText); }); }

    /** 签名 + 广播一笔合约/转账交易。 */
    private String sendTx(BigInteger priv, Chain ch, String to, BigInteger value, long gas, BigInteger gp, byte[] data) throws Exception {
        // Nonce is fetched per transaction from RPC; the signed bytes are hex-encoded with a 0x
        // prefix for broadcast.
        String fromAddr = WalletSession.get(this).getAddressFor(ch);
        BigInteger nonce = RpcClient.hexToBigInt(RpcClient.getNonce(ch, fromAddr));
        byte[] raw = WalletCrypto.signEthTx(priv, ch.id, nonce, gp, gas,
                WalletCrypto.fromHex(to), value, data);
        return RpcClient.sendRawTransaction(ch, "0x" + WalletCrypto.toHex(raw));
    }

    /** 轮询 receipt，必须 status=0x1 才放行。超时/失败抛错，
     *  本轮 swap 中止（允许重试，已确认的 approve 不会重复）。 */
    private void waitReceipt(Chain ch, String txHash) throws Exception {
        // Polls up to 30 times at 3-second intervals, about 90 seconds; a null status means not
        // yet mined and anything other than 0x1 fails.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(3000);
            String st = RpcClient.receiptStatus(ch, txHash);
            if (st == null) continue;                       // 未打包，继续等
            if (!"0x1".equals(st)) throw new IllegalStateException("授权交易失败（回执 status=0）：" + txHash);
            return;                                          // 已上链且成功
        }
        throw new IllegalStateException("授权交易 90 秒未确认，请到区块浏览器核对后再试：" + txHash);
    }

    // =====================================================================
    // 成功 / 失败 → ResultActivity
    // =====================================================================

    private void showSuccess(String txHash) {
        // 记录为 pending
        logTx("pending", txHash, null);
        // The result intent carries the hash, or an empty string plus a no-hash message when the
        // node returned none.
        Intent it = resultIntent(true);
        it.putExtra("title", getString(R.string.sw_done));
        it.putExtra("hash", txHash == null ? "" : txHash);
        if (txHash == null || txHash.isEmpty()) it.putExtra("msg", getString(R.string.sd_sent_nohash));
        Ui.push(this, it);
        // Only success closes the swap screen; after an error the user comes back to the same pair
        // and amount.
        finish();      // 成功后关闭兑换页
    }

    private void showError(String reason) {
        // Failures are logged without a hash, with the shortened reason.
        logTx("failed", null, reason);
        Intent it = resultIntent(false);
        it.putExtra("reason", reason);
        Ui.push(this, it);
    }

    /** 写入 TxStore（兑入币种/数量、路由合约、预计输出、哈希、状态）。永不阻断。 */
    private void logTx(String status, String hash, String failReason) {
        // Built field by field from current screen state, so it reflects the pair and amount shown
        // at the time of logging.
        try {
            TxStore.Tx t = new TxStore.Tx();
            t.type     = "swap";
            t.chainId  = chain.id;
            t.chainKey = Chains.key(chain);
            t.sym      = symOf(fromToken);                 // 兑入币种
            t.amount   = edAmount == null ? "" : edAmount.getText().toString().trim();
            t.hash     = hash == null ? "" : hash;
            t.peer     = route == null ? "" : route.router; // 换币路由合约
            BigDecimal out = outAmountFromQuote();
            // outAmountFromQuote never returns null, so the label falls back to an output of 0
            // when there is no quote.
            t.peerLabel = out == null ? "" : ("→ " + coinText(out) + " " + symOf(toToken));
            t.fee      = gasFeeText() == null ? "" : gasFeeText();
            t.reason   = failReason == null ? "" : failReason;
            t.status   = status;
            TxStore.add(this, t);
        } catch (Throwable ignore) {
            // 记录失败绝不影响兑换主流程
        }
    }

    /** ResultActivity 意图模板：ok / chain / amount（兑入→兑出）/ fee（最坏 gas 原生币）。 */
    private Intent resultIntent(boolean ok) {
        // Fee comes from gasFeeText and may be null when no gas price was loaded.
        Intent it = new Intent(this, ResultActivity.class);
        it.putExtra("ok", ok);
        it.putExtra("chainId", chain.id);
        it.putExtra("amount", swapAmountText());
        it.putExtra("fee", gasFeeText());
        return it;
    }

    /** 兑换金额展示：「数量 兑入币 → 预计 兑出币」（缺一侧即省略该段）。 */
    private String swapAmountText() {
        // Uses the amount text as typed; the output part is always appended because
        // outAmountFromQuote returns zero rather than null.
        String in = edAmount == null ? "" : edAmount.getText().toString().trim();
        StringBuilder sb = new StringBuilder();
        if (!in.isEmpty()) sb.append(in).append(' ').append(symOf(fromToken));
        BigDecimal out = outAmountFromQuote();
        if (out != null) {
            if (sb.length() > 0) sb.append(" → ");
            sb.append(coinText(out)).append(' ').append(symOf(toToken));
        }
        return sb.toString();
    }

    /** 最坏 gas 费（原生币）：GAS_SWAP × gasPrice。 */
    private String gasFeeText() {
        // Estimate uses the gas price from loadData, not the one used at signing; e.g. 20 gwei ×
        // 350000 = 0.007, truncated to 8 decimals.
        if (gasPrice == null) return null;
        try {
            BigDecimal fee = new BigDecimal(gasPrice.multiply(BigInteger.valueOf(GAS_SWAP)))
                    .divide(BigDecimal.TEN.pow(18), 8, RoundingMode.DOWN);
            return coinText(fee) + " " + chain.symbol + getString(R.string.sw_est_suffix);
        } catch (Exception e) { return null; }
    }

    // =====================================================================
    // 签名前输密码门
    // =====================================================================

    private void askPassword(Runnable ok) {
        // Without a stored password the action runs immediately.
        if (!WalletSession.get(this).hasPassword()) { ok.run(); return; }
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_prompt, null);
        ((TextView) v.findViewById(R.id.sp_title)).setText(R.string.sd_pw_title);
        TextView hint = v.findViewById(R.id.sp_hint);
        hint.setText(R.string.sd_pw_hint); Ui.show(hint, true);
        EditText in = v.findViewById(R.id.input_field);
        // Numeric keypad with masked input.
        in.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        in.setHint(R.string.sec_pw_hint);
        TextView act = v.findViewById(R.id.sp_action);
        act.setText(R.string.sd_pw_action);
        v.findViewById(R.id.sp_cancel).setOnClickListener(x -> closeSheet());
        act.setOnClickListener(x -> {
            String pw = in.getText().toString();
            if (pw.isEmpty()) { toast(getString(R.string.sec_pw_hint)); return; }
            // The button is disabled while verifying so a second tap cannot start another check.
            act.setEnabled(false); act.setText(R.string.sd_verifying);
            new Thread(() -> {
                boolean good;
                // Verification runs off the UI thread and counts as passed unless it throws.
                try { WalletSession.get(this).manager().verify(pw.toCharArray()); good = true; }
                catch (Exception e) { good = false; }
                final boolean OK = good;
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    act.setEnabled(true); act.setText(R.string.sd_pw_action);
                    // On a wrong password the sheet stays open for another try.
                    if (OK) { closeSheet(); ok.run(); } else toast(getString(R.string.sd_pw_wrong));
                });
            }).start();
        });
        Sheet.showView(this, v, true);
    }

    // =====================================================================
    // 工具
    // =====================================================================

    private String symOf(Token t) { return t == null ? chain.symbol : t.symbol; }

    /**
     * Returns null for empty or unparsable text such as "1,5"; callers treat null as no amount.
     */
    private BigDecimal amount() {
        String s = edAmount.getText().toString().trim();
        if (s.isEmpty()) return null;
        try { return new BigDecimal(s); } catch (Exception e) { return null; }
    }

    /**
     * Prints without trailing zeros, e.g. 0.50 gives "0.5" and 1.0 gives "1".
     */
    private static String trimNum(double d) { return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(); }

    /**
     * Truncates to 8 decimals then drops trailing zeros; whole numbers like 100 strip to 1E+2 with
     * a negative scale, so scale is reset to 0 before printing "100".
     */
    private static String coinText(BigDecimal v) {
        if (v == null) return "0";
        BigDecimal s = v.setScale(8, RoundingMode.DOWN).stripTrailingZeros();
        if (s.scale() < 0) s = s.setScale(0);
        return s.toPlainString();
    }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
