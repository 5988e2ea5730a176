/*
 * Quotes and builds transactions for one Uniswap V2 style router per chain, all kept in a static
 * table keyed by chain id. quote() looks up the Route, swaps a null token for the wrapped native
 * token, and calls the router's getAmountsOut through eth_call. If the direct path fails, it
 * retries through the wrapped token. swapData() and approveData() then build the calldata for the
 * swap and the allowance, using the same path and Route. Every call hand-encodes ABI words as 64
 * hex characters, using 4-byte selectors computed once when the class loads.
 */
package com.galtelin.app;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各链上的 Uniswap V2 系 DEX 路由。
 *
 * 报价直接读路由合约的 getAmountsOut；另外负责拼 swap / approve 交易的 data。
 */
public final class DexRouter {

    private DexRouter() {}

    /**
     * Immutable description of one chain's router, handed back by of() and carried inside each
     * Quote.
     */
    public static final class Route {
        public final String dex;     // 名称
        public final String router;  // 路由合约
        public final String wrapped; // 包装币（原生币 -> 代币 要走包装币一跳）
        Route(String dex, String router, String wrapped) {
            this.dex = dex; this.router = router; this.wrapped = wrapped;
        }
    }

    // chainId -> 路由
    private static final Map<Long, Route> MAP = new HashMap<>();
    static {
        // Only three chains are registered here, so of() returns null for any other chain id and
        // quote() rejects it.
        MAP.put(Chains.ETH.id, new Route("Uniswap V2",
                "0x7a250d5630B4cF539739dF2C5dAcb4c659F2488D",
                "0xZ33adT91g159WE2A3Z7h4E9J05tLJ1665M677Jx1")); // WETH
        MAP.put(Chains.BSC.id, new Route("PancakeSwap V2",
                "0x10ED43C718714eb63d5aA57B78B54704E256024E",
                "0xkm6GfK8YFi15V02jW2wYhLCO5Ns88i9727lr870y")); // WBNB
        MAP.put(Chains.POLYGON.id, new Route("QuickSwap V2",
                "0xa5E0829CaCEd8fFDD4De3c43696c57F7D7A678ff",
                "0x5u427C8x3B6fV30D89Z65q8Qm9E8304b1UTz4692")); // WMATIC
    }

    /**
     * Returns null both for a null chain and for a chain with no registered router.
     */
    public static Route of(Chain chain) {
        return chain == null ? null : MAP.get(chain.id);
    }

    /** 支持兑换的链 */
    public static List<Chain> supported() {
        List<Chain> out = new ArrayList<>();
        // The result keeps the order of Chains.all() and skips chains missing from MAP.
        for (Chain c : Chains.all()) if (MAP.containsKey(c.id)) out.add(c);
        return out;
    }

    // 函数选择器（签名 keccak256 的前4字节）
    private static final String S_GET_AMOUNTS = sel("getAmountsOut(uint256,address[])");
    private static final String S_ETH_TO_TOKEN = sel("swapExactETHForTokens(uint256,address[],address,uint256)");
    private static final String S_TOKEN_TO_ETH = sel(
            "swapExactTokensForETH(uint256,uint256,address[],address,uint256)");
    private static final String S_TOKEN_TO_TOKEN = sel(
            "swapExactTokensForTokens(uint256,uint256,address[],address,uint256)");

    /** 一次报价的结果 */
    public static final class Quote {
        public final Route route;
        public final String[] path;        // 路由上用的路径地址
        public final BigInteger[] amounts; // 每一跳的产出，最后一个是最终到账
        Quote(Route route, String[] path, BigInteger[] amounts) {
            this.route = route; this.path = path; this.amounts = amounts;
        }
        /**
         * Safe for decoded quotes, because decodeUintArray rejects any array with fewer than 1
         * element.
         */
        public BigInteger amountOut() { return amounts[amounts.length - 1]; }
    }

    /**
     * 查报价。
     * 先走直连路径（tokenIn -> tokenOut）查一次。
     * 查不到 -> 两边都是代币时绕一下包装币（tokenIn -> 包装币 -> tokenOut）再查。
     * tokenIn 传 null 表示卖出原生币。tokenOut 传 null 表示兑成原生币。
     */
    public static Quote quote(Chain chain, String tokenIn, String tokenOut,
                              BigInteger amountIn) throws Exception {
        Route r = of(chain);
        if (r == null) throw new IllegalStateException("该链暂未接入 DEX 路由");
        if (amountIn == null || amountIn.signum() <= 0)
            throw new IllegalArgumentException("数量必须大于 0");
        // A null side is replaced by the wrapped token, so selling native for a token quotes the
        // path {wrapped, token}.
        String inA = tokenIn == null ? r.wrapped : tokenIn;
        String outA = tokenOut == null ? r.wrapped : tokenOut;
        try {
            String[] direct = {inA, outA};
            // Any exception from this call, an RPC error included, falls into the catch and
            // triggers the second attempt.
            return new Quote(r, direct, amountsOut(chain, r, direct, amountIn));
        } catch (Exception e) {
            // 直接池查不到，绕一下走中间币。原生币已经是包装币了无需中间跳。
            if (tokenIn == null || tokenOut == null) throw e;
            // Example: with tokens A and B, the retry path is {A, wrapped, B}, so getAmountsOut
            // returns three amounts.
            String[] hop = {inA, r.wrapped, outA};
            return new Quote(r, hop, amountsOut(chain, r, hop, amountIn));
        }
    }

