/*
 * Keeps a user-built list of NFTs (chain id, contract, token id, standard, cached name and symbol)
 * in a static in-memory list that is mirrored as a JSON array in SharedPreferences. It reads
 * balances and metadata, and sends transfers, through raw eth_call and signed-transaction calls on
 * RpcClient. load must run before all, forChain or holdings see anything, because they read only
 * the in-memory list; add and remove change that list and then rewrite the whole stored array.
 * Entries are matched by key(), and call data is built by hand as a four-byte selector followed by
 * 32-byte hex words from pad32 and RpcClient.padAddress.
 */
package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户自定义 NFT：本地记录用户手动添加的合约 + tokenId；余额 / 所有权通过 RPC 直读。
 * 支持 ERC-721 与 ERC-1155，并可读取链上元数据（name/symbol）。
 */
public final class NftRepo {

    private static final String PREF = "galtelin_nft";
    private static final String KEY = "items";
    /**
     * Process-wide cache shared by every static method; it stays empty until load runs, and all,
     * forChain and holdings see only what it holds at that moment.
     */
    private static final List<Nft> ITEMS = new ArrayList<>();

    public static final class Nft {
        public long chainId;
        public String contract = "";
        /**
         * Kept as a decimal string and parsed by parseId only when a call needs it, so a
         * non-numeric value can be stored but makes balanceOf and transfer throw.
         */
        public String tokenId = "0";
        /**
         * Any value other than exactly "erc1155" is treated as ERC-721 by balanceOf and transfer.
         */
        public String standard = "erc721";
        public String name = "";
        public String symbol = "";

        public Chain chain() { return Chains.byId(chainId); }

        /** 最终要显示的标题：优先 name + #id，没有 name 就退回到 symbol + #id，再无就 NFT */
        public String title() {
            if (name != null && !name.isEmpty()) return name + " #" + tokenId;
            String base = (symbol != null && !symbol.isEmpty()) ? symbol : "NFT";
            return base + " #" + tokenId;
        }

        /**
         * Identity used by add and remove. The contract is lower-cased so 0xAbC and 0xabc collide,
         * but tokenId is compared as typed, so "07" and "7" are distinct; name and symbol are left
         * out, so refreshed metadata replaces the entry. Example: chain 1, 0xAbC, 7, erc721 gives
         * 1|0xabc|7|erc721.
         */
        public String key() { return chainId + "|" + contract.toLowerCase() + "|" + tokenId + "|" + standard; }
    }

    private NftRepo() { }

    /* ======================= persistence ======================= */

