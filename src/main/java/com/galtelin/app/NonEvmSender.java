/*
 * Prepares and sends native-coin transfers for three non-EVM chains, picked by fixed chain ids
 * whose address checks mark them as Bitcoin, TRON and Solana. preview checks the amount and
 * recipient, gets a fee from the chain's quote helper and, for TRON and Solana, checks that the
 * balance covers amount plus fee, filling a Preview for display without signing. send takes the
 * sender address and key from WalletSession and hands off to BtcTx, TronTx or SolTx, returning
 * what that call returns. Both reject any other chain with IllegalArgumentException.
 */
package com.galtelin.app;

import android.content.Context;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 非 EVM 链（BTC / Tron / Solana）的转账预览与发送。
 */
public final class NonEvmSender {
    private NonEvmSender() { }

    public static final class Preview {
        public Chain chain;
        public String to;
        public BigDecimal amount;
        public String symbol;
        public String amountText;   // "0.001234"
        public String feeText;      // "0.00005000 BTC"
        public BigDecimal fee;      // 以该链本币计
        public String note;
    }

    /** 根据用户选的档位（0 慢 / 1 标准 / 2 快）换算 BTC 确认块数：<=0→6，1→3，其余→1。 */
    public static int blocksOf(int speed) { return speed <= 0 ? 6 : (speed == 1 ? 3 : 1); }

    /**
     * 预览：只拼参数、不签名。UI 用来在"确认"页显示金额 / 手续费 / 备注。
     * 地址格式错抛 IllegalArgumentException，余额不足抛 IllegalStateException，均带中文消息。
     */
    public static Preview preview(Context ctx, Chain chain, String to, BigDecimal amount, int speed) throws Exception {
        // Checked before any lookup, so a null, zero or negative amount fails without a network
        // call; the recipient is then checked inside each chain branch.
        if (amount == null || amount.signum() <= 0) throw new IllegalArgumentException("金额必须大于 0");
        Preview p = new Preview();
        p.chain = chain;
        p.to = to;
        p.amount = amount;
        p.symbol = chain.symbol;
        // The sender address comes from the current wallet session and feeds the BTC quote and the
        // TRON and SOL balance reads.
        String from = WalletSession.get(ctx).getAddressFor(chain);

        if (chain.id == 100000001L) {
            if (!Multichain.isValidAddress("btc", to)) throw new IllegalArgumentException("收款地址不是 bc1 开头的比特币地址");
            // Speed is used only here, becoming a 6, 3 or 1 block target for the fee quote; the
            // TRON and Solana branches ignore it, and this branch makes no balance comparison of
            // its own.
            BtcTx.Quote q = BtcTx.quote(from, amount, blocksOf(speed));
            p.amountText = amount.stripTrailingZeros().toPlainString();
            // The fee is built from the same string BtcTx.btc returns for feeSat that feeText
            // shows, so the two always agree.
            p.fee = new BigDecimal(BtcTx.btc(q.feeSat));
            p.feeText = BtcTx.btc(q.feeSat) + " BTC";
            p.note = q.note;
        } else if (chain.id == 100000003L) {
            if (!Multichain.isValidAddress("tron", to)) throw new IllegalArgumentException("收款地址不是 T 开头的 TRON 地址");
            // TRX 既是本金也是手续费，需覆盖两者之和
            BigDecimal balance = ChainApi.tronBalance(from);
            TronTx.Quote q = TronTx.quote(from, amount);
            BigDecimal fee = new BigDecimal(TronTx.trx(q.feeSun));
            // Example: balance 10, amount 9.5 and fee 1.1 need 10.6, so this throws with both
            // figures in the message.
            if (balance.compareTo(amount.add(fee)) < 0) {
                throw new IllegalStateException("TRX 余额不足：可用 " + balance.stripTrailingZeros().toPlainString()
                        + "，需要 " + amount.add(fee).stripTrailingZeros().toPlainString());
            }
            p.amountText = amount.stripTrailingZeros().toPlainString();
            p.fee = fee;
            p.feeText = fee.stripTrailingZeros().toPlainString() + " TRX";
            p.note = q.note;
        } else if (chain.id == 100000002L) {
            if (!Multichain.isValidAddress("sol", to)) throw new IllegalArgumentException("收款地址不是合法的 Solana 地址");
            // SOL 余额需覆盖转账金额 + 手续费
            BigDecimal balance = ChainApi.solBalance(from);
            SolTx.Quote q = SolTx.quote(amount);
            BigDecimal fee = new BigDecimal(SolTx.sol(q.fee));
            if (balance.compareTo(amount.add(fee)) < 0) {
                throw new IllegalStateException("SOL 余额不足：可用 " + balance.stripTrailingZeros().toPlainString()
                        + "，需要 " + amount.add(fee).stripTrailingZeros().toPlainString());
            }
            p.amountText = amount.stripTrailingZeros().toPlainString();
            p.fee = fee;
            p.feeText = fee.stripTrailingZeros().toPlainString() + " SOL";
            p.note = q.note;
        } else {
            // Any other chain id, including every EVM chain, ends here.
            throw new IllegalArgumentException("不是非 EVM 链：" + chain.name);
        }
        return p;
    }

    /**
     * 签名并广播一笔转账，返回交易哈希。
     * 任何失败抛 Exception（含中文消息），UI 侧统一弹错。
     */
    public static String send(Context ctx, Chain chain, String to, BigDecimal amount, int speed) throws Exception {
        WalletSession ws = WalletSession.get(ctx);
        String from = ws.getAddressFor(chain);
        // Each branch checks for a usable key before calling the chain's sender, so a null key
        // fails with IllegalStateException before anything is sent.
        if (chain.id == 100000001L) {
            BigInteger priv = ws.getPrivateKeyFor(chain);
            if (priv == null) throw new IllegalStateException("钱包未解锁或该钱包不可签名");
            return BtcTx.send(priv, from, to, amount, blocksOf(speed));
        } else if (chain.id == 100000003L) {
            BigInteger priv = ws.getPrivateKeyFor(chain);
            if (priv == null) throw new IllegalStateException("钱包未解锁或该钱包不可签名");
            return TronTx.send(priv, from, to, amount);
        } else if (chain.id == 100000002L) {
            // Solana 用单独的私钥；没有时无法签名
            byte[] solSeed = ws.getSolPrivateKey();
            if (solSeed == null) throw new IllegalStateException("Solana 只能由助记词钱包签名");
            return SolTx.send(solSeed, from, to, amount);
        }
        throw new IllegalArgumentException("不是非 EVM 链：" + chain.name);
    }
}
