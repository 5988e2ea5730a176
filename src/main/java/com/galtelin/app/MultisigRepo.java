/*
 * Keeps M-of-N multisig proposals in one static in-memory list, backed by a single JSON string in
 * private SharedPreferences. load replaces the list from storage, and create, sign and delete
 * change the list and then call save, which rewrites the whole array. Each Proposal derives a
 * keccak256 digest from a pipe-joined canonical string of its fields. sign stores a secp256k1
 * signature over that digest, verify recovers the signer address from r, s and v, and export
 * writes the proposal with its signatures as indented JSON. load should run first, because the
 * list starts empty and save overwrites storage with whatever is in memory.
 */
package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多签 M-of-N 提案本地仓库。
 *
 * 同一 (chainId, to, value, data, createdAt, m, n) 确定性地得到同一个待签摘要，
 * 每位签名人用各自私钥对这个摘要做 secp256k1 签名；收集到 ≥ M 个有效签名的提案才"可执行"。
 * 本仓库只负责签名收集与校验，收集阶段在本地进行。
 */
public final class MultisigRepo {

    private static final String PREF = "galtelin_multisig";
    private static final String KEY = "proposals";
    /**
     * Shared by every caller in the process and ordered newest first, because create inserts at
     * index 0.
     */
    private static final List<Proposal> LIST = new ArrayList<>();

    /** 一份签名。 */
    public static final class Signature {
        public String walletId = "";
        public String signerName = "";
        public String address  = "";   // 0x…，签名时对应 EVM 地址
        public String r = "", s = ""; // 0x…hex
        public int    v = 27;
        public long   at;
        /**
         * Only checks that r and s are present; signedCount and ready count on this, and the
         * cryptographic check is verify.
         */
        public boolean valid() { return r.length() > 0 && s.length() > 0; }
    }

    /** 一份多签提案。 */
    public static final class Proposal {
        public String id = "";
        public String title = "";
        public long   chainId = 1;
        public String to = "";        // 收款/合约
        public String value = "0";    // 最小单位
        public String data = "";      // 0x…，留空为普通转账
        /**
         * load falls back to these same 2-of-3 defaults when a stored record lacks m or n.
         */
        public int    m = 2, n = 3;
        public long   createdAt = System.currentTimeMillis();
        public final List<Signature> signatures = new ArrayList<>();

        public Chain chain() { return Chains.byId(chainId); }
        public int signedCount() {
            int n = 0; for (Signature s : signatures) if (s.valid()) n++; return n;
        }
        /**
         * Example: with m = 2 and two stored signatures that have non-empty r and s, this returns
         * true without any signature being verified.
         */
        public boolean ready() { return signedCount() >= m; }

        /** 确定性待签摘要：keccak256(canonical) —— 多签方各自独立重算应得同一摘要。 */
        public byte[] hash() {
            // Example shape: "BTMS1|1|0xab…|1000||<createdAt>|2/3". to and data are lowercased, so
            // a different hex case gives the same digest, but value is used verbatim, so "1000"
            // and "01000" give different digests; id and title are left out, so renaming does not
            // change the digest.
            String canonical = "BTMS1|" + chainId + "|" + to.toLowerCase() + "|" + value + "|"
                    + (data == null ? "" : data.toLowerCase()) + "|" + createdAt + "|" + m + "/" + n;
            return WalletCrypto.keccak256(canonical.getBytes(StandardCharsets.UTF_8));
        }
        public String hashHex() { return "0x" + WalletCrypto.toHex(hash()); }
    }

    private MultisigRepo() {}

