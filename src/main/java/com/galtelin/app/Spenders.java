/*
 * Holds a fixed table of named contract addresses for each chain, filled once during class loading
 * through add. Each entry goes into two maps: a per-chain list returned by forChain, and a
 * lowercase address-to-name index shared by all chains and queried by nameOf and known. A lookup
 * matches the whole trimmed address without regard to case, never a prefix or a substring.
 */
package com.galtelin.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 各链已知 DEX/聚合器“协议合约”表 —— 用来把地址映射成“Uniswap / 1inch / 0x …”等名称。
 *
 * 注意：地址是容易被钓鱼网站仿冒的。这个表只在地址完全命中时给出名称；命中不等于安全。
 */
public final class Spenders {

    /**
     * The class is never instantiated; every member is static.
     */
    private Spenders() {}

    /**
     * An immutable name and address pair. addr keeps the mixed case it was registered with.
     */
    public static final class Spender {
        public final String name;
        public final String addr;

        Spender(String name, String addr) {
            this.name = name;
            this.addr = addr;
        }
    }

    /**
     * Maps each chain id to its entries in registration order. Nothing is removed after the class
     * loads.
     */
    private static final Map<Long, List<Spender>> MAP = new HashMap<>();
    /**
     * Keyed by the trimmed, lowercased address and shared across chains, so an address registered
     * on several chains resolves to a single name.
     */
    private static final Map<String, String> NAME_BY_ADDR = new HashMap<>();

    static {
        // —— ETH ——
        add(Chains.ETH, "Uniswap V2 Router02", "0x7a250d5630B4cF539739dF2C5dAcb4c659F2488D");
        add(Chains.ETH, "Uniswap V3 SwapRouter", "0xE592427A0AEce92De3Edee1F18E0157C05861564");
        add(Chains.ETH, "Uniswap V3 SwapRouter02", "0x68b3465833fb72A70ecDF485E0e4C7bD8665Fc45");
        add(Chains.ETH, "Uniswap Universal Router", "0x3fC91A3afd70395Cd496C647d5a6CC9D4B2b7FAD");
        add(Chains.ETH, "1inch V5 Router", "0x1111111254EEB25477B68fb85Ed929f73A960582");
        add(Chains.ETH, "1inch V6 Router", "0x111111125421cA6dc452d289314280a0f8842A65");
        add(Chains.ETH, "0x ExchangeProxy", "0xDef1C0ded9bec7F1a1670819833240f027b25EfF");
        add(Chains.ETH, "Permit2", "0x000000000022D473030F116dDEE9F6B43aC78BA3");
        add(Chains.ETH, "SushiSwap Router", "0xd9e1cE17f2641f24aE83637ab66a2cca9C378B9F");
        add(Chains.ETH, "MetaMask Swap Router", "0x881D40237659C251811CEC9c364ef91dC08D300C");

        // —— BSC ——
        add(Chains.BSC, "PancakeSwap V2 Router", "0x10ED43C718714eb63d5aA57B78B54704E256024E");
        add(Chains.BSC, "PancakeSwap V3 SmartRouter", "0x13f4EA83D0bd40E75C8222255bc855a974568Dd4");
        add(Chains.BSC, "1inch V5 Router", "0x1111111254EEB25477B68fb85Ed929f73A960582");
        add(Chains.BSC, "1inch V6 Router", "0x111111125421cA6dc452d289314280a0f8842A65");
        add(Chains.BSC, "0x ExchangeProxy", "0xDef1C0ded9bec7F1a1670819833240f027b25EfF");
        add(Chains.BSC, "Permit2", "0x000000000022D473030F116dDEE9F6B43aC78BA3");

        // —— Polygon ——
        add(Chains.POLYGON, "QuickSwap V2 Router", "0xa5E0829CaCEd8fFDD4De3c43696c57F7D7A678ff");
        add(Chains.POLYGON, "Uniswap V3 SwapRouter", "0xE592427A0AEce92De3Edee1F18E0157C05861564");
        add(Chains.POLYGON, "1inch V5 Router", "0x1111111254EEB25477B68fb85Ed929f73A960582");
        add(Chains.POLYGON, "1inch V6 Router", "0x111111125421cA6dc452d289314280a0f8842A65");
        add(Chains.POLYGON, "0x ExchangeProxy", "0xDef1C0ded9bec7F1a1670819833240f027b25EfF");

        // —— Arbitrum ——
        add(Chains.ARBITRUM, "Uniswap V3 SwapRouter", "0xE592427A0AEce92De3Edee1F18E0157C05861564");
        add(Chains.ARBITRUM, "SushiSwap Router", "0x1b02dA8Cb0d097eB8D57A175b88c7D8b47997506");
        add(Chains.ARBITRUM, "1inch V5 Router", "0x1111111254EEB25477B68fb85Ed929f73A960582");
        add(Chains.ARBITRUM, "0x ExchangeProxy", "0xDef1C0ded9bec7F1a1670819833240f027b25EfF");

        // —— Optimism ——
        add(Chains.OPTIMISM, "Uniswap V3 SwapRouter", "0xE592427A0AEce92De3Edee1F18E0157C05861564");
        add(Chains.OPTIMISM, "1inch V5 Router", "0x1111111254EEB25477B68fb85Ed929f73A960582");

        // —— Base ——
        add(Chains.BASE, "Uniswap V3 SwapRouter02", "0x2626664c2603336E57B271c5C0b26F421741e481");
        add(Chains.BASE, "1inch V5 Router", "0x1111111254EEB25477B68fb85Ed929f73A960582");
        add(Chains.BASE, "0x ExchangeProxy", "0xDef1C0ded9bec7F1a1670819833240f027b25EfF");

        // —— AVAX ——
        add(Chains.AVAX, "Trader Joe Router", "0x60aE616a2155Ee3d9A68541Ba4544862310933d4");
        add(Chains.AVAX, "Uniswap V3 SwapRouter", "0xbb00FF08d01D300023C629E8fFfFcb65A5a578cE");
    }