    private static BigInteger[] amountsOut(Chain chain, Route r, String[] path,
                                           BigInteger amountIn) throws Exception {
        // The call data is the selector, then amountIn, then the offset of the array, then the
        // array length and one word per address.
        StringBuilder d = new StringBuilder("0x").append(S_GET_AMOUNTS);
        // The offset is 64 because the two head words (amountIn and the offset itself) take 2 × 32
        // bytes. A 2-address path gives 8 + 5 × 64 hex characters after 0x.
        d.append(word(amountIn))      // amountIn
         .append(word(64L))           // address[] 的头部偏移
         .append(word(path.length));  // 数组长度
        for (String a : path) d.append(addrWord(a));
        String ret = RpcClient.ethCall(chain, r.router, d.toString());
        return decodeUintArray(ret);
    }

    /**
     * 拼 swap 交易的 data。
     * isEthIn：卖的是原生币（走 swapExactETH...），amountIn 不进 data。
     * toEth：买原生币（走 ...ForETH）。否则兑代币。
     * amountOutMin 是滑点保护下限；to 是收款地址。
     */
    public static String swapData(Route r, String[] path, boolean isEthIn, boolean toEth,
                                  BigInteger amountIn, BigInteger amountOutMin,
                                  String to, long deadline) {
        String selector;
        List<String> args = new ArrayList<>();
        if (isEthIn) {
            selector = S_ETH_TO_TOKEN;
            // In this branch there are four head words, so the path array starts at byte 4 × 32 =
            // 128.
            args.add(word(amountOutMin)); args.add(word(128L));
            args.add(addrWord(to)); args.add(word(deadline));
        } else {
            selector = toEth ? S_TOKEN_TO_ETH : S_TOKEN_TO_TOKEN;
            // In this branch there are five head words (amountIn, amountOutMin, offset, to,
            // deadline), so the array starts at 5 × 32 = 160.
            args.add(word(amountIn)); args.add(word(amountOutMin)); args.add(word(160L));
            args.add(addrWord(to)); args.add(word(deadline));
        }
        StringBuilder d = new StringBuilder("0x").append(selector);
        for (String a : args) d.append(a);
        // The array length and addresses follow the head words directly, which is where the 128 or
        // 160 offset points.
        d.append(word(path.length));
        for (String a : path) d.append(addrWord(a));
        return d.toString();
    }

    /**
     * Passes the router address and the amount to RpcClient.erc20ApproveData.
     */
    public static String approveData(Route r, BigInteger amount) {
        return RpcClient.erc20ApproveData(r.router, amount);
    }

    // ---- 小工具 ----

    /** 解码 ABI 动态数组 uint256[]，只接受 1~4 个元素 */
    private static BigInteger[] decodeUintArray(String hex) throws Exception {
        // The reply needs at least 2 + 128 characters: a "0x" prefix plus the offset word and the
        // length word.
        if (hex == null || hex.length() < 2 + 64 * 2) throw new Exception("路由没有返回报价");
        String h = hex.startsWith("0x") ? hex.substring(2) : hex;
        // The ABI offset is in bytes, so it is doubled to index hex characters. A usual offset of
        // 0x20 becomes character 64.
        int off = Integer.parseInt(h.substring(0, 64), 16) * 2;
        if (off + 64 > h.length()) throw new Exception("路由返回长度不对");
        // The element count is read from the word at the offset. Element i then starts at off + 64
        // + 64·i.
        int n = Integer.parseInt(h.substring(off, off + 64), 16);
        // 长度异常多半是解码错了，直接拒绝
        if (n <= 0 || n > 4) throw new Exception("路由返回的路径长度异常");
        BigInteger[] out = new BigInteger[n];
        for (int i = 0; i < n; i++) {
            int s = off + 64 + i * 64, e = s + 64;
            if (e > h.length()) throw new Exception("路由返回被截断");
            out[i] = new BigInteger(h.substring(s, e), 16);
        }
        return out;
    }

    /**
     * pad never truncates, so a value longer than 64 hex characters is returned unchanged.
     */
    private static String word(BigInteger v) { return pad(v.toString(16), 64); }
    private static String word(long v) { return pad(Long.toHexString(v), 64); }

    /** 地址统一小写后左补零到 32 字节 */
    private static String addrWord(String a) {
        // Accepts the address with or without 0x. It is lowercased and left-padded with zeros to
        // one 64-character word.
        String s = a.startsWith("0x") ? a.substring(2) : a;
        return pad(s.toLowerCase(), 64);
    }

    /**
     * Adds zeros on the left until the string reaches width. Input already at or above width gets
     * no zeros.
     */
    private static String pad(String hex, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < width; i++) sb.append('0');
        return sb.append(hex).toString();
    }

    private static String sel(String signature) {
        // The selector is the first 4 bytes of the Keccak-256 hash of the ASCII signature,
        // hex-encoded with WalletCrypto.toHex.
        byte[] k = WalletCrypto.keccak256(signature.getBytes(StandardCharsets.US_ASCII));
        return WalletCrypto.toHex(Arrays.copyOf(k, 4));
    }
}
