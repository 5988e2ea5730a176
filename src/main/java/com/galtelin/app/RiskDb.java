package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 授权风险库：云端风险地址表 {"list":[{"address","level","reason"}]}，落盘缓存。
 *
 * <p>localBlack = 启动时从本地缓存读进来的高危地址；remoteBlack = 本次运行从云端拉到的高危地址。
 * 刷新成功后写回缓存，下次启动即成为本地表。
 */
public final class RiskDb {

    private RiskDb() {}

    private static final String URL = "https://wallet-config.example/admin/api/public/risk";
    private static final String PREF = "galtelin_risk";
    private static final String K_LIST = "list_json";

    public static final int HIGH = 3, MID = 2, LOW = 1;

    /** 评级结果：level 3 高 / 2 中 / 1 低，reason 为展示给用户的原因。 */
    public static class Verdict {
        public int level;
        public String reason;
        Verdict(int level, String reason) { this.level = level; this.reason = reason; }
    }

    private static final class Entry {
        final int level; final String reason;
        Entry(int level, String reason) { this.level = level; this.reason = reason; }
    }

    private static volatile Map<String, Entry> local = Collections.emptyMap();
    private static volatile Map<String, Entry> remote = Collections.emptyMap();

    /** 本地缓存读进内存。 */
    public static void load(Context ctx) {
        local = parse(prefs(ctx).getString(K_LIST, ""));
    }

    /** 后台刷新风险库；失败沿用缓存。 */
    public static void refreshAsync(final Context ctx) {
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String raw = ChainApi.get(URL);
                    new JSONObject(raw).getJSONArray("list");   // 格式不对就不覆盖缓存
                    prefs(app).edit().putString(K_LIST, raw).apply();
                    remote = parse(raw);
                } catch (Exception ignored) {
                    // 静默：离线时用本地缓存
                }
            }
        }, "risk-refresh").start();
    }

    /**
     * 授权评级。dbOn（云端「授权防护」开关）打开时先查风险库，命中取库里的等级与原因；
     * 否则：已知协议合约为低，未知合约无限授权为中，未知合约有限授权为低。
     */
    public static Verdict check(Chain chain, String token, String spender, boolean unlimited, boolean dbOn) {
        if (dbOn) {
            Entry e = find(spender);
            if (e == null) e = find(token);
            if (e != null) return new Verdict(e.level, e.reason);
        }
        String name = Spenders.nameOf(spender);
        if (name != null) {
            return new Verdict(LOW, "已知协议合约（" + name + "）" + (unlimited ? "，无限额度，不用时建议撤销" : ""));
        }
        if (unlimited) return new Verdict(MID, "未知合约持有无限额度授权，建议撤销");
        return new Verdict(LOW, "未知合约，有限额度");
    }

    /** 云端表里的高危地址（小写）。 */
    public static Set<String> remoteBlack() { return high(remote); }

    /** 本地缓存里的高危地址（小写）。 */
    public static Set<String> localBlack() { return high(local); }

    private static Entry find(String addr) {
        if (addr == null) return null;
        String a = addr.trim().toLowerCase(Locale.US);
        Entry e = remote.get(a);
        return e != null ? e : local.get(a);
    }

    private static Set<String> high(Map<String, Entry> m) {
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, Entry> e : m.entrySet()) if (e.getValue().level >= HIGH) out.add(e.getKey());
        return out;
    }

    private static Map<String, Entry> parse(String json) {
        Map<String, Entry> m = new HashMap<>();
        try {
            JSONArray arr = new JSONObject(json).getJSONArray("list");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String a = o.optString("address", "").trim().toLowerCase(Locale.US);
                if (a.isEmpty()) continue;
                m.put(a, new Entry(o.optInt("level", LOW), o.optString("reason", "风险库记录")));
            }
        } catch (Exception ignored) { /* 空或损坏 → 空表 */ }
        return m;
    }

    private static SharedPreferences prefs(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        return app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
