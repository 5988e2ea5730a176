/*
 * Keeps a process-wide Chinese/English string table and the current UI language. build() fills
 * TABLE once when the class initializes. load or apply reads the stored language through
 * WalletStore, and setLang changes and persists it. Both t overloads then pick column 0 or 1 of an
 * entry using the shared current field. apply has to run on an Activity for framework widgets to
 * follow the language; t only affects strings looked up through it.
 */
package com.galtelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 国际化（i18n）：中文 / English 双语。
 *
 * 设计要点
 * ---------
 * 1. 单进程静态表 + 标签文本 key。t(key) 即可取当前语言字符串，未命中时返回 key 本身或调用方给的兜底文本。
 * 2. 当前语言通过 WalletStore 读写。
 * 3. apply() 把 Locale 注入 Activity 的 Configuration，使未调用 t() 的系统控件也跟着切换语言。
 */
public final class I18n {

    private static final String PREF = "galtelin_i18n";
    private static final String KEY = "lang";
    /**
     * These language codes are used in memory and are also the values persisted through
     * WalletStore; any other code is folded into ZH.
     */
    public static final String ZH = "zh";
    public static final String EN = "en";

    /**
     * Shared state read by every t call. It starts as ZH, so lookups before load or apply return
     * Chinese. It only ever holds ZH or EN because load and setLang both normalize.
     */
    private static String current = ZH;

    private I18n() {}

    /** 每条目 zh / en 顺序固定。 */
    private static final Map<String, String[]> TABLE = new LinkedHashMap<>();
    static { build(); }

    /**
     * Called from the static initializer placed after the TABLE declaration. Static initializers
     * run top to bottom, so TABLE is already a map when put is reached.
     */
    private static void build() {
        // ---- 通用 ----
        put("tab.assets",     "资产",      "Assets");
        put("tab.discover",   "发现",      "Discover");
        put("tab.security",   "安全",      "Security");
        put("tab.me",         "我的",      "Me");
        put("action.back",    "返回",      "Back");
        put("action.cancel",  "取消",      "Cancel");
        put("action.ok",      "确定",      "OK");
        put("action.save",    "保存",      "Save");
        put("action.confirm", "确认",      "Confirm");
        put("action.copy",    "复制",      "Copy");
        put("action.delete",  "删除",      "Delete");
        put("action.refresh", "刷新",      "Refresh");
        put("action.scan",    "扫一扫",    "Scan");
        put("action.retry",   "重试",      "Retry");

        // ---- 我的页 ----
        put("settings.title",      "设置",        "Settings");
        put("settings.wallet",     "钱包管理",    "Wallets");
        put("settings.addtoken",   "添加代币",    "Add token");
        put("settings.nft",        "NFT 资产",    "NFTs");
        put("settings.security",   "安全中心",    "Security center");
        put("settings.network",    "节点与网络",  "Nodes & networks");
        put("settings.backup",     "备份助记词",  "Back up phrase");
        put("settings.autolock",   "自动锁屏",    "Auto lock");
        put("settings.currency",   "计价货币",    "Currency");
        put("settings.language",   "语言",        "Language");
        put("settings.changepwd",  "修改支付密码","Change password");
        put("settings.coldsign",   "冷钱包签名",  "Cold signing");
        put("settings.sync",       "钱包同步",    "Wallet sync");
        put("settings.multisig",   "多签提案",    "Multisig");
        put("settings.update",     "检查更新",    "Check updates");
        put("settings.clear",      "清除钱包",    "Erase wallet");
        put("settings.about",      "关于",        "About");

        // ---- 安全中心 ----
        put("sec.title",        "安全中心",      "Security center");
        put("sec.approvals",    "授权检测",      "Approvals");
        put("sec.risk",         "风险合约库",    "Risk registry");
        put("sec.biometric",    "生物识别解锁",  "Biometric unlock");
        put("sec.transaction",  "交易确认",      "Transaction confirm");

        // ---- 发现 ----
        put("discover.title",     "发现",      "Discover");
        put("discover.dapps",     "DApp 商店", "DApp store");
        put("discover.browser",   "DApp 浏览器", "DApp browser");
        put("discover.connected", "已连接网站","Connected sites");

        // ---- 授权检测 ----
        put("approval.title",    "授权检测",   "Token approvals");
        put("approval.scan",     "开始扫描",   "Scan");
        put("approval.revoke",   "撤销",       "Revoke");
        put("approval.revokeall","一键撤销高风险", "Revoke all high risk");
        put("approval.empty",    "没有发现有效授权", "No active approvals");

        // ---- NFT 资产 ----
        put("nft.title",   "NFT 资产", "NFTs");
        put("nft.add",     "添加 NFT", "Add NFT");
        put("nft.send",    "发送",     "Send");
        put("nft.owned",   "持有",     "Owned");
        put("nft.notowned","未持有",   "Not owned");

        // ---- 转账 / 网络费速度 ----
        put("send.title",      "转账",    "Send");
        put("send.to",         "收款地址","Recipient");
        put("send.amount",     "金额",    "Amount");
        put("send.fee",        "网络费",  "Network fee");
        put("send.next",       "下一步",  "Next");
        put("send.sign",       "签名并发送", "Sign & send");
        put("send.speed",      "到账速度","Speed");
        put("send.slow",       "慢",      "Slow");
        put("send.normal",     "标准",    "Normal");
        put("send.fast",       "快",      "Fast");

        // ---- 冷钱包 ----
        put("cold.title",   "冷钱包签名", "Cold signing");
        put("cold.step1",   "第一步 · 生成待签码", "Step 1 · Build request");
        put("cold.step2",   "第二步 · 冷钱包扫码签名", "Step 2 · Sign offline");
        put("cold.step3",   "第三步 · 扫回执广播", "Step 3 · Broadcast");

        // ---- 钱包同步 ----
        put("sync.title",   "钱包同步", "Wallet sync");
        put("sync.code",    "配对码",   "Pairing code");

        // ---- 多签 ----
        put("ms.title",     "多签提案",  "Multisig proposals");
        put("ms.new",       "新建提案",  "New proposal");
        put("ms.progress",  "签名进度",  "Signatures");
        put("ms.export",    "导出提案包","Export bundle");

        // ---- 支付密码 ----
        put("pwd.title",     "支付密码",  "Payment password");
        put("pwd.unlock",    "解锁钱包",  "Unlock wallet");
        put("pwd.old",       "原密码",    "Current password");
        put("pwd.new",       "新密码",    "New password");
        put("pwd.repeat",    "再次输入",  "Repeat");

        // ---- 语言 ----
        put("lang.title",    "语言",      "Language");
        // Both columns hold the same text, so each language's own name reads the same whichever
        // language is active.
        put("lang.zh",       "简体中文",  "简体中文");
        put("lang.en",       "English",   "English");
        put("lang.note",     "切换后界面会重建以生效",
                            "The UI reloads to apply the change");
    }

