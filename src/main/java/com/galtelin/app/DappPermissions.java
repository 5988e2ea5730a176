/*
 * Stores connected-site records as one JSON array string in a private SharedPreferences file, plus
 * a separate default-wallet id. Each public call re-reads and re-parses the whole array. Mutations
 * rebuild the list in memory and write it back in full. Origins are matched case-insensitively.
 * walletIdFor uses the stored default only while WalletSession still lists that wallet, and
 * otherwise falls back to the active profile.
 */
package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * dapp 连接授权管理：按 origin 记录已连接的链、钱包与连接时间。
 */
public final class DappPermissions {

  private static final String PREF = "galtelin_dapp";
  private static final String KEY_SITES = "sites";
  private static final String KEY_WALLET = "default_wallet";

  private DappPermissions() {}

  /**
   * A fresh Site starts on chain id 1 with empty origin and wallet, the same defaults read()
   * applies to missing fields.
   */
  public static final class Site {
    public String origin = "";
    public long chainId = 1;
    public long connectedAt;
    public String walletId = "";

    /**
     * Falls back to the raw origin when it has no parsable host.
     */
    public String host() {
      try {
        URI u = new URI(origin);
        return u.getHost() == null ? origin : u.getHost();
      } catch (Exception e) {
        return origin;
      }
    }
  }

  /**
   * Uses the application context, so the same file is reached from any caller's context.
   */
  private static SharedPreferences prefs(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  /**
   * Returns new Site objects on each call, so changing them has no lasting effect unless they are
   * passed through write. A malformed entry ends parsing and keeps the sites read before it.
   */
  private static List<Site> read(Context ctx) {
    List<Site> out = new ArrayList<>();
    try {
      JSONArray a = new JSONArray(prefs(ctx).getString(KEY_SITES, "[]"));
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        Site s = new Site();
        s.origin = o.optString("origin");
        s.chainId = o.optLong("chainId", 1);
        s.connectedAt = o.optLong("at", 0);
        s.walletId = o.optString("wallet", "");
        out.add(s);
      }
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * Stores time under "at" and wallet under "wallet", the keys read() expects. apply() saves
   * asynchronously.
   */
  private static void write(Context ctx, List<Site> list) {
    JSONArray a = new JSONArray();
    try {
      for (Site s : list) {
        JSONObject o = new JSONObject();
        o.put("origin", s.origin);
        o.put("chainId", s.chainId);
        o.put("at", s.connectedAt);
        o.put("wallet", s.walletId);
        a.put(o);
      }
    } catch (Exception ignored) {}
    prefs(ctx).edit().putString(KEY_SITES, a.toString()).apply();
  }

  public static List<Site> sites(Context ctx) {
    return read(ctx);
  }

  /**
   * A null origin never matches, since equalsIgnoreCase(null) is false.
   */
  public static boolean isConnected(Context ctx, String origin) {
    for (Site s : read(ctx)) if (s.origin.equalsIgnoreCase(origin)) return true;
    return false;
  }

  public static Site site(Context ctx, String origin) {
    for (Site s : read(ctx)) if (s.origin.equalsIgnoreCase(origin)) return s;
    return null;
  }

  /**
   * Read-modify-write of the full list. An existing origin is updated in place with a new
   * timestamp, otherwise a new record is appended.
   */
  public static void connect(Context ctx, String origin, long chainId, String walletId) {
    List<Site> list = read(ctx);
    for (Site s : list) {
      if (s.origin.equalsIgnoreCase(origin)) {
        s.chainId = chainId;
        s.connectedAt = System.currentTimeMillis();
        s.walletId = walletId;
        write(ctx, list);
        return;
      }
    }
    Site s = new Site();
    s.origin = origin;
    s.chainId = chainId;
    s.connectedAt = System.currentTimeMillis();
    s.walletId = walletId;
    list.add(s);
    write(ctx, list);
  }

  public static void disconnect(Context ctx, String origin) {
    List<Site> list = read(ctx);
    // Iterating backwards keeps indices of unvisited items stable after a removal, so every record
    // with a matching origin is removed.
    for (int i = list.size() - 1; i >= 0; i--) {
      if (list.get(i).origin.equalsIgnoreCase(origin)) list.remove(i);
    }
    write(ctx, list);
  }

  public static void disconnectAll(Context ctx) {
    write(ctx, new ArrayList<Site>());
  }

  // —— 默认钱包 ——
  public static String defaultWallet(Context ctx) {
    return prefs(ctx).getString(KEY_WALLET, "");
  }

  public static void setDefaultWallet(Context ctx, String walletId) {
    // null is stored as "", which walletIdFor treats as no default.
    prefs(ctx).edit().putString(KEY_WALLET, walletId == null ? "" : walletId).apply();
  }

  /** 解析 dapp 应使用的钱包 id：优先默认钱包（仍存在时），否则当前钱包。 */
  public static String walletIdFor(Context ctx) {
    String def = defaultWallet(ctx);
    if (def != null && !def.isEmpty()) {
      for (WalletProfile p : WalletSession.get(ctx).wallets()) {
        if (p.id.equals(def)) return def;
      }
    }
    WalletProfile cur = WalletSession.get(ctx).getProfile();
    return cur == null ? "" : cur.id;
  }
}
