/*
 * Stores address-book contacts as a single JSON array string in a private SharedPreferences file.
 * Every change reads the whole list, edits it in memory and writes the whole array back. Entries
 * are matched by their id for update and removal.
 */
package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联系人仓库（地址簿）。SharedPreferences 存 JSON 数组：
 * {"id","name","address","chainId"}
 */
public final class AddressBookRepo {

    public static final class Contact {
        /**
         * Each new Contact gets a random UUID, so it never matches a stored entry unless its id is
         * overwritten.
         */
        public String id = UUID.randomUUID().toString();
        public String name = "";
        public String address = "";
        /**
         * Chain id 1 is the default both here and when a stored entry lacks chainId.
         */
        public long chainId = 1L;
        public Chain chain() { return Chains.byId(chainId); }
    }

    private static final String PREF = "galtelin_addrbook";
    private static final String KEY = "contacts";
    private AddressBookRepo() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static List<Contact> list(Context ctx) {
        List<Contact> out = new ArrayList<>();
        try {
            // A missing key parses as an empty array. A parse error stops the loop and returns
            // whatever was read before it, which may be nothing.
            JSONArray a = new JSONArray(prefs(ctx).getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Contact c = new Contact();
                // A stored entry without an id keeps the newly generated one, so its id changes on
                // every read.
                c.id = o.optString("id", c.id);
                c.name = o.optString("name", "");
                c.address = o.optString("address", "");
                c.chainId = o.optLong("chainId", 1);
                out.add(c);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static int count(Context ctx) { return list(ctx).size(); }

    public static void save(Context ctx, List<Contact> all) {
        JSONArray a = new JSONArray();
        try {
            for (Contact c : all) {
                JSONObject o = new JSONObject();
                o.put("id", c.id); o.put("name", c.name); o.put("address", c.address); o.put("chainId", c.chainId);
                a.put(o);
            }
        } catch (Exception ignored) {}
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a following list() sees the new array.
        prefs(ctx).edit().putString(KEY, a.toString()).apply();
    }

    /** 新增或按 id 更新 */
    public static boolean upsert(Context ctx, Contact c) {
        List<Contact> all = list(ctx);
        // Replaces the first entry with a matching id, otherwise appends the contact. Both paths
        // return true.
        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(c.id)) { all.set(i, c); save(ctx, all); return true; }
        all.add(c); save(ctx, all); return true;
    }

    public static void remove(Context ctx, String id) {
        List<Contact> all = list(ctx);
        // Walks backwards so that removing an element does not shift indices still to be visited.
        // Every entry with this id is removed.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id.equals(id)) all.remove(i);
        save(ctx, all);
    }

    /** 地址格式校验：EVM 链要求 0x + 40 位十六进制，其它链至少 20 个字符 */
    public static boolean valid(Chain c, String addr) {
        if (addr == null || addr.trim().isEmpty()) return false;
        addr = addr.trim();
        // EVM addresses must be "0x" followed by exactly 40 hex digits, 42 characters in total.
        // Other chains accept any trimmed string of at least 20 characters.
        if (Chains.isEvm(c)) return addr.matches("^0x[0-9a-fA-F]{40}$");
        return addr.length() >= 20;
    }
}