    public static void load(Context c) {
        LIST.clear();
        try {
            // A missing key reads as "[]"; if parsing throws, the exception is swallowed and the
            // proposals added before the failure stay in the list.
            JSONArray arr = new JSONArray(prefs(c).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Proposal p = new Proposal();
                p.id = o.optString("id"); p.title = o.optString("title", "多签转账");
                p.chainId = o.optLong("chainId", 1); p.to = o.optString("to");
                p.value = o.optString("value", "0"); p.data = o.optString("data", "");
                p.m = o.optInt("m", 2); p.n = o.optInt("n", 3);
                p.createdAt = o.optLong("createdAt", System.currentTimeMillis());
                JSONArray sg = o.optJSONArray("sigs");
                if (sg != null) for (int j = 0; j < sg.length(); j++) {
                    JSONObject s = sg.getJSONObject(j);
                    Signature sig = new Signature();
                    sig.walletId = s.optString("walletId");
                    sig.signerName = s.optString("name"); sig.address = s.optString("address");
                    sig.r = s.optString("r"); sig.s = s.optString("s");
                    sig.v = s.optInt("v", 27); sig.at = s.optLong("at");
                    p.signatures.add(sig);
                }
                LIST.add(p);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns a shallow copy, so callers can reorder or trim it freely, but the Proposal objects
     * are the same ones save writes out.
     */
    public static List<Proposal> all() { return new ArrayList<>(LIST); }

    /**
     * Linear scan that returns null when no id matches, including when id is null.
     */
    public static Proposal byId(String id) {
        for (Proposal p : LIST) if (p.id.equals(id)) return p;
        return null;
    }

    public static Proposal create(Context c, String title, Chain chain, String to, String value, String data, int m, int n) {
        // Only the 0x plus 40-hex shape is checked; value and data are stored without validation.
        if (!to.matches("^0x[0-9a-fA-F]{40}$")) throw new IllegalArgumentException("收款地址格式不正确");
        // Example: m = 3, n = 2 is rejected, and so is m = 0.
        if (m <= 0 || n <= 0 || m > n) throw new IllegalArgumentException("阈值必须是 1 ≤ m ≤ n");
        Proposal p = new Proposal();
        p.id = UUID.randomUUID().toString();
        p.title = title == null || title.trim().isEmpty() ? "多签转账" : title.trim();
        p.chainId = chain.id; p.to = to; p.value = value == null || value.isEmpty() ? "0" : value;
        p.data = data == null ? "" : data; p.m = m; p.n = n;
        // Saved right away, so the new proposal survives a restart even if it is never signed.
        LIST.add(0, p); save(c);
        return p;
    }

    /** 当前钱包用自己的 EVM 私钥签上这份提案。返回签名地址。 */
    public static String sign(Context c, Proposal p, WalletProfile w) throws Exception {
        if (!w.canSign()) throw new IllegalStateException("该钱包不能签名（观察/硬件钱包）");
        BigInteger d = w.privateKeyFor("evm");
        if (d == null) throw new IllegalStateException("这个钱包没有可用的 secp256k1 私钥");
        String addr = w.evmAddress();
        // 同一钱包不能对同一提案重复签
        for (Signature s : p.signatures) if (s.address.equalsIgnoreCase(addr)) {
            throw new IllegalStateException("该钱包已经签过这个提案了");
        }
        SecpSign.Sig sg = SecpSign.sign(d, p.hash());
        Signature s = new Signature();
        s.walletId = w.id; s.signerName = w.name; s.address = addr;
        // r and s are left-padded to 32 bytes each, and v carries the recovery id offset by 27.
        s.r = "0x" + pad32(sg.r); s.s = "0x" + pad32(sg.s); s.v = sg.recId + 27;
        s.at = System.currentTimeMillis();
        // save serialises LIST, so this persists only when p is the same object held in the list,
        // as returned by create, byId or all.
        p.signatures.add(s); save(c);
        return addr;
    }

    /** 验签：这份签名是否真由它声称的地址生成、对提案摘要有效。 */
    public static boolean verify(Proposal p, Signature s) {
        try {
            // Accepts both the offset form (27/28) and the raw recovery id (0/1).
            int recId = s.v >= 27 ? s.v - 27 : s.v;
            // substring(2) assumes a "0x" prefix; malformed or short hex throws and ends up as
            // false.
            String rec = WalletCrypto.recoverAddress(p.hash(),
                    new BigInteger(s.r.substring(2), 16), new BigInteger(s.s.substring(2), 16), recId);
            return rec.equalsIgnoreCase(s.address);
        } catch (Exception e) { return false; }
    }

    /** 导出签名包 JSON（分享给其它多签方做验签/汇总）。 */
    public static String export(Proposal p) {
        try {
            JSONObject root = new JSONObject();
            root.put("schema", "galtelin.multisig/1");
            root.put("id", p.id);
            root.put("chainId", p.chainId);
            root.put("to", p.to); root.put("value", p.value); root.put("data", p.data == null ? "" : p.data);
            root.put("m", p.m); root.put("n", p.n); root.put("hash", p.hashHex());
            root.put("createdAt", p.createdAt);
            JSONArray arr = new JSONArray();
            // Only signatures with r and s are exported, and the verified flag is computed now
            // against the current digest.
            for (Signature s : p.signatures) if (s.valid()) {
                JSONObject o = new JSONObject();
                o.put("address", s.address); o.put("name", s.signerName);
                o.put("r", s.r); o.put("s", s.s); o.put("v", s.v);
                o.put("verified", verify(p, s));
                arr.put(o);
            }
            root.put("signatures", arr);
            // Indented by two spaces; any JSON error yields "{}" instead of a partial document.
            return root.toString(2);
        } catch (Exception e) { return "{}"; }
    }

    public static void delete(Context c, String id) {
        // Walks backwards so removing an entry does not shift the next index to be checked; every
        // match is removed, and storage is rewritten even when none matched.
        for (int i = LIST.size() - 1; i >= 0; i--) if (LIST.get(i).id.equals(id)) LIST.remove(i);
        save(c);
    }

    // ---------- 持久化 ----------
    private static String pad32(BigInteger x) {
        // Example: 0x1f becomes 62 zeros followed by "1f"; a value already 64 or more hex digits
        // long is returned unchanged.
        String h = x.toString(16); StringBuilder sb = new StringBuilder();
        for (int i = h.length(); i < 64; i++) sb.append('0'); return sb + h;
    }
    private static void save(Context c) {
        JSONArray arr = new JSONArray();
        try {
            for (Proposal p : LIST) {
                JSONObject o = new JSONObject();
                o.put("id", p.id); o.put("title", p.title); o.put("chainId", p.chainId);
                o.put("to", p.to); o.put("value", p.value); o.put("data", p.data);
                o.put("m", p.m); o.put("n", p.n); o.put("createdAt", p.createdAt);
                JSONArray sg = new JSONArray();
                for (Signature s : p.signatures) {
                    JSONObject so = new JSONObject();
                    so.put("walletId", s.walletId);
                    so.put("name", s.signerName); so.put("address", s.address);
                    so.put("r", s.r); so.put("s", s.s); so.put("v", s.v); so.put("at", s.at);
                    sg.put(so);
                }
                o.put("sigs", sg); arr.put(o);
            }
        } catch (Exception ignored) {}
        // Runs even after an exception above, so whatever was appended before the failure is what
        // gets stored; apply writes asynchronously.
        prefs(c).edit().putString(KEY, arr.toString()).apply();
    }
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
