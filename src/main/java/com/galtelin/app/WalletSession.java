/*
 * Keeps one process-wide session over the stored wallets. It owns the WalletStore and the
 * WalletManager built on it, tracks the active profile and whether the session is unlocked, and
 * answers address and key requests for the current chain. Creation and import go through in-memory
 * temp fields: prepareCreate or setTempMnemonic first, then the other setters, and finally
 * commitTemp or commitProfile writes the profile into the unlocked vault or into a new one.
 * Unlocking, migrating, committing and switching all end in bindActive, which copies
 * manager.active() into profile and restarts the activity timer used by shouldAutoLock.
 */
package com.galtelin.app;

import android.content.Context;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;

/**
 * 多钱包会话单例。
 * 钱包本身由 WalletStore / WalletManager 保存，这里只做会话胶水。
 */
public final class WalletSession {

    /** 默认 EVM 派生路径。 */
    public static final String DERIVE_PATH = "m/44'/60'/0'/0/0";

    /**
     * Created lazily by get(); the Context passed to any later call is ignored.
     */
    private static WalletSession INSTANCE;

    private final WalletStore store;
    private final WalletManager manager;

    /**
     * Set by bindActive and cleared by lock(); the address and key getters return null while it is
     * null.
     */
    private WalletProfile profile;   // 当前钱包
    private boolean unlocked;
    /**
     * Milliseconds timestamp of the last touch(), compared in shouldAutoLock.
     */
    private long lastActive;

    // 创建/导入流程里暂存的助记词
    private String tempMnemonic;
    /**
     * Kept as an empty string rather than null so commitTemp and newMultisigProfile can copy it
     * straight into a profile.
     */
    private String tempPassphrase = "";
    private String tempName = "";
    private String tempType = WalletProfile.T_IDENTITY;
    // 多签流程里暂存的 profile
    private WalletProfile pendingProfile;

    private WalletSession(Context ctx) {
        store = new WalletStore(ctx);
        manager = new WalletManager(store);
        // The BIP39 word list is loaded before any mnemonic can be generated or validated; a
        // failure aborts construction, so get() throws and INSTANCE stays null.
        loadWordList(ctx);
        // 加载自定义 Token，并把自定义网络合并进 Chains
        TokenRepo.loadCustom(ctx);
        CustomNetRepo.applyToChains(ctx);
        lastActive = System.currentTimeMillis();
    }

