package com.galtelin.app;

import android.content.Context;

/** 一条链：chainId、名称、原生币符号、RPC / API 地址、浏览器、价格 id 与主题色资源。 */
public class Chain {
    /** EVM 链为 EIP-155 chainId；BTC / SOL / TRON 用固定编号 100000001 / 100000002 / 100000003。 */
    public final long id;
    public final String name;
    public final String symbol;
    /** EVM / SOL：JSON-RPC；BTC：Esplora REST 根地址；TRON：HTTP API 根地址。 */
    public final String rpc;
    /** 浏览器根地址，不带结尾斜杠。 */
    public final String explorer;
    /** 价格 id；自定义网络为空。 */
    public final String coingecko;
    /** 颜色资源 id（R.color.c_*）。 */
    public final int colorRes;

    public Chain(long id, String name, String symbol, String rpc, String explorer, String coingecko, int colorRes) {
        this.id = id;
        this.name = name;
        this.symbol = symbol;
        this.rpc = rpc;
        this.explorer = explorer;
        this.coingecko = coingecko;
        this.colorRes = colorRes;
    }

    /** 链的主题色（已解析的 ARGB）。 */
    public int tint(Context ctx) {
        return ctx.getResources().getColor(colorRes);
    }
}
