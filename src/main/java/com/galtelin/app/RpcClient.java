/*
 * Talks to an Ethereum-style JSON-RPC node over HTTP and builds ERC20 call data. Every request
 * goes through post(), and most go through rpcResult(), which wraps the method and parameters in a
 * JSON-RPC 2.0 envelope and unwraps a string result. getLogs and receiptStatus build their own
 * envelopes because their results are an array or an object rather than a string. Results come
 * back as hex strings, and the static helpers at the end turn them into BigInteger or into decimal
 * text scaled by a token's decimals.
 */
package com.galtelin.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** 极简 JSON-RPC 客户端（基于 HttpURLConnection）。
 *  余额等数值以十六进制字符串返回，金额换算由调用方按 decimals 处理。 */
public final class RpcClient {
    private RpcClient() {}

    /** 发送一次 JSON-RPC 请求，返回完整的响应文本。 */
    private static String post(String rpc, JSONObject req) throws Exception {
        // Connect timeout is 10 s and read timeout 15 s. A node that stalls fails with an
        // exception instead of blocking the caller.
        HttpURLConnection c = (HttpURLConnection) new URL(rpc).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // A non-2xx status reads the error stream instead of the input stream. A JSON-RPC error
        // body sent with an HTTP error code can still be parsed by the caller.
        InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        c.disconnect();
        return sb.toString();
    }

    /**
     * Each vararg becomes one element of the params array, so a JSONObject argument is sent as a
     * nested object. The request id is always 1. A response with "error" throws with the error's
     * message. A response with no "result" key throws. A JSON null result returns Java null, and
     * getString throws if the result is not a string.
     */
    private static String rpcResult(String rpc, String method, Object... params) throws Exception {
        JSONArray p = new JSONArray();
        for (Object o : params) p.put(o);
        JSONObject req = new JSONObject();
        req.put("jsonrpc", "2.0");
        req.put("id", 1);
        req.put("method", method);
        req.put("params", p);
        String resp = post(rpc, req);
        JSONObject o = new JSONObject(resp);
        if (o.has("error")) {
            Object err = o.get("error");
            String msg = err instanceof JSONObject ? ((JSONObject) err).optString("message") : err.toString();
            throw new Exception("RPC error: " + msg);
        }
        if (!o.has("result")) throw new Exception("RPC 返回为空");
        return o.isNull("result") ? null : o.getString("result");
    }

    public static String getBalance(Chain ch, String address) throws Exception {
        return rpcResult(ch.rpc, "eth_getBalance", address, "latest");
    }

    public static String getNonce(Chain ch, String address) throws Exception {
        return rpcResult(ch.rpc, "eth_getTransactionCount", address, "latest");
    }

    public static String getGasPrice(Chain ch) throws Exception {
        return rpcResult(ch.rpc, "eth_gasPrice");
    }

    public static String getChainId(Chain ch) throws Exception {
        return rpcResult(ch.rpc, "eth_chainId");
    }

    public static String ethCall(Chain ch, String to, String data) throws Exception {
        JSONObject p = new JSONObject();
        p.put("to", to);
        p.put("data", data);
        return rpcResult(ch.rpc, "eth_call", p, "latest");
    }

    /** eth_estimateGas：把调用对象原样交给节点估算；调用会回滚时节点报错即抛出。 */
    public static String estimateGas(Chain ch, JSONObject tx) throws Exception {
        return rpcResult(ch.rpc, "eth_estimateGas", tx);
    }

    /** 当前区块高度。 */
    public static long blockNumber(Chain ch) throws Exception {
        // eth_blockNumber returns hex, for example "0x10" gives 16.
        return hexToBigInt(rpcResult(ch.rpc, "eth_blockNumber")).longValue();
    }

    /** eth_getLogs 查事件日志。address 可空（不限合约）。
     *  区块范围用 0x 十六进制；result 为日志数组。 */
    public static org.json.JSONArray getLogs(Chain ch, String address, String[] topics,
                                             long fromBlock, long toBlock) throws Exception {
        JSONObject filter = new JSONObject();
        // A null address leaves the key out, so logs from any contract match. topics must not be
        // null because the loop below iterates it.
        if (address != null) filter.put("address", address);
        org.json.JSONArray t = new org.json.JSONArray();
        for (String s : topics) t.put(s);
        filter.put("topics", t);
        // Block numbers are sent as hex, so 255 becomes "0xff".
        filter.put("fromBlock", "0x" + Long.toHexString(fromBlock));
        filter.put("toBlock", "0x" + Long.toHexString(toBlock));
        JSONObject req = new JSONObject();
        req.put("jsonrpc", "2.0");
        req.put("id", 1);
        req.put("method", "eth_getLogs");
        req.put("params", new org.json.JSONArray().put(filter));
        String resp = post(ch.rpc, req);
        JSONObject o = new JSONObject(resp);
        if (o.has("error")) {
            Object err = o.get("error");
            String msg = err instanceof JSONObject ? ((JSONObject) err).optString("message") : err.toString();
            throw new Exception("getLogs 失败：" + msg);
        }
        org.json.JSONArray r = o.optJSONArray("result");
        // A missing or null result is returned as an empty array, so callers can loop without a
        // null check.
        return r == null ? new org.json.JSONArray() : r;
    }

