/*
 * Keeps the in-memory wallet list, the active wallet id and a copy of the unlock password. It
 * stores them as one JSON document sealed by Vault. unlock must succeed, or initWith must run,
 * before any change, since persist needs the password. Each change rewrites the whole sealed
 * document through WalletStore. The active id is also stored on its own in the store, and that
 * copy wins when loading. lock wipes the password and empties memory.
 */
package com.galtelin.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 钱包集合的生命周期管理。
 *
 * 在保险库里以一段 JSON 持久化全部钱包，用口令整体加密。进出需先 unlock。
 * 含助记词的 JSON 先经 Vault 加密，落盘的只是保险库 blob。
 */
public final class WalletManager {

    /**
     * Format marker written on save under key "v"; parse does not read it.
     */
    private static final String TAG_VERSION = "v";
    private static final int FORMAT = 1;

    private final WalletStore store;
    private List<WalletProfile> wallets = new ArrayList<>();
    private String activeId;
    /**
     * Holds a clone, so the caller may wipe its own array without breaking later saves.
     */
    private char[] password;   // persist() 加密用；锁定时擦除

    public WalletManager(WalletStore store) { this.store = store; }

    /** 保险库已用口令解锁且含有钱包。 */
    public boolean isUnlocked() { return password != null && !wallets.isEmpty(); }

    /**
     * 用 `pw` 解锁。已是新格式就解析钱包；否则把旧的助记词 blob
     * 迁移成单个「主钱包」。
     */
    public void unlock(char[] pw) throws Exception {
        // The new-format blob is preferred; the legacy blob is read only when no new blob exists.
        String newBlob = store.loadWalletsBlob();
        if (newBlob != null) {
            parse(Vault.open(pw, newBlob));
            password = pw.clone();
            return;
        }
        String legacy = store.loadVaultBlob();
        // Having no blob of either kind is reported the same way as a wrong password.
        if (legacy == null) throw new Vault.WrongPassword();
        String payload = Vault.open(pw, legacy);  // 可能是助记词本身，也可能是 JSON
        // Set before persist, which throws without a password.
        password = pw.clone();
        if (looksLikeJson(payload)) {
            parse(payload);  // 旧的多钱包 JSON 直接迁移
        } else {
            // A legacy non-JSON payload is treated as a bare mnemonic and becomes one backed-up
            // identity wallet, which is also made active.
            WalletProfile main = new WalletProfile();
            main.type = "identity"; main.source = "mnemonic";
            main.mnemonic = payload.trim();
            main.name = "主钱包"; main.backedUp = true;
            wallets = new ArrayList<>();
            wallets.add(main);
            activeId = main.id;
        }
        // Saving before clearing means that if persist throws, the legacy blob still exists and
        // the next unlock can retry the migration.
        persist();                     // 迁移为新格式
        store.clearVaultBlob();
    }

    private boolean looksLikeJson(String s) {
        String t = s.trim(); return t.startsWith("{") && t.endsWith("}");
    }

