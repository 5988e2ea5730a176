/*
 * Stores wallet data and user preferences in two private SharedPreferences files, so clear() can
 * empty the wallet file while settings remain. Whether a wallet exists is judged from three keys
 * of different generations (wallets blob, vault blob, legacy mnemonic). hasWallet, hasPassword and
 * needsPasswordSetup differ only in which of those keys they require. Removals of wallet data and
 * saveWallets use synchronous commit, while the other setters use asynchronous apply. The two
 * favorite lists are JSON array strings in the settings file: list parses them and toggle rewrites
 * them whole.
 */
package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 本机持久化：钱包保险库 blob 与各项偏好（SharedPreferences）。
 *
 * <p>钱包数据（会被 clear() 整体删除）与偏好设置分两个文件存。三代钱包数据：
 * 最早的明文助记词（legacy，需设置支付密码迁移）、旧版口令保险库（vault）、新版钱包集合（wallets）。
 */
public class WalletStore {

    /**
     * The wallet-side file holds the keys from K_WALLETS to K_NOTE and is the one emptied by
     * clear(); the settings file holds the rest.
     */
    private static final String PREF_WALLET = "galtelin_wallet";
    private static final String PREF_SETTINGS = "galtelin_settings";

    private static final String K_WALLETS = "wallets_blob";
    private static final String K_VAULT = "vault_blob";
    private static final String K_LEGACY = "mnemonic";
    private static final String K_ACTIVE = "active_id";
    private static final String K_BACKED_UP = "backed_up";
    /**
     * Prefix for per-transaction notes; the full key is this prefix plus the lowercased hash, e.g.
     * note_0xabc.
     */
    private static final String K_NOTE = "note_";

    private static final String K_CHAIN = "chain_id";
    private static final String K_CURRENCY = "currency";
    private static final String K_LANG = "lang";
    private static final String K_DARK = "dark";
    private static final String K_SCHEME = "scheme";
    private static final String K_HIDE_SMALL = "hide_small";
    private static final String K_HIDE_BALANCE = "hide_balance";
    private static final String K_AUTO_LOCK = "auto_lock_min";
    private static final String K_FAV = "fav_coins";
    private static final String K_DAPP_FAV = "fav_dapps";

    private final Context app;
    private final SharedPreferences wallet;
    private final SharedPreferences prefs;

    public WalletStore(Context ctx) {
        // The application context is kept so the store does not hold on to the caller's Activity;
        // the passed context is used only when no application context is returned.
        app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        wallet = app.getSharedPreferences(PREF_WALLET, Context.MODE_PRIVATE);
        prefs = app.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
    }

    /* ---- 钱包与保险库 ---- */

    public boolean hasWallet() {
        // A legacy mnemonic alone still counts as a wallet, so this can be true while
        // hasPassword() is false, which is the case needsPasswordSetup() reports.
        return wallet.contains(K_WALLETS) || wallet.contains(K_VAULT) || wallet.contains(K_LEGACY);
    }

    /** 已有口令保险库（新版或旧版）。 */
    public boolean hasPassword() { return wallet.contains(K_WALLETS) || wallet.contains(K_VAULT); }

    /** 旧版明文助记词还在、却没有保险库：需先设置支付密码完成迁移。 */
    public boolean needsPasswordSetup() { return wallet.contains(K_LEGACY) && !hasPassword(); }

    public String loadLegacyMnemonic() { return wallet.getString(K_LEGACY, null); }

    /**
     * commit blocks until the removal is written, so the legacy key is already gone from disk when
     * this returns.
     */
    public void dropLegacy() { wallet.edit().remove(K_LEGACY).commit(); }

    public void setBackedUp(boolean backedUp) { wallet.edit().putBoolean(K_BACKED_UP, backedUp).apply(); }

    public String loadWalletsBlob() { return wallet.getString(K_WALLETS, null); }

    public String loadVaultBlob() { return wallet.getString(K_VAULT, null); }

    public void clearVaultBlob() { wallet.edit().remove(K_VAULT).commit(); }

    /** 同步写盘：保险库丢了钱包就丢了。 */
    public void saveWallets(String blob) {
        // commit returns false when the write fails; turning that into an exception stops a caller
        // from carrying on as if the blob were stored.
        if (!wallet.edit().putString(K_WALLETS, blob).commit()) throw new IllegalStateException("钱包保存失败");
    }

    public String getActiveWalletId() { return wallet.getString(K_ACTIVE, null); }

    /**
     * A null id makes putString drop the key, so getActiveWalletId() returns null again.
     */
    public void setActiveWalletId(String id) { wallet.edit().putString(K_ACTIVE, id).apply(); }

