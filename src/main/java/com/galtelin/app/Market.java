/*
 * Holds a fixed table of twenty coins with starting market figures, filled once in class
 * initialisation. It also holds lookups that map a symbol to its coin, its chain, a token from
 * TokenRepo, and a short description. Symbol matching ignores case, and the table order fixes the
 * order returned by of and ids.
 */
package com.galtelin.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 内置行情种子与币种简介。 */
public final class Market {

    /** 内置的 20 个币种初始行情 */
    public static final List<Coin> SEED = new ArrayList<>();

    /**
     * An immutable record set once by its package-private constructor; color holds a colour
     * resource id, not a colour value.
     */
    public static final class Coin {
        public final String sym, name, cgId;
        public final int color;
        public final double usd, ch, ch7, mcap, vol, lo, hi;
        Coin(String s, String n, String cg, int c, double u, double chg, double chg7,
             double m, double v, double l, double h) {
            sym = s; name = n; cgId = cg; color = c; usd = u; ch = chg; ch7 = chg7;
            mcap = m; vol = v; lo = l; hi = h;
        }
    }

    static {
        // The order of these calls is the order of SEED, and so the order of ids().
        add("BTC", "Bitcoin", "bitcoin", R.color.c_btc, 96412.35, 1.42, 4.18, 1.912e12, 42.1e9, 95210, 97240);
        add("ETH", "Ethereum", "ethereum", R.color.c_eth, 3281.40, 2.71, 6.05, 394.8e9, 20.3e9, 3162, 3315);
        add("USDT", "Tether USD", "tether", R.color.c_usdt, 1.0002, 0.02, -0.01, 118.3e9, 64.2e9, 0.9991, 1.0012);
        add("BNB", "BNB", "binancecoin", R.color.c_bnb, 646.20, 1.94, 3.27, 94.2e9, 1.86e9, 628.4, 652.1);
        add("SOL", "Solana", "solana", R.color.c_sol, 178.35, 4.28, 11.63, 86.1e9, 4.02e9, 168.2, 181.9);
        add("XRP", "XRP", "ripple", R.color.c_fallback, 2.354, -0.86, 2.14, 134.0e9, 3.11e9, 2.300, 2.410);
        add("USDC", "USD Coin", "usd-coin", R.color.c_usdc, 1.0000, 0.00, 0.00, 43.2e9, 8.14e9, 0.9996, 1.0004);
        add("DOGE", "Dogecoin", "dogecoin", R.color.c_fallback, 0.3218, -2.14, -5.62, 47.2e9, 2.08e9, 0.318, 0.3345);
        add("ADA", "Cardano", "cardano", R.color.c_fallback, 0.7214, 1.06, -1.42, 25.5e9, 0.612e9, 0.7102, 0.7340);
        add("TRX", "TRON", "tron", R.color.c_trx, 0.2453, 0.86, 1.92, 21.2e9, 0.544e9, 0.2410, 0.2472);
        add("AVAX", "Avalanche", "avalanche-2", R.color.c_avax, 34.51, 3.36, 8.41, 14.1e9, 0.486e9, 33.10, 35.02);
        add("LINK", "Chainlink", "chainlink", R.color.c_link, 21.42, 5.83, 12.07, 13.4e9, 0.721e9, 20.10, 21.80);
        add("UNI", "Uniswap", "uniswap", R.color.c_uni, 12.86, -3.12, -2.88, 7.72e9, 0.314e9, 12.62, 13.40);
        add("AAVE", "Aave", "aave", R.color.c_aave, 262.70, 6.12, 14.32, 3.94e9, 0.206e9, 243.5, 265.1);
        add("POL", "Polygon", "matic-network", R.color.c_pol, 0.4231, -1.77, -4.91, 4.31e9, 0.192e9, 0.4180, 0.4362);
        add("ARB", "Arbitrum", "arbitrum", R.color.c_arb, 0.6874, -4.05, -8.14, 2.88e9, 141e6, 0.6810, 0.7213);
        add("CAKE", "PancakeSwap", "pancakeswap-token", R.color.c_cake, 2.860, -6.41, -9.72, 842e6, 63.1e6, 2.810, 3.080);
        add("APE", "ApeCoin", "apecoin", R.color.c_ape, 0.9512, -7.83, -12.41, 586e6, 40.2e6, 0.9420, 1.0410);
        add("OKT", "OKT Chain", "oec-token", R.color.c_okc, 5.420, -0.92, -1.31, 194e6, 8.12e6, 5.360, 5.510);
        add("DAI", "Dai", "dai", R.color.c_dai, 1.0001, 0.01, 0.00, 5.34e9, 102e6, 0.9992, 1.0010);
    }

