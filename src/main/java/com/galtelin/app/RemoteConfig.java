/*
 * Holds the app's remotely pushed configuration in static fields and exposes read methods that the
 * rest of the app queries. load parses the JSON cached in SharedPreferences once, until clearCache
 * resets the flag. refreshAsync fetches the endpoint on a background thread, unwraps an optional
 * "data" envelope, then applies and caches the result under the class lock. apply clears every
 * collection and the transfer limits before refilling them, so a key dropped from a new document
 * falls back to its default. Lookups lean permissive: an unknown chain, token, DApp, engine,
 * feature, protection or rule id reads as on.
 */
package com.galtelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 远程配置客户端（数据落地，前端各处读这里）。
 *
 * <p>内容：引擎开关、功能开关、转账限额、远程风控(防护开关/规则/黑名单)、DApp 下架/热门与网址规则、
 * 内置浏览器风控、链 & 代币 上架/风险、提示文案、维护模式、版本策略。
 * 拉取公开配置端点后整体覆盖内存 + 落盘缓存。
 */
public final class RemoteConfig {

  /**
   * Static-only holder; the private constructor blocks instances.
   */
  private RemoteConfig() {}

  private static final String URL = "https://wallet-config.example/admin/api/public/config";
  /**
   * SharedPreferences file and key for the last fetched root JSON: load reads it, refreshAsync
   * writes it, clearCache removes it.
   */
  private static final String PREF = "galtelin_cfg";
  private static final String K_ROOT = "root_json";

  /** 提示文案：lv 缺省 info。 */
  public static final class Notice {
    /**
     * text is never empty because apply skips notices without text.
     */
    public final String text, lv;
    Notice(String text, String lv) { this.text = text; this.lv = lv; }
  }

  /**
   * Holds only chains whose "chains" entry is false; a chain missing here counts as on.
   */
  private static final Set<String> OFF_CHAINS = new HashSet<>();
  /**
   * Filled only for tokens with "on": false; tokenKey upper-cases the symbol and lower-cases the
   * chain, so "usdt" on "TRON" becomes "USDT@tron".
   */
  private static final Set<String> OFF_TOKENS = new HashSet<>(); // key: SYMBOL@chain
  /**
   * A grade is stored only when the "risk" string is non-empty; tokenRisk returns "" for anything
   * else.
   */
  private static final Map<String, String> TOKEN_RISK = new HashMap<>(); // key → 风险分级

  /**
   * Kept in document order; notices() hands out a snapshot.
   */
  private static final List<Notice> NOTICES = new ArrayList<>();

  /**
   * Names are lowercased with Locale.US here and in dappOn and dappHot, so the lookups ignore
   * case.
   */
  private static final Set<String> DAPP_OFF = new HashSet<>();   // 下架（name 小写）
  private static final Set<String> DAPP_HOT = new HashSet<>();   // 热门

  // DApp 网址规则（精确域名）。
  public static final class DomainRule {
    /**
     * host is lowercased at parse time; lv defaults to "warn" and why to "" when absent.
     */
    public final String host, lv, why;
    DomainRule(String h, String l, String w) { host = h; lv = l; why = w; }
  }
  /**
   * Scanned in order by domainVerdict, so with duplicate hosts the first entry wins.
   */
  private static final List<DomainRule> DOMAINS = new ArrayList<>();
  /**
   * Entries default to true when "on" is missing; an id absent from either map reads as on in
   * riskProtOn and riskRuleOn.
   */
  private static final Map<String, Boolean> PROT_ON = new HashMap<>();   // 防护开关 id → on
  private static final Map<String, Boolean> RULE_ON = new HashMap<>();   // 规则 id → on
  public static final class Black {
    public final String addr, label, lv;   // lv 缺省 high
    public final boolean near;             // true = 疑似仿冒（字符相似）
    Black(String a, String l, String lv, boolean near) { addr = a; label = l; this.lv = lv; this.near = near; }
  }
  /**
   * Entries from risk.blacklist, always stored with near=false; riskHit builds a separate
   * near=true copy for a similar-address hit.
   */
  private static final List<Black> BLACK = new ArrayList<>();
  /**
   * Every key under "engines" is stored; values that can't be read as booleans count as true.
   */
  private static final Map<String, Boolean> ENGINE_ON = new HashMap<>();
  // 功能开关：功能键 → on。
  private static final Map<String, Boolean> FEATURE_ON = new HashMap<>();