    private void parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        wallets = new ArrayList<>();
        JSONArray arr = root.optJSONArray("wallets");
        if (arr != null) for (int i = 0; i < arr.length(); i++)
            wallets.add(WalletProfile.fromJson(arr.getJSONObject(i)));
        // Order of choice: the vault's "active" value, else the first wallet, then the id stored
        // separately overrides both, then a final fallback to the first wallet if the chosen id
        // matches none.
        activeId = root.optString("active", null);
        if (activeId == null && !wallets.isEmpty()) activeId = wallets.get(0).id;
        // 存储里单独保存的当前钱包 ID 优先于保险库中的记录。
        if (store.getActiveWalletId() != null) activeId = store.getActiveWalletId();
        if (find(activeId) == null && !wallets.isEmpty()) activeId = wallets.get(0).id;
    }

    /** 把钱包集合以当前口令加密并落盘。 */
    private void persist() throws Exception {
        // Every change ends here, so every change needs the manager to have been unlocked or set
        // up with initWith.
        if (password == null) throw new IllegalStateException("保险库未解锁");
        JSONObject root = new JSONObject();
        root.put(TAG_VERSION, FORMAT);
        root.put("active", activeId == null ? "" : activeId);
        JSONArray arr = new JSONArray();
        for (WalletProfile w : wallets) arr.put(w.toJson());
        root.put("wallets", arr);
        store.saveWallets(Vault.seal(password, root.toString()));
        // The active id is mirrored to the store so parse and setActive stay consistent with it.
        if (activeId != null) store.setActiveWalletId(activeId);
    }

    /** 口令检查：口令对则正常返回；否则抛 WrongPassword（不修改任何状态）。 */
    public void verify(char[] pw) throws Vault.WrongPassword {
        // Checks the password against whichever blob exists, without parsing or touching any
        // field; Vault.open throws WrongPassword on a mismatch.
        String blob = store.loadWalletsBlob();
        if (blob == null) blob = store.loadVaultBlob();
        if (blob == null) throw new Vault.WrongPassword();
        Vault.open(pw, blob);
    }

    /** 擦除内存中的口令与钱包（上锁）。 */
    public void lock() {
        // Wipes the characters before dropping the reference so the password does not stay in the
        // array.
        if (password != null) { Arrays.fill(password, '\0'); password = null; }
        wallets.clear();
        activeId = null;
    }

    // ---- 访问 ----
    public List<WalletProfile> all() { return wallets; }

    public WalletProfile find(String id) {
        // An id that matches no wallet, including a null id, returns null.
        for (WalletProfile w : wallets) if (w.id.equals(id)) return w;
        return null;
    }

    public WalletProfile active() {
        WalletProfile a = find(activeId);
        // Falls back to the first wallet when activeId is unset or stale; returns null only for an
        // empty list.
        return a != null ? a : (wallets.isEmpty() ? null : wallets.get(0));
    }

    public void setActive(String id) {
        if (find(id) == null) throw new IllegalArgumentException("钱包不存在");
        activeId = id;
        // Only the stored id changes; the sealed document keeps its old "active" value until the
        // next persist, and parse prefers the stored id anyway.
        store.setActiveWalletId(id);   // 无需重写口令保险库
    }

    /** 钱包数量。 */
    public int count() { return wallets.size(); }

    // ---- 变更 ----

    /** 追加一个钱包；若原本为空就设为 active。 */
    public void add(WalletProfile w) throws Exception {
        // Watch and hardware wallets may lack an EVM address; any other kind must derive one.
        if (w.evmAddress() == null && !w.isWatch() && !w.isHardware())
            throw new IllegalArgumentException("该钱包无法派生 EVM 地址");
        wallets.add(w);
        // The first wallet added to an empty manager becomes active.
        if (activeId == null) activeId = w.id;
        persist();
    }

    /** 用首个钱包（以及调用方选择的口令）完成首次创建/导入。无旧保险库可解锁——这是首创。 */
    public void initWith(WalletProfile w, char[] pw) throws Exception {
        // Replaces whatever list was in memory with just this wallet.
        this.password = pw.clone();
        wallets = new ArrayList<>();
        wallets.add(w);
        activeId = w.id;
        persist();
    }

    /** 用与 `p.id` 匹配的条目覆盖。 */
    public void update(WalletProfile p) throws Exception {
        for (int i = 0; i < wallets.size(); i++) {
            // Replaces the entry by id and saves at once; an unknown id throws without saving.
            if (wallets.get(i).id.equals(p.id)) { wallets.set(i, p); persist(); return; }
        }
        throw new IllegalArgumentException("钱包不存在");
    }

    /** 重命名。 */
    public void rename(String id, String name) throws Exception {
        WalletProfile w = find(id);
        if (w == null) throw new IllegalArgumentException("钱包不存在");
        // Null and whitespace-only names are rejected; accepted names are stored trimmed.
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("名字不能为空");
        w.name = name.trim();
        persist();
    }

    /** 删除钱包。若删的是 active，则选剩下的第一个。 */
    public void remove(String id) throws Exception {
        WalletProfile w = find(id);
        // Removing an unknown id does nothing and saves nothing.
        if (w == null) return;
        wallets.remove(w);
        if (id.equals(activeId))
            activeId = wallets.isEmpty() ? null : wallets.get(0).id;
        persist();
    }

    public boolean isEmpty() { return wallets.isEmpty(); }

    /** 修改口令：用旧口令验证，再以新口令重新加密钱包集合。 */
    public void changePassword(char[] oldPw, char[] newPw) throws Exception {
        if (password == null) throw new IllegalStateException("保险库未解锁");
        String blob = store.loadWalletsBlob();
        // Vault.open throws on a wrong old password before any field changes.
        Arrays.fill(Vault.open(oldPw, blob).getBytes("UTF-8"), (byte) 0); // 校验旧口令
        char[] old = password;
        // The new password is swapped in for persist, and the old one is restored if persist
        // fails; the old array is wiped only after a successful save.
        password = newPw.clone();
        try { persist(); }
        catch (Exception e) { password = old; throw e; } // 持久化失败则回滚口令
        Arrays.fill(old, '\0');
    }

    /** 擦除助记词与私钥。 */
    public static void scrub(WalletProfile p) {
        // Clears the secret fields only on this object; nothing is saved.
        if (p == null) return;
        p.mnemonic = null;
        p.privKeyHex = null;
    }
}
