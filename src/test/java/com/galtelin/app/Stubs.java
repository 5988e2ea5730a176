/*
 * Test helper that drives the stub server's control endpoint over HTTP: funding addresses with
 * native coin or tokens, minting NFTs, reading crash reports, and replacing or resetting config
 * endpoints. Every helper goes through call, which sends an optional JSON body and returns the
 * response text, or throws on any status of 300 or above.
 */
package com.galtelin.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 测试用：控制本机替身服务器（stubs/server.js 的 stub-control.example）：充值、铸 NFT、读崩溃上报、换配置。 */
final class Stubs {
    private static final String CONTROL = "https://stub-control.example";

    private Stubs() {}

    /** 给地址充原生币（chainKey：eth bsc pol arb op base avax custom btc sol tron；amount 为整币）。 */
    static JSONObject fund(String chainKey, String address, String amount) throws Exception {
        // A null token means the native coin, so fundToken omits the "token" key.
        return fundToken(chainKey, null, address, amount);
    }

    /** 给地址充 ERC-20（token 为合约地址；null = 原生币）。 */
    static JSONObject fundToken(String chainKey, String token, String address, String amount) throws Exception {
        // The amount is sent as a string in whole coins, leaving unit conversion to the server.
        JSONObject b = new JSONObject().put("chain", chainKey).put("address", address).put("amount", amount);
        if (token != null) b.put("token", token);
        return new JSONObject(call("POST", "/fund", b.toString()));
    }

    /** 铸 NFT（kind 721 / 1155），返回合约地址。 */
    static String mintNft(String chainKey, int kind, String to, String id, String amount) throws Exception {
        JSONObject b = new JSONObject().put("chain", chainKey).put("kind", kind).put("to", to).put("id", id);
        if (amount != null) b.put("amount", amount);
        // getString throws if the response has no "contract" field.
        return new JSONObject(call("POST", "/nft", b.toString())).getString("contract");
    }

    /** 已收到的崩溃上报（JSON 数组文本）。 */
    static String reports() throws Exception { return call("GET", "/reports", null); }

    /** 替换某个配置端点的内容：which = "wallet" | "updates" | "risk"。 */
    static void setConfig(String which, String json) throws Exception { call("POST", "/config/" + which, json); }

    /** 所有配置端点恢复 stubs/data 里的默认值。 */
    static void resetConfig() throws Exception { call("POST", "/config/reset", "{}"); }

    private static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(CONTROL + path).openConnection();
        c.setRequestMethod(method);
        // A 10 s connect timeout and a 60 s read timeout allow for slow chain operations on the
        // server.
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        // A null body sends no payload; reports() uses this for its GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // A status below 300 is read from the input stream and any other from the error stream,
        // which can be null; in that case the text stays empty.
        try (InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) in.transferTo(bo);
        }
        String text = bo.toString(StandardCharsets.UTF_8);
        // Any status of 300 or above throws, with the path, code and body in the message.
        if (code >= 300) throw new IllegalStateException("stub " + path + " → HTTP " + code + ": " + text);
        return text;
    }
}