  // 【引擎参数】转账限额等：minSend/maxSend · dailyLimit · maxSlippage · gasFree · requireMemo。缺省=本端默认。
  public static final class Limits {
    /**
     * Immutable snapshot returned by limits(), so a caller's values don't shift when a refresh
     * reassigns the static fields.
     */
    public final double minSend, maxSend, dailyLimit, maxSlippage;
    public final boolean gasFree, requireMemo;
    Limits(double mi, double ma, double da, double sl, boolean gf, boolean rm) {
      minSend = mi; maxSend = ma; dailyLimit = da; maxSlippage = sl; gasFree = gf; requireMemo = rm;
    }
  }
  /**
   * These defaults are restored by apply before every parse and by clearCache; keep all three
   * places in step when changing them.
   */
  private static double limMin = 1, limMax = 50000, limDaily = 200000, limSlip = 5;
  private static boolean limGasFree = true, limRequireMemo = false;

  /**
   * maintain, apkVersion and minVer are set only when a "policy" object is present; apply does not
   * reset them, so a document without "policy" keeps the previous values.
   */
  private static boolean maintain;
  /**
   * Likewise updated only when a "risk" object is present.
   */
  private static boolean riskLock;
  /**
   * Like the policy fields, the browser flags change only when a "browser" object is present.
   */
  private static boolean browserWarn = true;   // 内置浏览器 警告横幅（默认开）
  private static boolean browserBlock = true;  // 内置浏览器 阻止页面跳转（默认开）
  private static boolean browserHttps = true;  // 内置浏览器 要求 https（默认开）
  private static int apkVersion;
  private static String minVer = "";
  /**
   * Taken from the root "failover", else the policy "failover", else 800; non-positive results are
   * replaced by 800.
   */
  private static int failMs = 800;

  /**
   * Makes load run at most once; clearCache sets it back to false.
   */
  private static boolean loaded;

  /** 预加载一次：读落盘缓存并解析（幂等）。 */
  public static synchronized void load(Context ctx) {
    if (loaded) return;
    loaded = true;
    // The empty default makes apply return at once when nothing has been cached yet.
    apply(prefs(ctx).getString(K_ROOT, ""));
  }

