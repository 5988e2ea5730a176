package com.galtelin.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** 非 EVM 链（BTC / SOL / TRON）的 HTTP 查询，以及通用 GET / POST。 */
public final class ChainApi {

    private ChainApi() {}

    /** GET，返回响应正文。 */
    public static String get(String url) throws Exception {
        return send(url, "GET", null);
    }

    /** POST：正文以 { 或 [ 开头按 JSON 发，否则按纯文本发（如 BTC 原始交易十六进制）。 */
    public static String post(String url, String body) throws Exception {
        return send(url, "POST", body == null ? "" : body);
    }

    /**
     * 非 2xx：JSON 错误正文照常返回（与 RpcClient 一致，交给调用方判 error），
     * 其它错误正文（如 Esplora 的纯文本拒绝原因）抛异常，免得被当成结果。
     */
    private static String send(String url, String method, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                String t = body.trim();
                boolean json = t.startsWith("{") || t.startsWith("[");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", json ? "application/json" : "text/plain");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String text = read(ok ? c.getInputStream() : c.getErrorStream());
            if (ok) return text;
            String t = text.trim();
            if (t.startsWith("{") || t.startsWith("[")) return text;
            throw new IOException("HTTP " + code + (t.isEmpty() ? "" : "：" + t));
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        }
    }

    /** 原生币余额（整币单位）：BTC / SOL / TRON。 */
    public static BigDecimal nativeBalance(Chain c, String address) throws Exception {
        if (c.id == Chains.BTC.id) return btcBalance(address);
        if (c.id == Chains.SOL.id) return solBalance(address);
        if (c.id == Chains.TRON.id) return tronBalance(address);
        throw new IllegalArgumentException("不支持的链：" + c.name);
    }

    /** Esplora：已确认 + 内存池的 funded - spent（聪）→ BTC。 */
    private static BigDecimal btcBalance(String address) throws Exception {
        JSONObject o = new JSONObject(get(Chains.BTC.rpc + "/address/" + address));
        long sat = 0;
        for (String k : new String[]{"chain_stats", "mempool_stats"}) {
            JSONObject s = o.optJSONObject(k);
            if (s != null) sat += s.optLong("funded_txo_sum", 0) - s.optLong("spent_txo_sum", 0);
        }
        return new BigDecimal(BigInteger.valueOf(sat), 8);
    }

    /** TRX 余额；未激活账户（空对象）为 0。 */
    public static BigDecimal tronBalance(String address) throws Exception {
        JSONObject o = new JSONObject(post(Chains.TRON.rpc + "/wallet/getaccount", account(address)));
        return new BigDecimal(BigInteger.valueOf(o.optLong("balance", 0)), 6);
    }

    /** SOL 余额：getBalance 的 lamports / 1e9。 */
    public static BigDecimal solBalance(String address) throws Exception {
        JSONObject req = new JSONObject();
        req.put("jsonrpc", "2.0");
        req.put("id", 1);
        req.put("method", "getBalance");
        req.put("params", new JSONArray().put(address));
        JSONObject r = new JSONObject(post(Chains.SOL.rpc, req.toString()));
        if (r.has("error")) throw new IllegalStateException("Solana 节点错误：" + r.get("error"));
        return new BigDecimal(BigInteger.valueOf(r.getJSONObject("result").getLong("value")), 9);
    }

    /** TRON 账户 + 资源合并成一个对象（含 free_net_usage 与 EnergyUsed）。 */
    public static JSONObject tronAccount(String base58Address) throws Exception {
        String body = account(base58Address);
        JSONObject acc = new JSONObject(post(Chains.TRON.rpc + "/wallet/getaccount", body));
        JSONObject res = new JSONObject(post(Chains.TRON.rpc + "/wallet/getaccountresource", body));
        Iterator<String> it = res.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (!acc.has(k)) acc.put(k, res.get(k));
        }
        return acc;
    }

    /** BTC 地址最近交易（Esplora /address/{a}/txs，JSON 数组）。 */
    public static String btcTxPage(String address) throws Exception {
        return get(Chains.BTC.rpc + "/address/" + address + "/txs");
    }

    private static String account(String address) throws Exception {
        return new JSONObject().put("address", address).put("visible", true).toString();
    }
}
