/*
 * Immutable balance row that pairs a chain and an optional token with an amount, a USD price and a
 * 24h change. A null token means the chain's native coin, which takes its symbol and name from the
 * chain and uses 18 decimals. It formats the amount and computes USD or CNY values.
 */
package com.galtelin.app;

import java.math.BigDecimal;

/** 一条资产行：原生币（token==null）或 ERC20 代币。 */
public final class Asset {
    public final Chain chain;
    public final Token token;       // null = 原生币
    public final BigDecimal amount;
    public final double priceUsd;   // 单价（USD）
    public final double change24h;  // 24h 涨跌 %
    /**
     * When false, amountText shows a dash. fiatUsd does not check this flag.
     */
    public final boolean ok;

    public Asset(Chain chain, Token token, BigDecimal amount, double priceUsd, double change24h, boolean ok) {
        this.chain = chain;
        this.token = token;
        this.amount = amount;
        this.priceUsd = priceUsd;
        this.change24h = change24h;
        this.ok = ok;
    }

    public String symbol() { return token == null ? chain.symbol : token.symbol; }
    public String name()   { return token == null ? chain.name  : token.name; }
    public int decimals()  { return token == null ? 18 : token.decimals; }

    /** 估值（USD）；无行情时为 0。 */
    public BigDecimal fiatUsd() {
        // A zero or negative price yields zero.
        if (priceUsd <= 0) return BigDecimal.ZERO;
        return amount.multiply(BigDecimal.valueOf(priceUsd));
    }

    /** 按选定法币估值：USD 原样；CNY 用固定参考汇率折算（非实时汇率）。 */
    public BigDecimal fiat(String code) {
        BigDecimal usd = fiatUsd();
        // Any code other than "cny", including null, returns the USD value.
        return "cny".equals(code) ? usd.multiply(BigDecimal.valueOf(PriceService.CNY_RATE)) : usd;
    }

    public boolean hasAmount() { return amount.signum() > 0; }

    public String amountText() {
        if (!ok) return "—";
        if (amount.signum() == 0) return "0";
        double v = amount.doubleValue();
        // Values are truncated, never rounded up. For example, 1234.5678 shows as 1234.56 and
        // 3.14159 as 3.1415.
        if (v >= 1000) return amount.setScale(2, java.math.RoundingMode.DOWN).toPlainString();
        if (v >= 1)    return amount.setScale(4, java.math.RoundingMode.DOWN).toPlainString();
        // Only small values drop trailing zeros. For example, 0.00012345 gives 0.000123, and
        // 0.0000001 gives 0.
        return amount.setScale(6, java.math.RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }
}