    public static void load(Context ctx) {
        // Cleared first so a repeat load replaces rather than appends. If the stored text can't be
        // parsed the list stays empty; if one element fails, the items read before it are kept.
        ITEMS.clear();
        try {
            SharedPreferences sp = prefs(ctx);
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Nft n = new Nft();
                // Missing fields fall back to the same defaults as a new Nft, except chain, which
                // defaults to 1 rather than 0.
                n.chainId = o.optLong("chain", 1L);
                n.contract = o.optString("contract");
                n.tokenId = o.optString("tokenId", "0");
                n.standard = o.optString("standard", "erc721");
                n.name = o.optString("name", "");
                n.symbol = o.optString("symbol", "");
                ITEMS.add(n);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Returns a copy, so callers can't resize or reorder the cache, though the Nft objects inside
     * are the same mutable instances.
     */
    public static List<Nft> all() { return new ArrayList<>(ITEMS); }

    public static List<Nft> forChain(Chain chain) {
        List<Nft> out = new ArrayList<>();
        // Compares only chain ids, so a chain with no saved entries yields an empty list.
        for (Nft n : ITEMS) if (n.chainId == chain.id) out.add(n);
        return out;
    }

    public static void add(Context ctx, Nft n) {
        // 如果已存在同 key，覆盖（刷新元数据用）
        for (int i = 0; i < ITEMS.size(); i++) {
            if (ITEMS.get(i).key().equals(n.key())) {
                // The new object takes the old slot, so list order is kept; each change is
                // persisted straight away by save.
                ITEMS.set(i, n);
                save(ctx);
                return;
            }
        }
        ITEMS.add(n);
        save(ctx);
    }

    public static void remove(Context ctx, Nft n) {
        // Walks backwards so removing index i doesn't shift items still to be checked, and it
        // drops every entry sharing the key, not just the first; save runs even when nothing
        // matched.
        for (int i = ITEMS.size() - 1; i >= 0; i--) {
            if (ITEMS.get(i).key().equals(n.key())) ITEMS.remove(i);
        }
        save(ctx);
    }

    private static void save(Context ctx) {
        JSONArray arr = new JSONArray();
        try {
            for (Nft n : ITEMS) {
                JSONObject o = new JSONObject();
                o.put("chain", n.chainId);
                o.put("contract", n.contract);
                o.put("tokenId", n.tokenId);
                o.put("standard", n.standard);
                o.put("name", n.name);
                o.put("symbol", n.symbol);
                arr.put(o);
            }
        } catch (Exception ignored) { }
        // Rewrites the full list as one string under KEY; apply() writes asynchronously, so the
        // in-memory list is the current copy. If a put throws, the loop stops and the array built
        // so far is what gets stored.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply();
    }

    /**
     * Goes through the application context so the same preferences file is reached whatever
     * Context the caller passes.
     */
    private static SharedPreferences prefs(Context ctx) { return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    /* ======================= balance / ownership ======================= */

    public static final class Holding {
        public Nft nft;
        public BigInteger balance = BigInteger.ZERO;
        public String error;
        /**
         * Owned only when the lookup succeeded and gave a positive value; a failed lookup leaves
         * balance at zero and the message in error.
         */
        public boolean owned() { return error == null && balance.signum() > 0; }
    }

    /**
     * Makes one balanceOf round trip per saved entry on the chain, one after another, so it blocks
     * for all of them; exceptions are caught per item so one failing contract doesn't hide the
     * rest.
     */
    public static List<Holding> holdings(Chain chain, String evmAddress) {
        List<Holding> out = new ArrayList<>();
        for (Nft n : forChain(chain)) {
            Holding h = new Holding();
            h.nft = n;
            try {
                h.balance = balanceOf(n, evmAddress);
            } catch (Exception e) {
                h.error = e.getMessage();
            }
            out.add(h);
        }
        return out;
    }

    /** 读取 1155 balanceOf(owner,id) 或 721 ownerOf(id)（匹配才算 1，否则 0；出错或结果过短时回退到 balanceOf(owner)） */
    public static BigInteger balanceOf(Nft n, String owner) throws Exception {
        Chain c = n.chain();
        BigInteger tid = parseId(n.tokenId);
        // For ERC-1155 the call data is the selector, the padded owner and the padded id, and the
        // returned hex is read directly as the balance.
        if ("erc1155".equals(n.standard)) {
            String data = "0x00fdd58e" + RpcClient.padAddress(owner) + pad32(tid);
            String hex = RpcClient.ethCall(c, n.contract, data);
            return RpcClient.hexToBigInt(hex);
        }
        // ERC-721: try ownerOf(uint256)
        try {
            String data = "0x6352211e" + pad32(tid);
            String hex = "0x" + strip0x(RpcClient.ethCall(c, n.contract, data));
            // An address return is one 32-byte word (66 chars with 0x); requiring at least 42
            // chars and taking the last 40 hex digits extracts the owner. Example: a word ending
            // in ...ab12 yields 0x...ab12, compared case-insensitively with owner. A shorter
            // result or any exception from this call falls through to the call below.
            if (hex.length() >= 42) {
                String owner0x = "0x" + hex.substring(hex.length() - 40);
                return owner0x.equalsIgnoreCase(owner) ? BigInteger.ONE : BigInteger.ZERO;
            }
        } catch (Exception ignored) { /* fall through to balanceOf */ }
        // This balanceOf takes only the owner, so its result is the owner's count across the whole
        // contract rather than for this token id.
        String data = "0x70a08231" + RpcClient.padAddress(owner);
        String hex = RpcClient.ethCall(c, n.contract, data);
        return RpcClient.hexToBigInt(hex);
    }

    /* ======================= metadata probe ======================= */

    /**
     * 顺便把 name/symbol 刷一次（不影响成功与否）。未取到就留空串。
     */
    public static void probeMeta(Nft n) {
        // Each read is guarded separately, so a contract that answers one call but not the other
        // still fills the field it answered; on an exception the field keeps its previous value.
        // The first call's decoded result goes to symbol, the second to name.
        try { n.symbol = TokenProbe.decodeString(RpcClient.ethCall(n.chain(), n.contract, "0x95d89b41")); } catch (Exception ignored) { }
        try { n.name   = TokenProbe.decodeString(RpcClient.ethCall(n.chain(), n.contract, "0x06fdde03")); } catch (Exception ignored) { }
        // Any null left in either field becomes an empty string, which title() treats as absent.
        if (n.symbol == null) n.symbol = "";
        if (n.name == null) n.name = "";
    }

    /* ======================= transfer ======================= */

    /** 用 legacy 事务 + EIP-155 签名发送 NFT 转账（721 safeTransferFrom / 1155 safeTransferFrom）。 */
    public static String transfer(Chain c, BigInteger priv, Nft n, String from, String to, BigInteger amount) throws Exception {
        // The recipient is checked before any network call; from, amount and the contract are
        // passed on as given.
        if (!Multichain.isValidAddress("evm", to)) throw new IllegalArgumentException("收款地址格式不正确");
        BigInteger tid = parseId(n.tokenId);
        byte[] data;
        long gas;
        if ("erc1155".equals(n.standard)) {
            // safeTransferFrom(address,address,uint256,uint256,bytes) selector 0xf242432a
            StringBuilder sb = new StringBuilder();
            sb.append("0xf242432a");
            sb.append(RpcClient.padAddress(from));
            sb.append(RpcClient.padAddress(to));
            sb.append(pad32(tid));
            sb.append(pad32(amount));
            // 0xa0 is 160 bytes, five 32-byte head words (from, to, id, amount, offset), so the
            // empty bytes argument starts right after them.
            sb.append(pad32(BigInteger.valueOf(0xa0L)));  // offset to data
            sb.append(pad32(BigInteger.ZERO));            // data length = 0
            data = WalletCrypto.fromHex(sb.toString());
            // Gas limits are fixed per standard rather than estimated from the node.
            gas = 90_000L;
        } else {
            // safeTransferFrom(address,address,uint256) selector 0x42842e0e
            String hex = "0x42842e0e"
                    + RpcClient.padAddress(from)
                    + RpcClient.padAddress(to)
                    + pad32(tid);
            data = WalletCrypto.fromHex(hex);
            gas = 85_000L;
        }
        // Nonce and gas price are read just before signing; the transaction goes to the contract
        // with zero value, and the string sendRawTransaction returns is passed back.
        BigInteger nonce = RpcClient.hexToBigInt(RpcClient.getNonce(c, from));
        BigInteger gasPrice = RpcClient.hexToBigInt(RpcClient.getGasPrice(c));
        byte[] raw = WalletCrypto.signEthTx(priv, c.id, nonce, gasPrice, gas,
                WalletCrypto.fromHex(n.contract), BigInteger.ZERO, data);
        return RpcClient.sendRawTransaction(c, "0x" + WalletCrypto.toHex(raw));
    }

    /* ======================= helpers ======================= */

    private static BigInteger parseId(String s) {
        // Accepts only base-10 integers after trimming, so a hex id such as 0x1a is rejected with
        // IllegalArgumentException.
        try { return new BigInteger(s.trim()); }
        catch (Exception e) { throw new IllegalArgumentException("tokenId 必须是十进制整数"); }
    }

    private static String pad32(BigInteger v) {
        // Left-pads the base-16 form to 64 digits, one 32-byte word; example: 255 gives 62 zeros
        // then ff. A value wider than 64 digits is returned unpadded.
        String hex = v.toString(16);
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < 64; i++) sb.append('0');
        sb.append(hex);
        return sb.toString();
    }

    private static String strip0x(String s) {
        // Null becomes empty, so balanceOf's length check fails and it falls back to the second
        // query instead of throwing here.
        if (s == null) return "";
        return s.startsWith("0x") ? s.substring(2) : s;
    }
}
