/*
 * Packs the unlocked wallet's name, a timestamp and its distinct chain addresses into JSON, seals
 * that with Vault under a pairing code, and puts a fixed scheme prefix in front. parse strips the
 * prefix, opens the payload with the typed code, and rejects it if it is stale or carries no
 * addresses. importAsWatch then turns the result into a watch-only profile and adds it through the
 * session's manager.
 */
package com.galtelin.app;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多设备同步（观察钱包）：发起方把当前钱包的名字、各链地址和时间用配对码加密成二维码内容；
 * 接收方用对方屏幕上的配对码解开，10 分钟内有效，导入为观察钱包。只传地址，不传助记词和私钥。
 * 加密沿用保险库格式（PBKDF2 由配对码派生密钥 + AES-GCM），配对码不对即认证失败。
 */
public final class WalletSync {

    private static final String PREFIX = "walletsync://v1/";
    static final long TTL_MS = 600_000L;
    private static final String[] KEYS = {"evm", "btc", "tron", "sol"};
    private static final SecureRandom RNG = new SecureRandom();

    private WalletSync() {}

    /** 解开后的同步内容。 */
    public static class Parsed {
        public long ts;
        public String name;
        public List<String> addresses = new ArrayList<>();
    }

    /** 8 位数字配对码。 */
    public static String newCode() {
        // nextInt(100_000_000) yields 0 to 99,999,999 and %08d pads with leading zeros, so 42
        // becomes "00000042" and the code always has eight digits.
        return String.format(Locale.US, "%08d", RNG.nextInt(100_000_000));
    }

    /** 当前钱包的同步内容（用 code 加密）；未解锁时抛异常。 */
    public static String buildUri(Context ctx, String code) throws Exception {
        WalletProfile p = WalletSession.get(ctx).getProfile();
        if (p == null) throw new IllegalStateException("钱包未解锁");
        JSONArray arr = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (String k : KEYS) {
            String a = p.addressFor(k);
            // Null addresses are skipped, and an address returned for several keys is listed once,
            // in KEYS order.
            if (a != null && !seen.contains(a)) { seen.add(a); arr.put(a); }
        }
        JSONObject o = new JSONObject();
        o.put("name", p.name);
        o.put("ts", System.currentTimeMillis());
        o.put("addrs", arr);
        return PREFIX + Vault.seal(code.toCharArray(), o.toString());
    }

    /** 用对方的配对码解开扫到的内容；格式不对、配对码错误或超过 10 分钟都抛异常。 */
    public static Parsed parse(String raw, String typedCode) throws Exception {
        if (raw == null || !raw.trim().startsWith(PREFIX)) throw new IllegalArgumentException("这不是钱包同步码");
        String json;
        // Only a wrong code, reported as Vault.WrongPassword, becomes the pairing-code message;
        // any other failure from Vault.open propagates unchanged.
        try { json = Vault.open(typedCode.trim().toCharArray(), raw.trim().substring(PREFIX.length())); }
        catch (Vault.WrongPassword e) { throw new IllegalArgumentException("配对码不正确"); }
        JSONObject o = new JSONObject(json);
        Parsed p = new Parsed();
        p.ts = o.getLong("ts");
        p.name = o.optString("name", "钱包");
        JSONArray arr = o.optJSONArray("addrs");
        if (arr != null) for (int i = 0; i < arr.length(); i++) p.addresses.add(arr.getString(i));
        // The sender's timestamp is compared with this device's clock only after decryption, so an
        // expired payload opened with a wrong code reports the wrong code.
        if (System.currentTimeMillis() - p.ts > TTL_MS) throw new IllegalArgumentException("同步码已过期，请让对方换一个码");
        if (p.addresses.isEmpty()) throw new IllegalArgumentException("同步码里没有地址");
        return p;
    }

    /** 加为观察钱包「名字（同步）」，登记 EVM 地址（没有时取第一个）；需保险库已解锁。 */
    public static void importAsWatch(Context ctx, Parsed p) throws Exception {
        WalletProfile w = new WalletProfile();
        w.type = WalletProfile.T_WATCH;
        w.source = WalletProfile.S_WATCH;
        w.name = p.name + "（同步）";
        w.watchAddress = p.addresses.get(0);
        // The first address starting with 0x replaces the default first entry, so [a, 0xab…] gives
        // 0xab….
        for (String a : p.addresses) if (a.startsWith("0x")) { w.watchAddress = a; break; }
        WalletSession.get(ctx).manager().add(w);
    }
}