    /**
     * Chinese goes at index 0 and English at index 1, the order both t overloads rely on. Putting
     * an existing key again replaces the earlier pair and does not grow size().
     */
    private static void put(String key, String zh, String en) {
        TABLE.put(key, new String[]{zh, en});
    }

    // ---- 公开 API ----

    /** 从 WalletStore 读取当前语言；非 en 一律视为 zh。 */
    public static void load(Context c) {
        current = new WalletStore(c).getLang();
        // Any stored value other than "en", including null, becomes ZH, because EN.equals(null) is
        // false.
        if (!EN.equals(current)) current = ZH;
    }

    public static String lang() { return current; }

    public static boolean isEnglish() { return EN.equals(current); }

    public static void setLang(Context c, String lang) {
        // Normalizes before persisting, so setLang(c, "fr") selects and stores ZH.
        current = EN.equals(lang) ? EN : ZH;
        new WalletStore(c).setLang(current);
    }

    /** 重新读取语言，并把对应 Locale 注入默认 Locale 与 Activity 的 Configuration。 */
    public static void apply(Activity a) {
        // Reloads from storage first, so the locale follows the persisted value rather than an
        // unsaved in-memory one.
        load(a);
        Locale l = isEnglish() ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        // Changing the JVM default also affects locale-sensitive calls such as String.format and
        // no-argument toLowerCase() elsewhere in the process.
        Locale.setDefault(l);
        // Copies the current Configuration so density, orientation and other fields are kept and
        // only the locale changes.
        Configuration cfg = new Configuration(a.getResources().getConfiguration());
        cfg.setLocale(l);
        a.getResources().updateConfiguration(cfg, a.getResources().getDisplayMetrics());
    }

    /** 取当前语言下 key 对应字符串；未命中返回 key 本身。 */
    public static String t(Context c, String key) {
        String[] v = TABLE.get(key);
        // The Context is not consulted; the result depends only on TABLE and current. For example,
        // "tab.me" gives "Me" in English and "我的" in Chinese, and an unknown "foo" comes back as
        // "foo".
        return v == null ? key : (isEnglish() ? v[1] : v[0]);
    }

    /** 静态便捷入口：未命中返回 fallback。 */
    public static String t(String key, String fallback) {
        String[] v = TABLE.get(key);
        // Same lookup as the other overload, differing only on a miss. For example, t("x.unknown",
        // "Retry") returns "Retry", and a null fallback comes back as null.
        return v == null ? fallback : (isEnglish() ? v[1] : v[0]);
    }

    /**
     * Counts distinct keys; LanguageActivity shows this number as translation coverage.
     */
    public static int size() { return TABLE.size(); }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
