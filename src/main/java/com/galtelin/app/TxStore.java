/*
 * Keeps a per-wallet log of transfers, approvals and swaps in one SharedPreferences file, as one
 * JSON array string per wallet key. Every read parses the whole array and sorts it newest first.
 * Every write sorts again and keeps only the newest 300. add and the merge step of refreshPending
 * are synchronized on the class, so a record added during a receipt lookup is not lost. Pending
 * EVM records move to ok or failed through refreshPending, while markByHash lets callers set
 * status and block height directly.
 */
package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动账记录（收 / 发 / 授权 / 兑换）。逐笔明细。
 * 发送时写入「待确认」，之后按回执或哈希更新状态。
 * 按「当前钱包」分桶存取，切换钱包自动看到各自记录。
 */
public final class TxStore {

    private static final String PREF = "galtelin_txlog";
    /**
     * Applied at write time after sorting, so the oldest records by ts are dropped first.
     */
    private static final int MAX = 300; // 每个钱包最多保留条数

    public static final String T_SEND = "send";
    public static final String T_RECEIVE = "receive";
    public static final String T_APPROVE = "approve";
    public static final String T_SWAP = "swap";

    public static final String S_PENDING = "pending";
    public static final String S_OK = "ok";
    public static final String S_FAIL = "failed";

    private TxStore() { }

    public static final class Tx {
        public String type = T_SEND;
        public String chainKey = "";
        public long chainId;
        public String sym = "";
        public String amount = "";     // 人看的数量
        public String hash = "";
        public String peer = "";       // 对方地址（收款/授权对象/Swap 路由合约）
        public String peerLabel = "";  // 对方显示名
        public String fee = "";        // 已付网络费
        public String note = "";       // 附加说明
        public String reason = "";     // 失败原因
        /**
         * New records start pending, while stored records without a status load as ok.
         */
        public String status = S_PENDING;
        public long ts;
        public long block;

        /**
         * Looks the chain up by numeric id, not by chainKey.
         */
        public Chain chain() { return Chains.byId(chainId); }
        public boolean isIn() { return T_RECEIVE.equals(type); }

        public JSONObject json() {
            JSONObject o = new JSONObject();
            // Any exception here leaves the object partly filled instead of propagating.
            try {
                o.put("type", type); o.put("chainKey", chainKey); o.put("chainId", chainId);
                o.put("sym", sym); o.put("amount", amount); o.put("hash", hash);
                o.put("peer", peer); o.put("peerLabel", peerLabel); o.put("fee", fee);
                o.put("note", note); o.put("reason", reason); o.put("status", status);
                o.put("ts", ts); o.put("block", block);
            } catch (Exception ignored) { }
            return o;
        }

        public static Tx from(JSONObject o) {
            Tx t = new Tx();
            t.type = o.optString("type", T_SEND);
            t.chainKey = o.optString("chainKey", "");
            // Records without chainId fall back to chain id 1.
            t.chainId = o.optLong("chainId", 1);
            t.sym = o.optString("sym", "");
            t.amount = o.optString("amount", "");
            t.hash = o.optString("hash", "");
            t.peer = o.optString("peer", "");
            t.peerLabel = o.optString("peerLabel", "");
            t.fee = o.optString("fee", "");
            t.note = o.optString("note", "");
            t.reason = o.optString("reason", "");
            // A missing status loads as ok, not pending, so refreshPending never picks such
            // records up.
            t.status = o.optString("status", S_OK);
            t.ts = o.optLong("ts", 0);
            t.block = o.optLong("block", 0);
            return t;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String key(Context ctx) {
        try {
            WalletProfile p = WalletSession.get(ctx).getProfile();
            // Each wallet gets its own bucket named w_ plus its id. With no profile, an empty id
            // or any error, records go to the shared w_default bucket.
            if (p != null && p.id != null && !p.id.isEmpty()) return "w_" + p.id;
        } catch (Throwable ignored) { }
        return "w_default";
    }

    private static List<Tx> read(Context ctx, String key) {
        List<Tx> out = new ArrayList<>();
        String s = prefs(ctx).getString(key, "");
        // A missing key and an empty string both yield an empty list.
        if (s == null || s.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(Tx.from(o));
            }
        } catch (Exception ignored) { }
        sortDesc(out);
        return out;
    }

    private static void write(Context ctx, String key, List<Tx> list) {
        sortDesc(list);
        JSONArray arr = new JSONArray();
        int n = Math.min(list.size(), MAX);
        for (int i = 0; i < n; i++) arr.put(list.get(i).json());
        // apply writes to disk asynchronously; later reads in this process see the new value at
        // once.
        prefs(ctx).edit().putString(key, arr.toString()).apply();
    }