    private static void add(Chain c, String name, String addr) {
        // c.id is boxed to a Long key here, which matches the Long.valueOf lookup in forChain.
        List<Spender> list = MAP.get(c.id);
        if (list == null) {
            list = new ArrayList<>();
            MAP.put(c.id, list);
        }
        list.add(new Spender(name, addr));
        // The first registration wins. A later entry with the same address but another name still
        // joins its chain's list, but it does not change what nameOf returns.
        if (!NAME_BY_ADDR.containsKey(lower(addr))) NAME_BY_ADDR.put(lower(addr), name);
    }

    public static List<Spender> forChain(Chain c) {
        // A null chain gets an empty immutable list rather than null, so callers can iterate
        // without checking.
        if (c == null) return Collections.emptyList();
        List<Spender> l = MAP.get(Long.valueOf(c.id));
        // A chain id with no registered entries also gets the empty list.
        return l == null ? Collections.<Spender>emptyList() : l;
    }

    /** 完全匹配（不分大小写）才返回；否则 null。绝不做子串识别——保证不会被同前缀仿冒骗到。 */
    public static String nameOf(String addr) {
        // Tested before lower is called, because lower would turn null into a blank key.
        if (addr == null) return null;
        // Case and surrounding whitespace are ignored, so a mixed-case address and its
        // all-lowercase form map to the same name.
        return NAME_BY_ADDR.get(lower(addr));
    }

    public static boolean known(String addr) {
        // True exactly when nameOf finds a name, so it uses the same whole-address matching.
        return nameOf(addr) != null;
    }

    private static String lower(String s) {
        // Locale.US makes lowercasing independent of the device language, so hex letters fold the
        // same way on every device.
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }
}
