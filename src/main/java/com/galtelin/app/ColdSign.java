/*
 * Encodes and decodes the two QR texts passed between an online device and an offline signer, and
 * signs the transaction a request describes. A request is a Payload turned into JSON and then into
 * URL-safe, unpadded, unwrapped Base64 of its UTF-8 bytes after one prefix. The signed reply is
 * the raw hex, encoded the same way after the other prefix. Decoding checks the prefix first,
 * reports when the two kinds are swapped, then reads everything after the first "d=" and validates
 * it. sign turns a decoded Payload into raw hex through WalletCrypto, ready for encodeSigned.
 */
package com.galtelin.app;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 冷钱包（离线签名）编解码。
 *
 * 信封两种：
 *   ❶ 待签码  tp-cold://sign?d=<base64url(json)>       联网机 → 冷机
 *   ❷ 签名回执 tp-signed://raw?d=<base64url(hex raw)>  冷机  → 联网机
 *
 * ❶ 里只有「一笔交易」的纯数据（链 / 收款 / 金额 / nonce / gas），不含私钥；
 * ❷ 里只有签出来的十六进制 raw 交易，公钥 / 地址都不带。
 */
public final class ColdSign {

    public static final String SCHEME_REQUEST = "tp-cold://sign?d=";
    public static final String SCHEME_SIGNED  = "tp-signed://raw?d=";

    private ColdSign() {}

    /** 待签载荷 —— 发一笔交易所需的全部纯数据。数值走十进制串保 BigInteger 精度。 */
    public static final class Payload {
        public long   chainId = 1;
        public String to      = "";
        public String value   = "0";   // 十进制
        public String data    = "";    // 十六进制，空 = 不带 data
        /**
         * Decimal string, because sign parses it with new BigInteger in base 10. A hex string
         * there would throw NumberFormatException.
         */
        public String nonce   = "0";
        public String gasPrice = "0";  // 十进制
        /**
         * 21000 is also the fallback fromJson uses when the key is missing.
         */
        public long   gasLimit = 21000;
        public String note    = "";    // 给人看的旁注，可空

        public String toJson() {
            try {
                JSONObject o = new JSONObject();
                // The format marker and the timestamp are written, but fromJson reads neither.
                o.put("v", 1);
                o.put("chainId", chainId);
                o.put("to", to);
                o.put("value", value);
                // Null data and note become empty strings, so the JSON always carries both keys.
                o.put("data", data == null ? "" : data);
                o.put("nonce", nonce);
                o.put("gasPrice", gasPrice);
                o.put("gasLimit", gasLimit);
                o.put("note", note == null ? "" : note);
                o.put("ts", System.currentTimeMillis());
                return o.toString();
            } catch (Exception e) {
                // JSONObject.put throws a checked JSONException, and wrapping it keeps toJson free
                // of a throws clause.
                throw new IllegalStateException("载荷序列化失败", e);
            }
        }

        public static Payload fromJson(String json) throws Exception {
            JSONObject o = new JSONObject(json);
            Payload p = new Payload();
            p.chainId  = o.optLong("chainId", 1);
            // A missing "to" yields an empty string, which then fails the address check.
            p.to       = o.optString("to");
            p.value    = o.optString("value", "0");
            p.data     = o.optString("data", "");
            p.nonce    = o.optString("nonce", "0");
            p.gasPrice = o.optString("gasPrice", "0");
            p.gasLimit = o.optLong("gasLimit", 21000);
            p.note     = o.optString("note", "");
            // 收款地址起码得是 20 字节十六进制，别让篡改的二维码把乱串带进离线签名
            if (!p.to.matches("^0x[0-9a-fA-F]{40}$")) {
                throw new IllegalArgumentException("载荷里的收款地址不合法");
            }
            return p;
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String unb64(String s) {
        // The flags must match those in b64, or padded or standard-alphabet input may fail to
        // decode.
        byte[] b = Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new String(b, StandardCharsets.UTF_8);
    }

    public static String encodeRequest(Payload p) {
        return SCHEME_REQUEST + b64(p.toJson());
    }

    public static String encodeSigned(String raw) {
        return SCHEME_SIGNED + b64(raw);
    }

    /** 解 ❶。非法 / 篡改抛异常。 */
    public static Payload decodeRequest(String text) throws Exception {
        // Null becomes empty, which then fails the prefix check.
        String t = text == null ? "" : text.trim();
        if (t.startsWith("tp-signed:")) {
            throw new IllegalArgumentException("这是「已签名回执」，不是待签码 —— 方向反了");
        }
        if (!t.startsWith("tp-cold:")) {
            throw new IllegalArgumentException("不是本钱包的待签二维码");
        }
        // indexOf finds the first "d=" anywhere in the text. For the standard prefix, the data
        // starts right after "?d=".
        int i = t.indexOf("d=");
        if (i < 0) throw new IllegalArgumentException("待签码缺少数据段");
        // Base64 errors from unb64, and JSON or address errors from fromJson, reach the caller.
        return Payload.fromJson(unb64(t.substring(i + 2)));
    }

    /** 解 ❷。返回十六进制 raw；非法抛 IllegalArgumentException。 */
    public static String decodeSigned(String text) throws Exception {
        String t = text == null ? "" : text.trim();
        if (t.startsWith("tp-cold:")) {
            throw new IllegalArgumentException("这是「待签码」，还没有签名 —— 请先在冷钱包上签");
        }
        if (!t.startsWith("tp-signed:")) {
            throw new IllegalArgumentException("不是本钱包的签名回执");
        }
        int i = t.indexOf("d=");
        if (i < 0) throw new IllegalArgumentException("回执缺少数据段");
        String raw = unb64(t.substring(i + 2));
        // Requires at least 20 hex digits. A 0x prefix is rejected because x is not a hex digit.
        if (!raw.matches("^[0-9a-fA-F]{20,}$")) {
            throw new IllegalArgumentException("回执里的交易数据不是合法十六进制");
        }
        return raw;
    }

    /**
     * 离线签名。纯计算，用私钥签出载荷里的交易，
     * 返回签好的 raw 交易的十六进制串。
     */
    public static String sign(Payload p, BigInteger privateKeyRaw) {
        // Null or empty data is passed on as null rather than as an empty byte array.
        byte[] data = (p.data == null || p.data.isEmpty()) ? null : WalletCrypto.fromHex(p.data);
        // nonce, gasPrice and value are parsed in base 10, and to is decoded from hex into bytes.
        // The signed bytes are hex-encoded for encodeSigned.
        return WalletCrypto.toHex(WalletCrypto.signEthTx(
                privateKeyRaw, p.chainId,
                new BigInteger(p.nonce), new BigInteger(p.gasPrice), p.gasLimit,
                WalletCrypto.fromHex(p.to), new BigInteger(p.value), data));
    }
}
