package com.galtelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 「BSC USDT 免网络费」策略：
 * <ul>
 *   <li><b>BSC + symbol="USDT" 转账</b> → 免网络费，每天前 {@link #FREE_PER_DAY} 笔免费；
 *       超额回退原生币支付。</li>
 *   <li><b>其它任何币</b> → 始终原生币支付，不免。</li>
 * </ul>
 * <p>额度按 chainId 与日期分别计数。
 */
public final class GasPolicy {

    /** 每天享受免网络费的次数。 */
    public static final int FREE_PER_DAY = 2;

    /**
     * This file holds one counter per chain per day.
     */
    public static final String PREF = "galtelin_gas";

    private GasPolicy() {}

    /** 是否有免 Gas 资格：BSC + 「USDT」符号 → true；其它任何组合 → false。 */
    private static boolean isBscUsdt(Chain chain, Token tok) {
        // The symbol match ignores case, so "usdt" qualifies. Nothing else about the token is
        // checked.
        return chain != null && tok != null
                && chain.id == Chains.BSC.id
                && "USDT".equalsIgnoreCase(tok.symbol);
    }

    /** 报价结果。 */
    public static final class Quote {
        /** 本次是否享受免网络费。 */
        public final boolean sponsored;
        /** 本次网络费由哪种币支付的符号。 */
        public final String paySymbol;
        /** 说明文案，供界面显示。 */
        public final String note;
        /** 今日剩余免费次数（非免费时为 0）。 */
        public final int freeLeft;

        Quote(boolean sponsored, String paySymbol, String note, int freeLeft) {
            this.sponsored = sponsored; this.paySymbol = paySymbol; this.note = note; this.freeLeft = freeLeft;
        }
    }

    /**
     * 计算本次转账的 Gas 报价（含剩余免费次数，供 UI 展示）。
     *
     * <p><b>仅</b>当链为 BSC + USDT 且当日剩余额度 > 0 时免 Gas；
     * 否则一律由原生币支付，不免。
     *
     * @param ctx   上下文
     * @param chain 目标链
     * @param tok   代币（null 视作原生币）
     * @param amt   转账金额（当前未使用）
     * @return 报价 {@link Quote}；其中 sponsored 表示本次是否享受免 Gas。
     */
    public static Quote quote(Context ctx, Chain chain, Token tok, BigDecimal amt) {
        // 1) BSC USDT → 免 Gas，按剩余额度定夺。
        if (isBscUsdt(chain, tok)) {
            // Quoting does not reserve a slot. The count only rises when consume is called.
            int left = freeLeft(ctx, chain);
            if (left > 0) {
                return new Quote(true, tok.symbol,
                        "BEP-414 免网络费（今日剩余 " + left + " 次）", left);
            }
            // 今日免费次数已用完：回退用原生币支付
            return new Quote(false, chain.symbol,
                    "今日 " + FREE_PER_DAY + " 次免费额度已用完，本次网络费由 " + chain.symbol + " 支付",
                    0);
        }

        // 2) 其它代币统一原生币支付。
        if (tok != null) {
            // This covers every non-native token that is not BSC USDT, including USDT on other
            // chains.
            return new Quote(false, chain.symbol,
                    "该链不支持用 " + tok.symbol + " 支付网络费，本次由 " + chain.symbol + " 支付", 0);
        }

        // 3) 原生币转账：无说明文案。
        return new Quote(false, chain.symbol, "", 0);
    }

    /** 今日剩余免费 Gas 次数（供 UI 展示）。 */
    public static int freeLeft(Context ctx, Chain chain) {
        int used = prefs(ctx).getInt(key(chain), 0);
        // Clamped so a count above the limit still gives 0, for example used 3 gives 0.
        return Math.max(0, FREE_PER_DAY - used);
    }

    /** 成功一笔免 Gas 后调用，用于累计今日已用次数。 */
    public static void consume(Context ctx, Chain chain) {
        int used = prefs(ctx).getInt(key(chain), 0);
        // consume does not check the limit itself, and apply writes asynchronously.
        prefs(ctx).edit().putInt(key(chain), used + 1).apply();
    }

    /** 按「日期 + 链」隔离计数：日期变化后 key 不同，计数自然回零。 */
    private static String key(Chain chain) {
        // Uses the device's local date. Keys have the form free_<chainId>_<yyyyMMdd>, and past
        // days' keys stay in the file.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return "free_" + chain.id + "_" + day;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
