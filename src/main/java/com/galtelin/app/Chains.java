package com.galtelin.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 内置链表 + 用户自定义网络（由 CustomNetRepo 合并进来）。 */
public final class Chains {

    private Chains() {}

    public static final Chain ETH = new Chain(1L, "Ethereum", "ETH",
            "https://ethereum-rpc.publicnode.com", "https://etherscan.io", "ethereum", R.color.c_eth);
    public static final Chain BSC = new Chain(56L, "BNB Chain", "BNB",
            "https://bsc-dataseed.bnbchain.org", "https://bscscan.com", "binancecoin", R.color.c_bsc);
    public static final Chain POLYGON = new Chain(137L, "Polygon", "POL",
            "https://polygon-rpc.com", "https://polygonscan.com", "matic-network", R.color.c_pol);
    public static final Chain ARBITRUM = new Chain(42161L, "Arbitrum", "ETH",
            "https://arb1.arbitrum.io/rpc", "https://arbiscan.io", "ethereum", R.color.c_arb);
    public static final Chain OPTIMISM = new Chain(10L, "Optimism", "ETH",
            "https://mainnet.optimism.io", "https://optimistic.etherscan.io", "ethereum", R.color.c_op);
    public static final Chain BASE = new Chain(8453L, "Base", "ETH",
            "https://mainnet.base.org", "https://basescan.org", "ethereum", R.color.c_base);
    public static final Chain AVAX = new Chain(43114L, "Avalanche", "AVAX",
            "https://api.avax.network/ext/bc/C/rpc", "https://snowtrace.io", "avalanche-2", R.color.c_avax);
    public static final Chain BTC = new Chain(100000001L, "Bitcoin", "BTC",
            "https://blockstream.info/api", "https://blockstream.info", "bitcoin", R.color.c_btc);
    public static final Chain SOL = new Chain(100000002L, "Solana", "SOL",
            "https://api.mainnet-beta.solana.com", "https://solscan.io", "solana", R.color.c_sol);
    public static final Chain TRON = new Chain(100000003L, "TRON", "TRX",
            "https://api.trongrid.io", "https://tronscan.org/#", "tron", R.color.c_tron);

    public static final Chain[] EVM = { ETH, BSC, POLYGON, ARBITRUM, OPTIMISM, BASE, AVAX };

    /** 内置链（展示顺序）。 */
    public static final List<Chain> ALL = Collections.unmodifiableList(Arrays.asList(
            ETH, BSC, POLYGON, ARBITRUM, OPTIMISM, BASE, AVAX, BTC, SOL, TRON));

    private static volatile List<Chain> custom = Collections.emptyList();

    /** 内置链 + 自定义网络。 */
    public static List<Chain> all() {
        List<Chain> out = new ArrayList<>(ALL);
        out.addAll(custom);
        return out;
    }

    /** 每次传入完整的自定义网络列表（整体替换）。 */
    public static void setCustom(List<Chain> list) {
        custom = list == null ? Collections.<Chain>emptyList() : new ArrayList<>(list);
    }

    /** 未知 id 返回 null。 */
    public static Chain byId(long id) {
        for (Chain c : all()) if (c.id == id) return c;
        return null;
    }

    public static boolean isEvm(Chain c) {
        return c != null && c.id != BTC.id && c.id != SOL.id && c.id != TRON.id;
    }

    /** RemoteConfig 链键（与 Dapp.chainKey 同一套）；自定义网络为 "custom-" + chainId。 */
    public static String key(Chain c) {
        if (c == null) return "";
        if (c.id == ETH.id) return "eth";
        if (c.id == BSC.id) return "bsc";
        if (c.id == POLYGON.id) return "pol";
        if (c.id == ARBITRUM.id) return "arb";
        if (c.id == OPTIMISM.id) return "op";
        if (c.id == BASE.id) return "base";
        if (c.id == AVAX.id) return "avax";
        if (c.id == BTC.id) return "btc";
        if (c.id == SOL.id) return "sol";
        if (c.id == TRON.id) return "tron";
        return "custom-" + c.id;
    }

    /** 颜色资源 id。 */
    public static int dotColor(Chain c) {
        return c == null ? R.color.c_custom : c.colorRes;
    }

    /** 交易详情页；没有浏览器时返回 ""。 */
    public static String txUrl(Chain c, String txHash) {
        if (c == null || c.explorer == null || c.explorer.isEmpty() || txHash == null) return "";
        if (c.id == TRON.id) return c.explorer + "/transaction/" + txHash;
        return c.explorer + "/tx/" + txHash;
    }

    /** 地址页；没有浏览器时返回 ""。 */
    public static String addressUrl(Chain c, String address) {
        if (c == null || c.explorer == null || c.explorer.isEmpty() || address == null) return "";
        if (c.id == SOL.id) return c.explorer + "/account/" + address;
        return c.explorer + "/address/" + address;
    }
}
