/*
 * Shows one asset with its USD price, 24h change, the wallet's holding, a candle chart, and send,
 * receive and explorer shortcuts; the asset is the chain's native coin when no token address
 * matches. onCreate resolves the chain and token from the intent, wires the buttons and interval
 * tabs, then starts load and loadKline. Each of these fetches on its own thread and posts back
 * with runOnUiThread, dropping the result if the activity is finishing. klineInterval is written
 * by tab clicks and read both when a chart request starts and when it returns, so results for an
 * old interval are thrown away.
 */
package com.galtelin.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

/** 单个币种的详情：大额现价 + 24h 涨跌 + 你持有多少 + 本币的 K 线 + 快捷入口。 */
public class TokenDetailActivity extends BaseActivity {
    /**
     * The same extra keys are passed on when launching SendActivity and ReceiveActivity.
     */
    public static final String EXTRA_CHAIN = "chainId";
    public static final String EXTRA_TOKEN = "tokenAddress";   // 空 = 原生币

    private Chain chain;
    private Token token; // 空 = 原生币（symbol 取自 chain）
    private ChartView chart;
    /**
     * The current candle period in minutes; the starting value of 60 matches the first entry of
     * intervals.
     */
    private int klineInterval = 60; // 分钟

    private TextView[] kTabs;

    @Override protected boolean brandChrome() { return true; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_token_detail);

        // A missing chain extra falls back to id 1.
        chain = Chains.byId(getIntent().getLongExtra(EXTRA_CHAIN, 1));
        String addr = getIntent().getStringExtra(EXTRA_TOKEN);
        // Looks up the token by chain id and a case-insensitive address match across built-in and
        // custom tokens. An address with no match leaves token null, so the page shows the native
        // coin.
        if (addr != null) {
            for (Token t : TokenRepo.all()) {
                if (t.chain.id == chain.id && t.address.equalsIgnoreCase(addr)) { token = t; break; }
            }
        }

