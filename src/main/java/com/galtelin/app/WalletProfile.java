/*
 * Holds one wallet's settings and key material as public mutable fields, and turns them into
 * addresses and signing keys for a chain key ("evm", "btc", "tron" or "sol"). The type and source
 * fields decide the route. Watch and hardware wallets only report their stored address. An
 * imported hex private key is used directly for every secp256k1 chain. A mnemonic goes through
 * Multichain or WalletCrypto with the account index. toJson and fromJson round-trip the fields,
 * and fromJson falls back to the same defaults as the field initializers for anything absent.
 */
package com.galtelin.app;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个钱包的完整资料。类型：identity 身份 / single 单网络 / multisig 多签 / hardware 硬件 / watch 观察。
 * 可序列化成 JSON。
 */
public final class WalletProfile {

    /**
     * Values stored in type; typeLabel maps any other value, including null, to the identity
     * label.
     */
    public static final String T_IDENTITY = "identity";
    public static final String T_SINGLE = "single";
    public static final String T_MULTISIG = "multisig";
    public static final String T_HARDWARE = "hardware";
    public static final String T_WATCH = "watch";

    /** source：钱包怎么导入的 */
    public static final String S_MNEMONIC = "mnemonic";
    public static final String S_KEYSTORE = "keystore";
    public static final String S_PRIVATEKEY = "privatekey";
    public static final String S_WATCH = "watch";

    /**
     * Each new instance gets a fresh random UUID, which fromJson replaces with the stored id when
     * one is present.
     */
    public String id = UUID.randomUUID().toString();
    public String name = "Wallet";
    public String type = T_IDENTITY;        // identity | single | multisig | hardware | watch
    public String source = S_MNEMONIC;      // mnemonic | keystore | privatekey | watch
    public String mnemonic;
    /**
     * Empty rather than null by default; seed() and fromJson both treat a missing passphrase as
     * empty, and toJson leaves it out when empty.
     */
    public String passphrase = "";
    /**
     * Hex string parsed in base 16 by addressFor and privateKeyFor; when set, it takes precedence
     * over mnemonic for every chain.
     */
    public String privKeyHex;
    /**
     * The single address that watch and hardware wallets return for every chain key.
     */
    public String watchAddress;
    public String deviceName = "";
    /**
     * Fed into every derivation path and into the mnemonic-based address derivation.
     */
    public int accountIndex = 0;
    public long chainId = 1L;
    public long createdAt = System.currentTimeMillis();
    public boolean backedUp = false;

    /**
     * Filled lazily by seed() and never reset, so changing mnemonic or passphrase after the first
     * seed() call keeps returning the earlier seed.
     */
    private transient byte[] seedCache;

    /**
     * Either field is enough, so a profile whose source is watch counts as watch-only whatever its
     * type.
     */
    public boolean isWatch() { return T_WATCH.equals(type) || S_WATCH.equals(source); }
    public boolean isHardware() { return T_HARDWARE.equals(type); }
    /**
     * Only wallets that are neither watch nor hardware and hold a mnemonic or an imported key can
     * sign; privateKeyFor returns null whenever this is false.
     */
    public boolean canSign() { return !isWatch() && !isHardware() && (mnemonic != null || privKeyHex != null); }

    public String typeLabel() {
        if (T_SINGLE.equals(type)) return "单网络";
        if (T_MULTISIG.equals(type)) return "多签";
        if (T_HARDWARE.equals(type)) return "硬件";
        if (T_WATCH.equals(type)) return "观察";
        return "身份";
    }

    public String derivePath() { return Multichain.evmPath(accountIndex); }

    public byte[] seed() {
        // Computed at most once, and only when a mnemonic exists; a wallet imported from a private
        // key gets null.
        if (seedCache == null && mnemonic != null) {
            seedCache = WalletCrypto.mnemonicToSeed(mnemonic, passphrase == null ? "" : passphrase);
        }
        return seedCache;
    }

