/*
 * Resets the shared WalletSession and leaves it unlocked with one wallet sealed under PW, from
 * either a generated mnemonic or a given one.
 */
package com.galtelin.app;

import android.content.Context;

/** 测试用：清空后建一个已解锁的钱包（支付密码 PW）。 */
final class TestWallet {
    static final String PW = "258036";

    private TestWallet() {}

    /** 随机助记词的新钱包（每次地址不同，链上余额从零起）。 */
    static WalletSession fresh(Context ctx) throws Exception {
        WalletSession s = WalletSession.get(ctx);
        // Wiping first makes each test start with no stored wallets.
        s.wipe();
        s.prepareCreate(12);
        s.commitTemp(PW.toCharArray());
        return s;
    }

    /** 指定助记词导入。 */
    static WalletSession imported(Context ctx, String mnemonic) throws Exception {
        WalletSession s = WalletSession.get(ctx);
        s.wipe();
        s.setTempMnemonic(mnemonic);
        s.commitTemp(PW.toCharArray());
        return s;
    }
}