    /** ERC20 allowance(owner, spender)。 */
    public static String erc20Allowance(Chain ch, String token, String owner, String spender) throws Exception {
        // The call data is a four-byte selector followed by two 32-byte words, owner then spender.
        // Each word is produced by padAddress.
        String data = "0xdd62ed3e" + padAddress(owner) + padAddress(spender);
        String r = ethCall(ch, token, data);
        // A null eth_call result is mapped to "0x0", so hexToBigInt sees zero.
        return r == null ? "0x0" : r;
    }

    /** ERC20 approve(spender, amount) 的 calldata。 */
    public static String erc20ApproveData(String spender, BigInteger amount) {
        String amtHex = amount.toString(16);
        StringBuilder sb = new StringBuilder("0x095ea7b3");
        sb.append(padAddress(spender));
        // The amount is left-padded to 64 hex digits. For example 1000 is "3e8", which gets 61
        // zeros in front, making 138 characters of call data in total.
        for (int i = amtHex.length(); i < 64; i++) sb.append('0');
        sb.append(amtHex);
        return sb.toString();
    }

    /** ERC20 balanceOf。 */
    public static String erc20Balance(Chain ch, String token, String owner) throws Exception {
        String data = "0x70a08231" + padAddress(owner);
        String r = ethCall(ch, token, data);
        return r == null ? "0x0" : r;
    }

    /**
     * Strips a leading "0x", lower-cases the rest and left-pads it with zeros to 64 hex digits. A
     * 40-digit address gets 24 zeros.
     */
    public static String padAddress(String a) {
        String s = a.startsWith("0x") ? a.substring(2) : a;
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < 64; i++) sb.append('0');
        return sb.append(s.toLowerCase()).toString();
    }

    /** ERC20 transfer(to, amount) 的 calldata。 */
    public static String erc20TransferData(String to, BigInteger amount) {
        String amtHex = amount.toString(16);
        StringBuilder sb = new StringBuilder("0xa9059cbb");
        sb.append(padAddress(to));
        for (int i = amtHex.length(); i < 64; i++) sb.append('0');
        sb.append(amtHex);
        return sb.toString();
    }

    public static String sendRawTransaction(Chain ch, String signedHex) throws Exception {
        return rpcResult(ch.rpc, "eth_sendRawTransaction", signedHex);
    }

    /** eth_call 带 from/value。 */
    public static String ethCallFrom(Chain ch, String from, String to, String data, BigInteger value) throws Exception {
        JSONObject p = new JSONObject();
        p.put("from", from);
        p.put("to", to);
        p.put("data", data);
        // A null value is sent as "0x0".
        p.put("value", "0x" + (value == null ? BigInteger.ZERO : value).toString(16));
        return rpcResult(ch.rpc, "eth_call", p, "latest");
    }

    /** 查询交易回执：返回 status 字段。null=尚未上链；"0x1"=成功；"0x0"=失败。 */
    public static String receiptStatus(Chain ch, String txHash) throws Exception {
        JSONObject req = new JSONObject();
        req.put("jsonrpc", "2.0");
        req.put("id", 1);
        req.put("method", "eth_getTransactionReceipt");
        req.put("params", new org.json.JSONArray().put(txHash));
        JSONObject o = new JSONObject(post(ch.rpc, req));
        if (o.has("error")) {
            Object err = o.get("error");
            throw new Exception("RPC error: " + (err instanceof JSONObject ? ((JSONObject) err).optString("message") : err.toString()));
        }
        // The node returns a null result while the transaction is still pending. optJSONObject
        // then yields null, and that null is passed back to the caller. A receipt without a status
        // field also yields null.
        JSONObject r = o.optJSONObject("result");
        if (r == null) return null;
        return r.optString("status", null);
    }

    /** 将 hex 余额串转为 BigInteger（最小单位）。 */
    public static BigInteger hexToBigInt(String h) {
        // Null, empty or a bare "0x" all give zero. Only a lowercase "0x" prefix is stripped, and
        // "0x1a" gives 26.
        if (h == null || h.isEmpty()) return BigInteger.ZERO;
        if (h.startsWith("0x")) h = h.substring(2);
        if (h.isEmpty()) return BigInteger.ZERO;
        return new BigInteger(h, 16);
    }

    /** 将 hex 余额按 decimals 换算为可读十进制（向下截断）。 */
    public static BigDecimal hexToDecimal(String h, int decimals) {
        BigInteger v = hexToBigInt(h);
        // Divides by 10^decimals at a scale capped at 18 and truncates toward zero. "0x3e8" with
        // decimals 3 gives 1.000. With decimals 24, any digits past the 18th are dropped.
        return new BigDecimal(v).divide(BigDecimal.TEN.pow(decimals), Math.min(decimals, 18), RoundingMode.DOWN);
    }

    public static String weiToDecimal(String h, int decimals) {
        // Removes trailing zeros so 1.000 prints as "1". toPlainString keeps large values out of
        // scientific notation, which stripTrailingZeros would otherwise produce, such as "1E+1".
        return hexToDecimal(h, decimals).stripTrailingZeros().toPlainString();
    }
}
