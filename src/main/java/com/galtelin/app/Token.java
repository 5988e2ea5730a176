/*
 * An immutable value holding one token's chain, symbol, name, contract address, decimal count and
 * price id. Built-in tokens come from TokenRepo's static list; custom ones come from TokenProbe or
 * from saved JSON.
 */
package com.galtelin.app;

/** 一种代币：所在链、符号、名称、合约地址、小数位与价格 id。 */
public final class Token {
    public final Chain chain;
    public final String symbol;
    public final String name;
    public final String address;   // ERC-20 合约地址
    public final int decimals;
    public final String coingecko; // 价格 id，查报价用

    public Token(Chain chain, String symbol, String name, String address, int decimals, String coingecko) {
        this.chain = chain;
        this.symbol = symbol;
        this.name = name;
        this.address = address;
        this.decimals = decimals;
        this.coingecko = coingecko;
    }
}
