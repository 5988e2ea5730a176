/*
 * Holds the token catalogue in two static lists: a built-in list filled once in the static block,
 * and a custom list kept in SharedPreferences as a JSON array. The read methods return new lists,
 * with built-in tokens first and custom ones after. loadCustom fills the custom list from storage,
 * and addCustom and removeCustom rewrite the whole saved array after each change.
 */
package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代币清单。内置的手写、可校验；另有用户添加的自定义代币（持久化在 SharedPreferences）。
 *
 * 本类只存"怎么定位"这些固定事实：链、符号、地址、小数位、价格 id。
 */
public final class TokenRepo {
    private TokenRepo() {}

    /**
     * Filled only by the static initializer below.
     */
    private static final List<Token> ALL = new ArrayList<>();
    /**
     * The in-memory copy of the saved array; loadCustom replaces its contents.
     */
    private static final List<Token> CUSTOM = new ArrayList<>();
    private static final String KEY = "custom";

    private static void add(Chain chain, String symbol, String name, String address, int decimals, String coingecko) {
        ALL.add(new Token(chain, symbol, name, address, decimals, coingecko));
    }

    static {
        // ── Ethereum ──
        add(Chains.ETH, "USDT", "Tether USD",     "0xdAC17F958D2ee523a2206206994597C13D831ec7", 6, "tether");
        add(Chains.ETH, "USDC", "USD Coin",       "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48", 6, "usd-coin");
        add(Chains.ETH, "DAI",  "Dai Stablecoin", "0x6B175474E89094C44Da98b954EedeAC495271d0F", 18, "dai");
        add(Chains.ETH, "WETH", "Wrapped Ether",  "0xC02aaA39b223FE8D0A0e5C4F27eAD9083C756Cc2",  18, "weth");
        // ── BSC ──
        add(Chains.BSC, "USDT", "Tether USD (BSC)", "0x55d398326f99059fF775485246999027B3197955", 18, "tether");
        add(Chains.BSC, "USDC", "USD Coin (BSC)",   "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d", 18, "usd-coin");
        add(Chains.BSC, "BTCB", "Bitcoin BEP20",    "0x7130d2A12B9BCbFAe4f2634d864A1Ee1Ce3Ead9c", 18, "bitcoin");
        // ── Polygon ──
        add(Chains.POLYGON, "USDT", "Tether USD (Polygon)", "0xc2132D05D31c914a87C6611C10748AEb04B58e8F", 6, "tether");
        add(Chains.POLYGON, "USDC", "USD Coin (Polygon)",   "0x3c499c542cEF5E3811e1192ce70d8cC03d5c3359", 6, "usd-coin");
        // ── Arbitrum ──
        add(Chains.ARBITRUM, "USDT", "Tether USD (Arbitrum)", "0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9", 6, "tether");
        add(Chains.ARBITRUM, "USDC", "USD Coin (Arbitrum)",   "0xaf88d065e77c8cC2239327C5EDb3A432268e5831", 6, "usd-coin");
        // ── Optimism ──
        add(Chains.OPTIMISM, "USDC", "USD Coin (OP)", "0x0b2C639c533813f4Aa9D7837CAf62653d097Ff85", 6, "usd-coin");
        // ── Base ──
        add(Chains.BASE, "USDC", "USD Coin (Base)", "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913", 6, "usd-coin");
        // ── Avalanche ──
        add(Chains.AVAX, "USDC", "USD Coin (Avalanche)", "0xB97EF9Ef8734C71904D8002F8b6Bc66Dd9c48a6E", 6, "usd-coin");
    }

    /**
     * A new list each call, so callers cannot change the stored lists.
     */
    public static List<Token> all() {
        List<Token> r = new ArrayList<>(ALL);
        r.addAll(CUSTOM);
        return r;
    }

    /** 某条链上的代币（不含原生币）。 */
    public static List<Token> forChain(Chain c) {
        List<Token> r = new ArrayList<>();
        // Tokens are matched on chain id, not on the Chain instance.
        for (Token t : ALL) if (t.chain.id == c.id) r.add(t);
        for (Token t : CUSTOM) if (t.chain.id == c.id) r.add(t);
        return r;
    }

    /** 用来询价的 CoinGecko id 全集（原生币 + 代币），去掉重复。 */
    public static List<String> priceIds() {
        // Order is native-coin ids by chain, then built-in tokens, then custom ones; duplicates
        // are caught with a linear contains check.
        List<String> ids = new ArrayList<>();
        for (Chain c : Chains.ALL) if (!ids.contains(c.coingecko)) ids.add(c.coingecko);
        for (Token t : ALL) if (!ids.contains(t.coingecko)) ids.add(t.coingecko);
        for (Token t : CUSTOM) if (t.coingecko != null && !ids.contains(t.coingecko)) ids.add(t.coingecko);
        return ids;
    }

    // ── 自定义代币：地址由用户给，这里只存"怎么定位" ──

    /** 启动时灌入持久化的自定义代币。 */
    public static void loadCustom(Context ctx) {
        // Cleared first so calling this again does not duplicate entries.
        CUSTOM.clear();
        // An absent key reads as an empty array.
        String s = prefs(ctx).getString(KEY, "[]");
        try {
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Missing fields fall back to chain 1, 18 decimals and empty strings.
                Chain c = Chains.byId(o.optLong("chain", 1));
                CUSTOM.add(new Token(c, o.optString("sym"), o.optString("name"),
                        o.optString("addr"), o.optInt("dec", 18), o.optString("cg", "")));
            }
        } catch (Exception ignored) { /* 损坏就当没有，不因此崩溃 */ }
    }

    /** 新增（同链同地址则覆盖，不重复堆）。 */
    public static void addCustom(Context ctx, Token t) {
        // A match replaces the entry in place, keeping its position.
        for (int i = 0; i < CUSTOM.size(); i++) {
            Token x = CUSTOM.get(i);
            if (x.chain.id == t.chain.id && x.address.equalsIgnoreCase(t.address)) {
                CUSTOM.set(i, t);
                save(ctx);
                return;
            }
        }
        CUSTOM.add(t);
        save(ctx);
    }

    public static void removeCustom(Context ctx, Chain c, String addr) {
        // Iterates backwards so a removal does not skip the next index. Every match is removed,
        // and the list is saved even when nothing matched.
        for (int i = CUSTOM.size() - 1; i >= 0; i--) {
            Token x = CUSTOM.get(i);
            if (x.chain.id == c.id && x.address.equalsIgnoreCase(addr)) CUSTOM.remove(i);
        }
        save(ctx);
    }

    private static void save(Context ctx) {
        // The short keys written here must match the ones loadCustom reads.
        JSONArray arr = new JSONArray();
        try {
            for (Token t : CUSTOM) {
                JSONObject o = new JSONObject();
                o.put("chain", t.chain.id);
                o.put("sym", t.symbol);
                o.put("name", t.name);
                o.put("addr", t.address);
                o.put("dec", t.decimals);
                o.put("cg", t.coingecko == null ? "" : t.coingecko);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        // apply writes in the background; the in-memory list is already updated.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        // Uses the application context, so the lookup does not depend on the caller's activity.
        return ctx.getApplicationContext().getSharedPreferences("galtelin_tokens", Context.MODE_PRIVATE);
    }
}