  /** 手动刷新：后台拉取 → 覆盖内存 + 落盘 → 回调 onDone（ctx 为 Activity 时在主线程）。 */
  public static void refreshAsync(final Context ctx, final Runnable onDone) {
    // Each call starts its own thread, so overlapping refreshes can finish in either order.
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          String raw = ChainApi.get(URL);
          JSONObject j = new JSONObject(raw);
          // Unwraps a {"data": {...}} envelope; if "data" is missing or not an object, the whole
          // response is used as the config root.
          if (j.has("data") && j.optJSONObject("data") != null) j = j.optJSONObject("data");
          // Applying and saving under the class lock keeps this pair from interleaving with
          // another refresh or with clearCache.
          synchronized (RemoteConfig.class) {
            apply(j.toString());
            prefs(ctx).edit().putString(K_ROOT, j.toString()).apply();
          }
        } catch (Exception ignored) {
          // 静默：拉取失败沿用上次缓存。
        }
        // onDone runs whether the fetch succeeded or failed, so the callback alone doesn't tell
        // the outcome.
        if (onDone != null) {
          if (ctx instanceof Activity) {
            ((Activity) ctx).runOnUiThread(onDone);
          } else {
            // For a non-Activity context the callback runs on this background thread.
            onDone.run();
          }
        }
      }
    }).start();
  }

  /** 解析根 JSON 到内存字段（始终重置再填，保证刷新能清掉被撤销的禁用项）。 */
  private static synchronized void apply(String json) {
    // Null or empty input leaves all current values untouched.
    if (json == null || json.isEmpty()) return;
    try {
      JSONObject root = new JSONObject(json);
      // The root is parsed before this clear, so malformed JSON throws first and leaves the
      // previous state intact.
      OFF_CHAINS.clear(); OFF_TOKENS.clear(); TOKEN_RISK.clear();
      NOTICES.clear(); DAPP_OFF.clear(); DAPP_HOT.clear(); DOMAINS.clear();
      PROT_ON.clear(); RULE_ON.clear(); BLACK.clear(); ENGINE_ON.clear(); FEATURE_ON.clear();
      limMin = 1; limMax = 50000; limDaily = 200000; limSlip = 5; limGasFree = true; limRequireMemo = false;

      JSONObject chains = root.optJSONObject("chains");      // 链 on/off
      if (chains != null) {
        Iterator<String> it = chains.keys();
        // Only an explicit false disables a chain; true or unreadable values leave it on.
        while (it.hasNext()) { String id = it.next(); if (!chains.optBoolean(id, true)) OFF_CHAINS.add(id); }
      }
      JSONArray tokens = root.optJSONArray("tokens");        // 代币 on/risk
      if (tokens != null) {
        for (int i = 0; i < tokens.length(); i++) {
          JSONObject tt = tokens.optJSONObject(i); if (tt == null) continue;
          String sym = tt.optString("sym", ""), ch = tt.optString("chain", "");
          // Tokens without a symbol are skipped; an empty chain still forms a key such as "USDT@".
          if (sym.isEmpty()) continue;
          if (!tt.optBoolean("on", true)) OFF_TOKENS.add(tokenKey(sym, ch));
          String risk = tt.optString("risk", "");
          if (!risk.isEmpty()) TOKEN_RISK.put(tokenKey(sym, ch), risk);
        }
      }
      JSONArray nts = root.optJSONArray("notices");          // 提示
      if (nts != null) {
        for (int i = 0; i < nts.length(); i++) {
          JSONObject n = nts.optJSONObject(i); if (n == null) continue;
          String text = n.optString("text", ""); if (text.isEmpty()) continue;
          NOTICES.add(new Notice(text, n.optString("lv", "info")));
        }
      }
      JSONObject policy = root.optJSONObject("policy");      // 维护 + 版本策略
      if (policy != null) {
        maintain = policy.optBoolean("maintain", false);
        apkVersion = policy.optInt("apkVersion", 0);
        minVer = policy.optString("minVer", "");
      }
      // The root value wins over the policy's; e.g. root 0 with policy 500 gives 0, which the next
      // line turns into 800.
      failMs = root.optInt("failover", policy != null ? policy.optInt("failover", 800) : 800);
      if (failMs <= 0) failMs = 800;

      JSONObject risk = root.optJSONObject("risk");          // 远程风控（防护/规则/黑名单）
      if (risk != null) {
        riskLock = risk.optBoolean("lock", false);
        JSONArray prots = risk.optJSONArray("prots");
        if (prots != null) for (int i = 0; i < prots.length(); i++) {
          JSONObject p = prots.optJSONObject(i); if (p == null) continue;
          // A repeated id keeps the last entry's value; the same holds for rules.
          String id = p.optString("id", ""); if (!id.isEmpty()) PROT_ON.put(id, p.optBoolean("on", true));
        }
        JSONArray rules = risk.optJSONArray("rules");
        if (rules != null) for (int i = 0; i < rules.length(); i++) {
          JSONObject r = rules.optJSONObject(i); if (r == null) continue;
          String id = r.optString("id", ""); if (!id.isEmpty()) RULE_ON.put(id, r.optBoolean("on", true));
        }
        JSONArray black = risk.optJSONArray("blacklist");
        if (black != null) for (int i = 0; i < black.length(); i++) {
          JSONObject b = black.optJSONObject(i); if (b == null) continue;
          String a = b.optString("addr", ""); if (a.isEmpty()) continue;
          // The label falls back to a fixed risk-address text and lv to "high"; listed entries
          // always have near=false.
          BLACK.add(new Black(a, b.optString("label", "风险地址"), b.optString("lv", "high"), false));
        }
      }
      JSONObject limits = root.optJSONObject("limits");      // 【引擎参数】转账限额（unset/无效 → 保留默认）
      if (limits != null) {
        // numOr keeps the default just restored for a missing, non-numeric or negative value, e.g.
        // "maxSend": -5 leaves 50000.
        limMin = numOr(limits, "minSend", limMin);
        limMax = numOr(limits, "maxSend", limMax);
        limDaily = numOr(limits, "dailyLimit", limDaily);
        limSlip = numOr(limits, "maxSlippage", limSlip);
        // The has() check keeps the default when the key is absent; a present but non-boolean
        // value falls back to that same default.
        if (limits.has("gasFree")) limGasFree = limits.optBoolean("gasFree", true);
        if (limits.has("requireMemo")) limRequireMemo = limits.optBoolean("requireMemo", false);
      }
      JSONObject engines = root.optJSONObject("engines");    // 引擎开关
      if (engines != null) {
        Iterator<String> it = engines.keys();
        while (it.hasNext()) { String k = it.next(); ENGINE_ON.put(k, engines.optBoolean(k, true)); }
      }
      JSONObject features = root.optJSONObject("features");  // 功能开关
      if (features != null) {
        Iterator<String> it = features.keys();
        while (it.hasNext()) { String k = it.next(); FEATURE_ON.put(k, features.optBoolean(k, true)); }
      }
      JSONArray dapps = root.optJSONArray("dapps");          // DApp 下架 / 热门
      if (dapps != null) {
        for (int i = 0; i < dapps.length(); i++) {
          JSONObject d = dapps.optJSONObject(i); if (d == null) continue;
          String name = d.optString("name", ""); if (name.isEmpty()) continue;
          // One entry can be both off and hot; the two sets are filled independently.
          if (!d.optBoolean("on", true)) DAPP_OFF.add(name.toLowerCase(Locale.US));
          if (d.optBoolean("hot", false)) DAPP_HOT.add(name.toLowerCase(Locale.US));
        }
      }
      JSONArray doms = root.optJSONArray("domains");         // DApp 网址规则
      if (doms != null) {
        for (int i = 0; i < doms.length(); i++) {
          JSONObject dm = doms.optJSONObject(i); if (dm == null) continue;
          // Lowercased here so domainVerdict's lowercased lookup matches regardless of case.
          String h = dm.optString("host", "").toLowerCase(Locale.US); if (h.isEmpty()) continue;
          DOMAINS.add(new DomainRule(h, dm.optString("lv", "warn"), dm.optString("why", "")));
        }
      }
      JSONObject br = root.optJSONObject("browser");         // 内置浏览器风控（云端可关）
      if (br != null) {
        browserWarn = br.optBoolean("warnEnabled", true);
        browserBlock = br.optBoolean("blockRedirect", true);
        browserHttps = br.optBoolean("requireHttps", true);
      }
    } catch (Exception ignore) {
      // 解析失败静默忽略。
    }
  }

  private static String tokenKey(String sym, String chain) {
    // Null parts become "", so tokenKey(null, null) is "@".
    return (sym == null ? "" : sym.toUpperCase()) + "@" + (chain == null ? "" : chain.toLowerCase());
  }

  /** JSON number 取值；缺省/非数字/负数 → 回退 def。 */
  private static double numOr(JSONObject j, String k, double def) {
    // optDouble yields NaN for a missing or non-numeric value, which serves as the fallback
    // signal.
    double v = j.optDouble(k, Double.NaN);
    return (Double.isNaN(v) || v < 0) ? def : v;
  }

  private static SharedPreferences prefs(Context c) {
    // The application context avoids holding on to an Activity; MODE_PRIVATE keeps the file to
    // this app.
    return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  // ───────── 对外读缝 ─────────

  public static boolean chainOn(String chainId) { return !OFF_CHAINS.contains(chainId); }

  public static boolean tokenOn(String sym, String chainId) {
    // True unless this exact symbol/chain pair was turned off; the same symbol on another chain is
    // unaffected.
    return !OFF_TOKENS.contains(tokenKey(sym, chainId));
  }

  /** 代币风险分级；未知 → 空。 */
  public static String tokenRisk(String sym, String chainId) {
    String r = TOKEN_RISK.get(tokenKey(sym, chainId));
    return r == null ? "" : r;
  }

  /**
   * This is a read-only copy taken under the class lock, so a later refresh does not change it.
   */
  public static synchronized List<Notice> notices() { return Collections.unmodifiableList(new ArrayList<>(NOTICES)); }

  public static boolean maintain() { return maintain; }

  /** 远程风控锁定。 */
  public static boolean riskLock() { return riskLock; }

  public static int apkVersion() { return apkVersion; }

  public static String minVer() { return minVer; }

  public static int failMs() { return failMs; }

  public static boolean dappOn(String name) {
    // A null name is looked up as "", which apply never stores, so it reads as on.
    return !DAPP_OFF.contains(name == null ? "" : name.toLowerCase(Locale.US));
  }

  public static boolean dappHot(String name) {
    // A null name is looked up as "" and so is never hot.
    return DAPP_HOT.contains(name == null ? "" : name.toLowerCase(Locale.US));
  }

  /** DApp 网址规则（精确域名）；命中 → 返回该条，否则 null。 */
  public static synchronized DomainRule domainVerdict(String host) {
    if (host == null || host.isEmpty()) return null;
    String h = host.toLowerCase(Locale.US);
    // Exact equality only: a subdomain does not match a rule for its parent host.
    for (DomainRule d : DOMAINS) if (d.host.equals(h)) return d;
    return null;
  }

  /** 内置浏览器 警告横幅开关（云端；默认开）。 */
  public static boolean browserWarn() { return browserWarn; }

  /** 内置浏览器 阻止页面跳转（云端；默认开）。 */
  public static boolean browserBlockRedirect() { return browserBlock; }

  /** 内置浏览器 要求 https（云端；默认开）。 */
  public static boolean browserRequireHttps() { return browserHttps; }

  /** 防护开关（防护 id）；缺省开。 */
  public static boolean riskProtOn(String id) {
    Boolean v = PROT_ON.get(id); return v == null || v;
  }

  /** 【引擎参数】当前转账限额快照（含默认回退）。 */
  public static Limits limits() {
    return new Limits(limMin, limMax, limDaily, limSlip, limGasFree, limRequireMemo);
  }

  /** 风控规则 id 开关；缺省开。 */
  public static boolean riskRuleOn(String id) {
    Boolean v = RULE_ON.get(id); return v == null || v;
  }

  /** 命中云端黑名单 → 返回该条（规则 r6 开时含疑似仿冒 near）；未命中 → null。 */
  public static synchronized Black riskHit(String addr) {
    // The class lock keeps a refresh's apply from clearing and refilling BLACK during the scan.
    // An exact case-insensitive match is tried first. The near-match pass runs only when rule r6
    // is on.
    if (addr == null || addr.isEmpty() || BLACK.isEmpty()) return null;
    String a = addr.toLowerCase(Locale.US);
    // Listed addresses are lowercased on each comparison, so their stored case doesn't matter.
    for (Black b : BLACK) if (b.addr.toLowerCase(Locale.US).equals(a)) return b;
    if (riskRuleOn("r6")) {
      for (Black b : BLACK) {
        // A near hit returns a new Black flagged near=true and leaves the listed entry unchanged;
        // the first similar entry in list order wins.
        if (nearAddr(a, b.addr.toLowerCase(Locale.US)))
          return new Black(b.addr, b.label, b.lv, true);
      }
    }
    return null;
  }

  /** 地址相似：等长且仅 ≤2 处不同（不含相等）。 */
  private static boolean nearAddr(String a, String b) {
    // Equal strings are excluded because the exact pass in riskHit already handles them.
    if (a.isEmpty() || b.isEmpty() || a.length() != b.length() || a.equals(b)) return false;
    int diff = 0;
    // Stops counting at the third mismatch; e.g. equal-length addresses differing in 2 positions
    // pass, 3 fail.
    for (int i = 0; i < a.length(); i++) if (a.charAt(i) != b.charAt(i) && ++diff > 2) return false;
    return true;
  }

  /** 引擎开关（engine id）；缺省开（云端未配即不阻断）。 */
  public static boolean engineOn(String id) {
    Boolean v = ENGINE_ON.get(id); return v == null || v;
  }

  /** 功能开关（功能键）；缺省开（云端未配即不阻断）。 */
  public static boolean featOn(String key) {
    Boolean v = FEATURE_ON.get(key); return v == null || v;
  }

  /** 清除落盘缓存与内存配置，恢复默认值。 */
  public static synchronized void clearCache(Context ctx) {
    // With the key removed and loaded reset, a later load finds no cache, and the defaults set
    // below stay in force.
    prefs(ctx).edit().remove(K_ROOT).apply();
    OFF_CHAINS.clear(); OFF_TOKENS.clear(); TOKEN_RISK.clear();
    NOTICES.clear(); DAPP_OFF.clear(); DAPP_HOT.clear(); DOMAINS.clear();
    PROT_ON.clear(); RULE_ON.clear(); BLACK.clear(); ENGINE_ON.clear(); FEATURE_ON.clear();
    loaded = false;
    maintain = false; riskLock = false; apkVersion = 0; minVer = ""; failMs = 800;
    limMin = 1; limMax = 50000; limDaily = 200000; limSlip = 5; limGasFree = true; limRequireMemo = false;
    browserWarn = true; browserBlock = true; browserHttps = true;
  }
}