    private static void sortDesc(List<Tx> list) {
        Collections.sort(list, new Comparator<Tx>() {
            // Newest first by ts; Collections.sort is stable, so records with equal ts keep their
            // relative order.
            public int compare(Tx a, Tx b) { return Long.compare(b.ts, a.ts); }
        });
    }

    /** 追加一笔（通常是待确认的发送 / 授权 / 兑换）。同哈希去重覆盖 */
    public static synchronized void add(Context ctx, Tx t) {
        if (t == null) return;
        // A record with no timestamp is stamped with the current time, which places it at the head
        // after sorting.
        if (t.ts <= 0) t.ts = System.currentTimeMillis();
        String key = key(ctx);
        List<Tx> list = read(ctx, key);
        // A record with the same hash, compared ignoring case, is replaced rather than duplicated.
        // Only the first match is removed, and records without a hash are always added.
        if (t.hash != null && !t.hash.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (t.hash.equalsIgnoreCase(list.get(i).hash)) { list.remove(i); break; }
            }
        }
        list.add(0, t);
        write(ctx, key, list);
    }

    /** 当前钱包的记录列表；type 为 null 表示全部，否则按类型过滤 */
    public static List<Tx> list(Context ctx, String type) {
        List<Tx> all = read(ctx, key(ctx));
        if (type == null) return all;
        List<Tx> out = new ArrayList<>();
        // The type match is exact and case-sensitive.
        for (Tx t : all) if (type.equals(t.type)) out.add(t);
        return out;
    }

    /** 当前钱包记录总数 */
    public static int count(Context ctx) {
        // Parses the whole bucket just to count it.
        return read(ctx, key(ctx)).size();
    }

    /** 把仍是「待确认」的 EVM 哈希查回执：成功→ok，失败→failed，仍无回执→保持 */
    public static void refreshPending(Context ctx) {
        String key = key(ctx);
        List<Tx> list = read(ctx, key);
        boolean dirty = false;
        // Receipt lookups run outside the lock, one network call per pending EVM record that has a
        // hash.
        for (Tx t : list) {
            if (!S_PENDING.equals(t.status)) continue;
            if (t.hash == null || t.hash.isEmpty()) continue;
            Chain c = t.chain();
            if (!Chains.isEvm(c)) continue;
            try {
                String st = RpcClient.receiptStatus(c, t.hash);
                if (st == null) continue;
                // Any receipt status other than 0x1 counts as failed. A null status means no
                // receipt yet and leaves the record pending.
                t.status = "0x1".equals(st) ? S_OK : S_FAIL;
                dirty = true;
            } catch (Exception ignored) { /* 查询失败保持待确认，下次再查 */ }
        }
        // 查回执要联网，其间 add 可能写入了新记录：回写前重读最新列表，只把查到的状态按哈希并进去
        synchronized (TxStore.class) {
            // Re-reading under the lock picks up records added during the lookups. Only records
            // still pending in the fresh list take a resolved status from a hash match, so newer
            // states are not overwritten.
            List<Tx> now = read(ctx, key);
            for (Tx n : now) {
                if (!S_PENDING.equals(n.status) || n.hash.isEmpty()) continue;
                for (Tx t : list) if (!S_PENDING.equals(t.status) && n.hash.equalsIgnoreCase(t.hash)) n.status = t.status;
            }
            list = now;
            // Nothing is written when no lookup resolved, so a pass with no receipts leaves
            // storage untouched.
            if (dirty) write(ctx, key, list);
        }
    }

    /** 按哈希更新对应记录的状态与区块高度 */
    public static void markByHash(Context ctx, String hash, String status, long block) {
        if (hash == null || hash.isEmpty()) return;
        String key = key(ctx);
        List<Tx> list = read(ctx, key);
        boolean dirty = false;
        for (Tx t : list) {
            // Every record with this hash is updated, not just the first.
            if (!hash.equalsIgnoreCase(t.hash)) continue;
            // A null or empty status, or a block of 0 or less, leaves that field unchanged, so
            // callers can update just one of the two.
            if (status != null && !status.isEmpty() && !status.equals(t.status)) {
                t.status = status; dirty = true;
            }
            if (block > 0 && t.block != block) { t.block = block; dirty = true; }
        }
        if (dirty) write(ctx, key, list);
    }

    /**
     * Clears the buckets of every wallet, unlike clearFor.
     */
    public static void clear(Context ctx) { prefs(ctx).edit().clear().apply(); }

    /** 删除指定钱包的记录；只移除该钱包，其他钱包桶保留。 */
    public static void clearFor(Context ctx, String walletId) {
        if (walletId == null || walletId.isEmpty()) return;
        // Uses the same w_ prefix as key, so walletId must be the profile id for the right bucket
        // to be removed.
        prefs(ctx).edit().remove("w_" + walletId).apply();
    }
}