        ((TextView) findViewById(R.id.tv_title)).setText(token == null ? chain.name : token.symbol);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { Ui.pop(TokenDetailActivity.this); }
        });

        // 合约与网络
        TextView tvContract = findViewById(R.id.tv_contract);
        TextView tvLabel = findViewById(R.id.tv_contract_label);
        if (token == null) {
            tvLabel.setText("原生币");
            tvContract.setText("无需合约，直接由链上账户持有");
        } else {
            tvLabel.setText("合约地址");
            tvContract.setText(token.address);
        }
        ((TextView) findViewById(R.id.tv_network))
                .setText("网络：" + chain.name + "（chainId " + chain.id + "）");

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent s = new Intent(TokenDetailActivity.this, SendActivity.class);
                s.putExtra(EXTRA_CHAIN, chain.id);
                // For the native coin no token extra is added, so SendActivity receives only the
                // chain.
                if (token != null) s.putExtra(EXTRA_TOKEN, token.address);
                Ui.push(TokenDetailActivity.this, s);
            }
        });
        findViewById(R.id.btn_receive).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(TokenDetailActivity.this, ReceiveActivity.class);
                i.putExtra(EXTRA_CHAIN, chain.id);
                Ui.push(TokenDetailActivity.this, i);
            }
        });
        findViewById(R.id.btn_explorer).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The native coin opens the wallet's own address page through Chains.addressUrl; a
                // token opens the explorer's page for its contract.
                String url = token == null
                        ? Chains.addressUrl(chain, WalletSession.get(TokenDetailActivity.this).getAddress())
                        : chain.explorer + "/token/" + token.address;
                // A failed launch, for example when no app handles the URL, is ignored.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
            }
        });

        chart = findViewById(R.id.chart);
        kTabs = new TextView[]{
                findViewById(R.id.k_1h), findViewById(R.id.k_1d),
                findViewById(R.id.k_1w), findViewById(R.id.k_1m)
        };
        // Values are in minutes and paired with kTabs by index: 60 = 1h, 1440 = 24×60, 10080 =
        // 7×1440.
        // 21600（15 天）是 Kraken OHLC 支持的最大档位，月线 tab 用它；43200 会被行情源拒绝。
        final int[] intervals = {60, 1440, 10080, 21600};
        // Each tab captures its own index and interval. A click stores the interval, colours that
        // tab blue and the rest grey, then reloads; for example, tapping the third tab sets
        // klineInterval to 10080.
        for (int k = 0; k < kTabs.length; k++) {
            final int idx = k;
            final int interval = intervals[k];
            kTabs[k].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    klineInterval = interval;
                    for (int j = 0; j < kTabs.length; j++) {
                        kTabs[j].setTextColor(j == idx ? 0xFF2980FE : 0xFF8A8F99);
                    }
                    loadKline();
                }
            });
        }

        // Both fetches start at once and finish independently.
        load();
        loadKline();
    }

    /** 拉本币 K 线。取数失败就显示真实原因，绝不画假线冒充行情。 */
    private void loadKline() {
        // The price id comes from the chain for the native coin and from the token otherwise;
        // tokens added through TokenProbe carry an empty id.
        final String cg = token == null ? chain.coingecko : token.coingecko;
        // Snapshot of the interval at request time, compared against the live field in the
        // callback.
        final int interval = klineInterval;
        final TextView hint = findViewById(R.id.tv_chart_hint);
        hint.setText("加载中…");
        new Thread(new Runnable() {
            @Override public void run() {
                List<PriceService.Candle> cs = null;
                String err = null;
                try { cs = PriceService.kline(cg, interval); }
                catch (Exception e) { err = e.getMessage() == null ? e.toString() : e.getMessage(); }
                final String fErr = err;
                final List<PriceService.Candle> fCs = cs;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        // 已切到别的周期：这份旧周期的结果不再画。
                        if (interval != klineInterval) return;
                        if (fErr != null) { hint.setText("K 线取数失败：" + fErr); return; }
                        // The chart receives the list even when it is empty or null; only the hint
                        // text differs.
                        chart.setCandles(fCs);
                        if (fCs == null || fCs.isEmpty()) {
                            hint.setText("该币种在行情源暂无 K 线（仅有报价）");
                        } else {
                            hint.setText("共 " + fCs.size() + " 根 · 涨绿跌红 · 按住可看单根开高低收");
                        }
                    }
                });
            }
        }).start();
    }

    private void load() {
        // Address and currency are read on the UI thread before the worker starts.
        final String addr = WalletSession.get(this).getAddressFor(chain);
        final String cur = WalletSession.get(this).store().getCurrency();
        ((TextView) findViewById(R.id.tv_holding)).setText("加载中…");
        new Thread(new Runnable() {
            @Override public void run() {
                Asset a;
                try { a = AssetService.loadOne(chain, token, addr); }
                catch (Exception e) {
                    // On failure, a zero-amount asset with ok false is built, so render shows the
                    // failure texts instead of numbers.
                    a = new Asset(chain, token, BigDecimal.ZERO, 0.0, 0.0, false);
                }
                final Asset fa = a;
                runOnUiThread(new Runnable() { @Override public void run() {
                    if (isFinishing()) return; render(fa, cur);
                }});
            }
        }).start();
    }

    private void render(Asset a, String cur) {
        TextView tvPrice = findViewById(R.id.tv_price);
        TextView tvChange = findViewById(R.id.tv_change);
        TextView tvHolding = findViewById(R.id.tv_holding);
        TextView tvFiat = findViewById(R.id.tv_fiat);

        // The price is always shown in USD, whatever currency is chosen; a price of 0 or below
        // counts as no quote. For example, change24h of -1.234 shows "-1.23%  24h", because the
        // minus sign comes from the format and "+" is added only for values of 0 or more.
        if (a.priceUsd > 0) {
            tvPrice.setText(Ui.symbol("usd") + Ui.fmt(BigDecimal.valueOf(a.priceUsd)));
            String sign = a.change24h >= 0 ? "+" : "";
            tvChange.setText(sign + String.format("%.2f", a.change24h) + "%  24h");
        } else {
            tvPrice.setText("—");
            tvChange.setText("暂无报价");
        }
        // Holding and fiat lines depend only on ok; the fiat value uses the user's currency.
        tvHolding.setText(a.ok ? a.amountText() + " " + a.symbol() : "取数失败");
        tvFiat.setText(a.ok ? "≈ " + Ui.symbol(cur) + Ui.fmt(a.fiat(cur)) : "请检查网络后重进本页");
    }
}