    private static void add(String s, String n, String cg, int c,
                            double u, double chg, double chg7, double m, double v, double l, double h) {
        SEED.add(new Coin(s, n, cg, c, u, chg, chg7, m, v, l, h));
    }

    /**
     * Linear scan that ignores case, returning the first match. A null symbol never matches, since
     * equalsIgnoreCase(null) is false, so the result is null.
     */
    public static Coin of(String sym) {
        for (Coin c : SEED) if (c.sym.equalsIgnoreCase(sym)) return c;
        return null;
    }

    /** 资产 symbol 对应的链；未知返回 null。 */
    public static Chain chainOf(String sym) {
        if (sym == null) return null;
        // Locale.US keeps upper-casing independent of the device locale; Turkish rules, for
        // example, would turn "i" into a dotted capital.
        String s = sym.toUpperCase(Locale.US);
        if ("BTC".equals(s)) return Chains.BTC;
        if ("ETH".equals(s)) return Chains.ETH;
        // Both BNB and, further down, CAKE map to the BSC chain.
        if ("BNB".equals(s)) return Chains.BSC;
        if ("TRX".equals(s)) return Chains.TRON;
        if ("SOL".equals(s)) return Chains.SOL;
        if ("POL".equals(s)) return Chains.POLYGON;
        if ("ARB".equals(s)) return Chains.ARBITRUM;
        if ("AVAX".equals(s)) return Chains.AVAX;
        if ("CAKE".equals(s)) return Chains.BSC;
        // These seven symbols all resolve to ETH. XRP, DOGE, ADA and OKT are in SEED but reach the
        // null at the end.
        if ("USDT".equals(s) || "USDC".equals(s) || "DAI".equals(s)
                || "LINK".equals(s) || "UNI".equals(s) || "AAVE".equals(s)
                || "APE".equals(s)) return Chains.ETH;
        return null;
    }

    /** 资产 symbol → 对应链上的同名代币，找不到返回 null。 */
    public static Token tokenOf(String sym) {
        Chain c = chainOf(sym);
        if (c == null) return null;
        for (Token t : TokenRepo.all()) {
            // Both the chain id and the symbol must match, so "usdt" gives the USDT token on the
            // ETH chain, not one on another chain. The first match in TokenRepo order wins.
            if (t.chain.id == c.id && t.symbol.equalsIgnoreCase(sym)) return t;
        }
        return null;
    }

    public static List<String> ids() {
        List<String> r = new ArrayList<>();
        // Returns a new list of twenty cgId values in SEED order, so callers may change it freely.
        for (Coin c : SEED) r.add(c.cgId);
        return r;
    }

    /**
     * Keys are upper-case symbols, and only six coins have an entry here.
     */
    private static final Map<String, String> ABOUT = new HashMap<>();
    static {
        ABOUT.put("BTC", "比特币是首个去中心化数字货币，由中本聪于 2009 年发布。采用工作量证明共识，总量恒定 2100 万枚。");
        ABOUT.put("ETH", "以太坊是支持智能合约的开源区块链平台，原生代币 ETH 用于支付 Gas 与质押。合并后转为权益证明共识。");
        ABOUT.put("BNB", "BNB 是 BNB Chain 的原生代币，用于支付网络手续费、参与生态项目与链上治理。");
        ABOUT.put("SOL", "Solana 采用历史证明（PoH）与权益证明结合的共识，主打高吞吐与低手续费，适合高频链上交互。");
        ABOUT.put("USDT", "Tether USD 是与美元 1:1 锚定的稳定币，发行于多条公链，是链上交易最常用的计价与结算资产。");
        ABOUT.put("TRX", "TRON 是主打高吞吐的公链，TRX 为其原生代币，链上稳定币转账体量长期居前。");
    }

    public static String about(Coin c) {
        // A null coin gives an empty string. A coin with no entry in ABOUT gets text built from
        // its name plus a fixed suffix.
        if (c == null) return "";
        String s = ABOUT.get(c.sym);
        return s != null ? s : c.name + " 的链上行情数据。";
    }

    /**
     * The private constructor means Market is never instantiated; all members are static.
     */
    private Market() {}
}