    /**
     * Synchronized so that concurrent first calls build only one session.
     */
    public static synchronized WalletSession get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new WalletSession(ctx);
        return INSTANCE;
    }

    private void loadWordList(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("bip39_en.txt");
            WalletCrypto.loadWordList(in);
            in.close();
        } catch (Exception e) {
            throw new IllegalStateException("加载 BIP39 词表失败", e);
        }
    }

    public WalletStore store() { return store; }
    public WalletManager manager() { return manager; }

    /* ---- 会话状态 ---- */

    public boolean hasWallet() { return store.hasWallet(); }
    public boolean hasPassword() { return store.hasPassword(); }
    public boolean needsPasswordSetup() { return store.needsPasswordSetup(); }
    /**
     * Both conditions are required, and lock() clears both.
     */
    public boolean isUnlocked() { return unlocked && profile != null; }

    public boolean shouldAutoLock(int timeoutMinutes) {
        if (!isUnlocked()) return false;
        // A timeout of zero or less counts as expired once any millisecond has passed since the
        // last touch.
        if (timeoutMinutes <= 0) return System.currentTimeMillis() - lastActive > 0;
        // The minutes are multiplied as a long; for example, 5 minutes gives 300000 ms.
        return System.currentTimeMillis() - lastActive > timeoutMinutes * 60_000L;
    }

    public void touch() { lastActive = System.currentTimeMillis(); }

    /** 用密码解锁保险库，把当前钱包绑定进会话。密码错误时抛 WrongPassword。 */
    public void unlock(char[] password) throws Vault.WrongPassword {
        try {
            manager.unlock(password);
            bindActive();
        } catch (Vault.WrongPassword e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("保险库解析失败：" + e.getMessage(), e);
        }
    }

    /** 把旧版单钱包迁移进保险库（旧版只存了一个助记词）。 */
    public void migrateLegacy(char[] password) throws Exception {
        String legacy = store.loadLegacyMnemonic();
        if (legacy == null || legacy.trim().isEmpty())
            throw new IllegalStateException("无法读取旧钱包，请用助记词重新导入");
        WalletProfile p = new WalletProfile();
        p.mnemonic = legacy.trim();
        p.name = "主钱包";
        p.backedUp = true;
        // The vault is created before the legacy data is dropped, so if initWith throws, the old
        // mnemonic stays in place for another attempt.
        manager.initWith(p, password);
        store.dropLegacy();
        store.setBackedUp(true);
        bindActive();
    }

    public void lock() {
        // profile is cleared together with the flag so the address and key getters return null
        // after locking.
        unlocked = false;
        profile = null;
        manager.lock();
    }

    private void bindActive() {
        WalletProfile p = manager.active();
        if (p == null) throw new IllegalStateException("保险库里没有钱包");
        profile = p;
        unlocked = true;
        // Binding a wallet counts as activity, so the auto-lock timer restarts.
        touch();
    }

    /* ---- 创建/导入：暂存到内存，提交前不落盘 ---- */

    public String prepareCreate() {
        tempMnemonic = WalletCrypto.generateMnemonic(128);
        return tempMnemonic;
    }

    /** 按期望助记词词数生成暂存助记词（12/15/18/21/24）。 */
    public String prepareCreate(int words) {
        // Picks the largest strength the word count reaches: 24 or more gives 256 bits, 20 falls
        // to 192 bits (18 words), and anything under 15 gives 128 bits (12 words).
        int strength = words >= 24 ? 256 : words >= 21 ? 224 : words >= 18 ? 192 : words >= 15 ? 160 : 128;
        tempMnemonic = WalletCrypto.generateMnemonic(strength);
        return tempMnemonic;
    }

    public void setTempName(String n) { tempName = n == null ? "" : n.trim(); }
    public void setTempMnemonic(String mnemonic) {
        if (!WalletCrypto.validateMnemonic(mnemonic)) throw new IllegalArgumentException("助记词无效");
        // The raw input is validated first, then stored trimmed with runs of whitespace collapsed
        // to single spaces.
        tempMnemonic = mnemonic.trim().replaceAll("\\s+", " ");
    }
    public void setTempPassphrase(String pp) { tempPassphrase = pp == null ? "" : pp; }
    public void setTempType(String t) { tempType = t == null ? WalletProfile.T_IDENTITY : t; }
    public String getTempType() { return tempType; }

    public boolean hasTemp() { return tempMnemonic != null; }
    public String getTempMnemonic() { return tempMnemonic; }
    public String getTempPassphrase() { return tempPassphrase; }

    /** 多签流程：在内存里暂存待提交的 profile */
    public void setPendingProfile(WalletProfile p) { pendingProfile = p; }
    public boolean hasPendingProfile() { return pendingProfile != null; }
    public WalletProfile getPendingProfile() { return pendingProfile; }

    /** 提交暂存助记词为一个新钱包，并加密保存。单网络钱包记下当前链。 */
    public void commitTemp(char[] password) throws Exception {
        // Only the mnemonic is required; name, passphrase and type fall back to their defaults if
        // they were never set.
        if (tempMnemonic == null) throw new IllegalStateException("没有待保存的助记词");
        WalletProfile p = new WalletProfile();
        p.mnemonic = tempMnemonic;
        p.passphrase = tempPassphrase;
        p.type = tempType;
        // A single-network wallet records the chain that is selected at commit time.
        if (WalletProfile.T_SINGLE.equals(tempType)) p.chainId = getChain().id;
        // Without a custom name, the first wallet gets the main-wallet name and later ones are
        // numbered count + 1, so with two wallets stored the new one is 钱包 3.
        p.name = tempName.isEmpty() ? (manager.count() == 0 ? "主钱包" : "钱包 " + (manager.count() + 1)) : tempName;
        p.backedUp = true;
        commitProfile(p, password);
    }

    /** 用暂存助记词构造一个新的多签 profile（type=multisig），尚不落盘。 */
    public WalletProfile newMultisigProfile(int m, int n) {
        WalletProfile p = new WalletProfile();
        // Reads the temp mnemonic without clearing it; it is cleared only when the profile later
        // goes through commitProfile.
        p.mnemonic = tempMnemonic;
        p.passphrase = tempPassphrase;
        p.type = WalletProfile.T_MULTISIG;
        p.multisigM = m;
        p.multisigN = n;
        p.name = tempName.isEmpty() ? "多签钱包" : tempName;
        p.backedUp = true;
        return p;
    }

    /** 把任意 profile 落盘：解锁态就就地加，否则新建保险库 */
    public void commitProfile(WalletProfile p, char[] password) throws Exception {
        // When unlocked, the password is not used: the profile joins the open vault and becomes
        // active.
        if (manager.isUnlocked()) {
            manager.add(p);
            manager.setActive(p.id);
        } else {
            // Otherwise a new vault is initialised with this profile and the given password.
            manager.initWith(p, password);
            store.setBackedUp(true);
        }
        // Mnemonic and passphrase are cleared only after the save has succeeded; tempName and
        // tempType keep their values.
        tempMnemonic = null;
        tempPassphrase = "";
        bindActive();
    }

    /* ---- 钱包切换 ---- */

    public void switchWallet(String id) {
        manager.setActive(id);
        bindActive();
    }

    public List<WalletProfile> wallets() { return manager.all(); }

    /* ---- 当前钱包信息（绑定到当前链 ns）---- */

    public WalletProfile getProfile() { return profile; }

    /**
     * Maps the current chain to the key that WalletProfile.addressFor and privateKeyFor branch on.
     */
    private String chainKey() { return Multichain.chainKeyOf(getChain()); }

    /** 当前链上的地址（按当前链的命名空间）。 */
    public String getAddress() { return profile == null ? null : profile.addressFor(chainKey()); }

    /** 某条链上的地址。 */
    public String getAddressFor(Chain c) { return profile == null ? null : profile.addressFor(Multichain.chainKeyOf(c)); }

    /** 当前链上的私钥（按命名空间派生路径）。 */
    public BigInteger getPrivateKey() {
        // Private keys require the unlocked flag as well as a profile, while the address getters
        // need only a profile.
        if (!unlocked || profile == null) return null;
        return profile.privateKeyFor(chainKey());
    }

    /** 某条链上的私钥（在该链的 ns 下派生） */
    public BigInteger getPrivateKeyFor(Chain c) {
        if (!unlocked || profile == null) return null;
        return profile.privateKeyFor(Multichain.chainKeyOf(c));
    }

    public String getMnemonic() { return unlocked && profile != null ? profile.mnemonic : null; }

    /** Solana ed25519 签名私钥。未解锁或当前钱包没有助记词时返回 null。 */
    public byte[] getSolPrivateKey() {
        // A mnemonic is required because the Solana key is derived from the seed, so wallets
        // imported from a private key get null.
        if (!unlocked || profile == null || profile.mnemonic == null) return null;
        return Multichain.solPrivateKey(profile.seed(), profile.accountIndex);
    }

    /** 当前链（链 id 存在 store 里）。 */
    public Chain getChain() { return Chains.byId(store.getChainId()); }

    /**
     * A null chain is ignored, leaving the stored chain id unchanged.
     */
    public void setChain(Chain c) { if (c != null) store.setChainId(c.id); }

    /* ---- 销毁 ---- */

    /** 删除全部钱包数据。 */
    public void wipe() {
        // Storage is cleared first, then lock() drops the in-memory profile and the manager's
        // unlocked state.
        store.clear();
        lock();
        tempMnemonic = null;
        tempPassphrase = "";
    }
}