    /** 任意链的地址：evm / btc / sol / tron。观察钱包和硬件钱包直接用登记的地址。
     *  导入私钥的钱包用该私钥算地址，sol 返回 null；助记词钱包交给 Multichain 派生。 */
    public String addressFor(String chainKey) {
        if (isWatch() || isHardware()) return watchAddress;
        if (privKeyHex != null) {
            if ("sol".equals(chainKey)) return null;  // 导入私钥的钱包没有可用的 ed25519 种子
            // The same secp256k1 scalar is reused for btc, tron and evm, and any other chain key
            // falls through to the EVM address.
            BigInteger k = new BigInteger(privKeyHex, 16);
            if ("btc".equals(chainKey)) return Multichain.btcAddress(k);
            if ("tron".equals(chainKey)) return Multichain.tronAddress(k);
            return Multichain.evmAddress(k);
        }
        return Multichain.addressFor(chainKey, mnemonic, passphrase, accountIndex);
    }

    /** EVM 地址，等价于 addressFor("evm")。 */
    public String evmAddress() { return addressFor("evm"); }

    /** 给定链的 secp256k1 私钥。不能签名的钱包返回 null；助记词钱包的 sol 也返回 null。 */
    public BigInteger privateKeyFor(String chainKey) {
        if (!canSign()) return null;
        // An imported key is returned for every chain key, including sol, because this line runs
        // before the sol check below.
        if (privKeyHex != null) return new BigInteger(privKeyHex, 16);
        if ("sol".equals(chainKey)) return null;  // sol 没有 secp256k1 私钥
        // Derivation goes through pathOf, so btc and tron get their own paths and every other key
        // uses the EVM path for this account index.
        return WalletCrypto.derivePrivateKey(seed(), pathOf(chainKey));
    }

    /** 给定链的派生路径（用于显示，也用于签名派生）。 */
    public String pathOf(String chainKey) {
        if ("btc".equals(chainKey)) return Multichain.btcPath(accountIndex);
        if ("tron".equals(chainKey)) return Multichain.tronPath(accountIndex);
        // 其余链（含 sol）都落到 evm 路径
        return Multichain.evmPath(accountIndex);
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("name", name);
            o.put("type", type);
            o.put("source", source);
            if (mnemonic != null) o.put("mnemonic", mnemonic);
            // An empty passphrase or device name is omitted; fromJson restores either one as an
            // empty string.
            if (passphrase != null && !passphrase.isEmpty()) o.put("passphrase", passphrase);
            if (privKeyHex != null) o.put("priv", privKeyHex);
            if (watchAddress != null) o.put("watch", watchAddress);
            if (deviceName != null && !deviceName.isEmpty()) o.put("device", deviceName);
            o.put("account", accountIndex);
            o.put("chainId", chainId);
            // M and N are always written, even for wallets that are not multisig.
            o.put("m", multisigM);
            o.put("n", multisigN);
            // The signers array is written only when the list is non-empty; when the key is
            // absent, fromJson leaves the list empty.
            if (!signers.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (String s : signers) arr.put(s);
                o.put("signers", arr);
            }
            o.put("createdAt", createdAt);
            o.put("backedUp", backedUp);
        } catch (Exception ignored) {}
        return o;
    }

    public static WalletProfile fromJson(JSONObject o) {
        WalletProfile p = new WalletProfile();
        p.id = o.optString("id", UUID.randomUUID().toString());
        p.name = o.optString("name", "Wallet");
        p.type = o.optString("type", T_IDENTITY);
        p.source = o.optString("source", S_MNEMONIC);
        // has() is checked first so that an absent key yields null instead of the empty string
        // optString would return.
        p.mnemonic = o.has("mnemonic") ? o.optString("mnemonic") : null;
        p.passphrase = o.optString("passphrase", "");
        p.privKeyHex = o.has("priv") ? o.optString("priv") : null;
        p.watchAddress = o.has("watch") ? o.optString("watch") : null;
        p.deviceName = o.optString("device", "");
        p.accountIndex = o.optInt("account", 0);
        p.chainId = o.optLong("chainId", 1L);
        p.multisigM = o.optInt("m", 2);
        p.multisigN = o.optInt("n", 3);
        p.createdAt = o.optLong("createdAt", System.currentTimeMillis());
        p.backedUp = o.optBoolean("backedUp", false);
        JSONArray arr = o.optJSONArray("signers");
        if (arr != null) for (int i = 0; i < arr.length(); i++) p.signers.add(arr.optString(i));
        return p;
    }

    /**
     * Default 2-of-3, matching the fallbacks in fromJson.
     */
    public int multisigM = 2;
    public int multisigN = 3;
    public List<String> signers = new ArrayList<>();
}