    /** 默认 DApp 钱包：存在 DappPermissions 里，DApp 浏览器经 walletIdFor 读它。 */
    public String getDappWalletId() { return DappPermissions.defaultWallet(app); }

    public void setDappWalletId(String walletId) { DappPermissions.setDefaultWallet(app, walletId); }

    public void setTxNote(String txHash, String note) {
        if (txHash == null) return;
        // Hashes are lowercased with Locale.US so differently cased spellings share one note, and
        // a null note is stored as an empty string: ("0xAB", null) writes "" under note_0xab.
        wallet.edit().putString(K_NOTE + txHash.toLowerCase(Locale.US), note == null ? "" : note).apply();
    }

    /** 删除全部钱包数据（保险库、助记词、当前钱包、备注）；偏好设置保留。 */
    public void clear() { wallet.edit().clear().commit(); }

    /* ---- 偏好 ---- */

    public long getChainId() { return prefs.getLong(K_CHAIN, Chains.ETH.id); }

    public void setChainId(long chainId) { prefs.edit().putLong(K_CHAIN, chainId).apply(); }

    /** "usd" 或 "cny"。 */
    public String getCurrency() { return prefs.getString(K_CURRENCY, "usd"); }

    /**
     * A null value is stored as the default "usd" instead of removing the key.
     */
    public void setCurrency(String currency) { prefs.edit().putString(K_CURRENCY, currency == null ? "usd" : currency).apply(); }

    /** 未设置时为 null（跟随系统）。 */
    public String getLang() { return prefs.getString(K_LANG, null); }

    /**
     * Passing null removes the key, which puts getLang() back to null.
     */
    public void setLang(String lang) { prefs.edit().putString(K_LANG, lang).apply(); }

    public boolean isDark() { return prefs.getBoolean(K_DARK, false); }

    public void setDark(boolean dark) { prefs.edit().putBoolean(K_DARK, dark).apply(); }

    /** 涨跌配色："cn" 红涨绿跌，"intl" 绿涨红跌。 */
    public boolean isCnScheme() { return "cn".equals(prefs.getString(K_SCHEME, "intl")); }

    /**
     * Any stored value other than "cn", including an unset key, makes isCnScheme() return false.
     */
    public void setScheme(String scheme) { prefs.edit().putString(K_SCHEME, scheme).apply(); }

    public boolean isHideSmall() { return prefs.getBoolean(K_HIDE_SMALL, false); }

    public void setHideSmall(boolean on) { prefs.edit().putBoolean(K_HIDE_SMALL, on).apply(); }

    public boolean isHideBalance() { return prefs.getBoolean(K_HIDE_BALANCE, false); }

    public void setHideBalance(boolean on) { prefs.edit().putBoolean(K_HIDE_BALANCE, on).apply(); }

    /** 自动锁定分钟数，默认 5。 */
    public int getAutoLockMinutes() { return prefs.getInt(K_AUTO_LOCK, 5); }

    public void setAutoLockMinutes(int minutes) { prefs.edit().putInt(K_AUTO_LOCK, minutes).apply(); }

    /** 行情自选（币种符号）。 */
    public List<String> favorites() { return list(K_FAV); }

    public boolean isFavorite(String sym) { return favorites().contains(sym); }

    /** 切换自选；返回切换后的状态（true = 已收藏）。 */
    public boolean toggleFavorite(String sym) { return toggle(K_FAV, sym); }

    /** 收藏的 DApp id。 */
    public List<String> dappFavorites() { return list(K_DAPP_FAV); }

    public boolean isDappFavorite(String dappId) { return dappFavorites().contains(dappId); }

    public boolean toggleDappFavorite(String dappId) { return toggle(K_DAPP_FAV, dappId); }

    /** 只清自选与 DApp 收藏；钱包、密码、地址簿、已连接站点不动。 */
    public void resetPrefsOnly() { prefs.edit().remove(K_FAV).remove(K_DAPP_FAV).apply(); }

    /**
     * Returns a new mutable list on each call. The key defaults to "[]", and on any parse or read
     * error, whatever was collected before the failure is returned.
     */
    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (Exception ignored) { /* 损坏按空处理 */ }
        return out;
    }

    private boolean toggle(String key, String id) {
        List<String> l = list(key);
        // remove reports whether the id was present, so its negation is the new state. With
        // ["BTC"], toggling BTC removes it and returns false, while toggling ETH appends it and
        // returns true.
        boolean on = !l.remove(id);
        if (on) l.add(id);
        // The whole list is serialized again and written with apply, so insertion order is kept
        // and an id added again goes to the end.
        prefs.edit().putString(key, new JSONArray(l).toString()).apply();
        return on;
    }
}
