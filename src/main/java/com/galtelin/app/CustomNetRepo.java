/*
 * Stores user-defined networks as one JSON array string in an app-private SharedPreferences file,
 * and turns the valid entries into Chain objects for Chains.setCustom. add and remove both read
 * the whole list through load, change it in memory and write it all back through save, so entries
 * are matched by chainId. The probing half sends single JSON-RPC 2.0 requests through evmCall and
 * ChainApi.post. latency times eth_blockNumber, and probe reads eth_chainId plus
 * web3_clientVersion when it can.
 */
package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义网络仓库：把用户自填的 RPC / chainId / 符号 / 浏览器写进 SharedPreferences，
 * 并应用到 {@link Chains}。
 *
 * <p><b>存储结构</b>：单条 SharedPreferences 里存一段 JSON 数组，整存整取。
 */
public final class CustomNetRepo {

    private static final String PREF = "galtelin_nets";
    private static final String KEY = "list";

    private CustomNetRepo() {}

    /** 一条自定义网络，可转成 {@link Chain}。 */
    public static final class Net {
        public String name = "";
        public String rpc = "";
        public String symbol = "";
        public String explorer = "";
        public long chainId = 0L;

        /**
         * Errors from put are swallowed, so the object holds whatever fields were added before a
         * failure.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("name", name);
                o.put("rpc", rpc);
                o.put("symbol", symbol);
                o.put("explorer", explorer);
                o.put("chainId", chainId);
            } catch (Exception ignored) {
            }
            return o;
        }

        /**
         * Missing keys fall back to empty strings and chainId 0; such entries fail valid(), so
         * applyToChains skips them even though load still returns them.
         */
        public static Net fromJson(JSONObject o) {
            Net n = new Net();
            n.name = o.optString("name", "");
            n.rpc = o.optString("rpc", "");
            n.symbol = o.optString("symbol", "");
            n.explorer = o.optString("explorer", "");
            n.chainId = o.optLong("chainId", 0L);
            return n;
        }

        /** 必填项齐全才当有效——名称 / 符号非空，RPC 以 http 开头，chainId 为正。 */
        public boolean valid() {
            return chainId > 0
                    && rpc.startsWith("http")
                    && !name.trim().isEmpty()
                    && !symbol.trim().isEmpty();
        }

        public Chain toChain() {
            // An empty or null explorer is replaced with a placeholder URL before the Chain is
            // built.
            return new Chain(chainId, name, symbol, rpc,
                    explorer == null || explorer.isEmpty() ? "https://example.com" : explorer,
                    "",
                    R.color.c_custom);
        }
    }

    // ───────────────────────── 读写
    public static List<Net> load(Context ctx) {
        List<Net> out = new ArrayList<>();
        try {
            SharedPreferences sp = prefs(ctx);
            // A missing key reads as an empty array, so a first run returns an empty list.
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                out.add(Net.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception ignored) {
            // 数据损坏时返回已解析的部分
        }
        return out;
    }

    public static void save(Context ctx, List<Net> list) {
        JSONArray arr = new JSONArray();
        for (Net n : list) arr.put(n.toJson());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after it sees the new list.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply();
    }

    /** 新增一条；同 chainId 已存在则覆盖。 */
    public static void add(Context ctx, Net n) {
        List<Net> list = load(ctx);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).chainId == n.chainId) {
                list.set(i, n);
                save(ctx, list);
                return;
            }
        }
        list.add(n);
        save(ctx, list);
    }

    public static void remove(Context ctx, long chainId) {
        List<Net> list = load(ctx);
        // Walking backwards keeps the indexes valid while removing, so every duplicate with that
        // id goes; the list is saved even when nothing matched.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).chainId == chainId) list.remove(i);
        }
        save(ctx, list);
    }

    /** 把本地保存的有效网络应用到 {@link Chains}。 */
    public static void applyToChains(Context ctx) {
        List<Chain> chains = new ArrayList<>();
        for (Net n : load(ctx)) {
            // Stored entries that fail valid() stay in storage but never reach Chains.
            if (n.valid()) chains.add(n.toChain());
        }
        Chains.setCustom(chains);
    }

    // ───────────────────────── 连通性探测
    /**
     * 实测延迟：发一条最轻的 {@code eth_blockNumber}。
     *
     * @return 往返耗时（毫秒）；任何失败都抛异常，页面据此标「不通」
     */
    public static long latency(String rpc) throws Exception {
        if (rpc == null || !rpc.startsWith("http")) {
            throw new IllegalArgumentException("RPC 必须是 http(s) 地址");
        }
        // The timing covers the whole call, including the HTTP round trip and the JSON parsing in
        // evmCall.
        long t0 = System.currentTimeMillis();
        String hex = evmCall(rpc, "eth_blockNumber", "[]");
        // 只要返回了非空结果就算连上
        if (hex == null || hex.isEmpty()) {
            throw new IllegalStateException("节点没有返回区块高度");
        }
        return System.currentTimeMillis() - t0;
    }

    /**
     * 探一次 RPC：读 {@code eth_chainId}。
     *
     * <p>{@code eth_chainId} 的返回是这个节点实际指向的链，比用户手填的数字靠谱。
     *
     * <p>顺带读 {@code web3_clientVersion}；读不到也不算失败，只是少一条提示。
     */
    public static Probe probe(String rpc) throws Exception {
        if (rpc == null || !rpc.startsWith("http")) {
            throw new IllegalArgumentException("RPC 必须是 http(s) 地址");
        }
        // latencyMs covers both the chainId call and the optional client-version call, so it is
        // longer than one request.
        long t0 = System.currentTimeMillis();
        String hex = evmCall(rpc, "eth_chainId", "[]");
        Probe r = new Probe();
        r.chainId = RpcClient.hexToBigInt(hex).longValue();
        try {
            r.clientVersion = evmCall(rpc, "web3_clientVersion", "[]");
        } catch (Exception ignored) {
        }
        r.latencyMs = System.currentTimeMillis() - t0;
        // The chainId is checked only after both calls have run, so an invalid id still costs the
        // second request.
        if (r.chainId <= 0) {
            throw new IllegalStateException("该 RPC 没有返回有效的 chainId");
        }
        return r;
    }

    /** 探测结果。延迟和 chainId 一次拿齐。 */
    public static final class Probe {
        public long chainId;
        public String clientVersion;
        public long latencyMs;
    }

    /**
     * params is inserted as raw JSON text and the request id is always 1; a reply with no result
     * field gives an empty string.
     */
    private static String evmCall(String rpc, String method, String params) throws Exception {
        String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method
                + "\",\"params\":" + params + "}";
        String resp = ChainApi.post(rpc, body);
        JSONObject o = new JSONObject(resp);
        // jsonrpc 层的错误也当失败抛出
        if (o.has("error")) {
            throw new IllegalStateException("RPC 返回错误：" + o.get("error"));
        }
        return o.optString("result", "");
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context is used, so the preferences object does not depend on the
        // caller's lifetime.
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
