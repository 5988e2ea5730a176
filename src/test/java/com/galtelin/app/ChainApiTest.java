/*
 * Reads native balances for BTC, TRON and SOL through ChainApi, and an EVM balance through
 * RpcClient, for freshly generated addresses credited with Stubs.fund. Addresses come from random
 * keys or a random seed, so runs do not share balances.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;

/** 余额查询打到本机替身服务器（stubs/start.sh）。 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChainApiTest {
    private static final SecureRandom RND = new SecureRandom();

    /**
     * A random 250-bit number plus one, so the key is never zero and stays below 2^250 + 1.
     */
    private static BigInteger key() { return new BigInteger(250, RND).add(BigInteger.ONE); }

    @Test
    public void nativeBalancesShowFundedAmounts() throws Exception {
        String btc = Multichain.btcAddress(key());
        String tron = Multichain.tronAddress(key());
        byte[] seed = new byte[64];
        RND.nextBytes(seed);
        // The SOL address comes from a random 64-byte seed at index 0, not from a single key like
        // the other chains.
        String sol = Multichain.solAddress(seed, 0);
        // 未激活 / 没有记录的地址读作 0
        assertEquals(0, ChainApi.nativeBalance(Chains.TRON, tron).signum());
        Stubs.fund("btc", btc, "0.015");
        Stubs.fund("tron", tron, "12.5");
        Stubs.fund("sol", sol, "1.25");
        // compareTo is used because BigDecimal.equals also compares scale, and "0.015" and a
        // parsed balance can hold the same value at different scales.
        assertEquals(0, new BigDecimal("0.015").compareTo(ChainApi.nativeBalance(Chains.BTC, btc)));
        assertEquals(0, new BigDecimal("12.5").compareTo(ChainApi.nativeBalance(Chains.TRON, tron)));
        assertEquals(0, new BigDecimal("1.25").compareTo(ChainApi.nativeBalance(Chains.SOL, sol)));
        // The raw TRON account JSON must carry a balance field once the address has been credited.
        assertTrue(ChainApi.tronAccount(tron).has("balance"));
    }

    @Test
    public void evmBalanceThroughRpcClient() throws Exception {
        String eth = Multichain.evmAddress(key());
        Stubs.fund("eth", eth, "2.5");
        // getBalance returns a hex amount in the smallest unit, and hexToDecimal shifts it by 18
        // places; 2.5 ETH is 2.5 × 10^18 units read back as 2.5.
        BigDecimal bal = RpcClient.hexToDecimal(RpcClient.getBalance(Chains.ETH, eth), 18);
        assertEquals(0, new BigDecimal("2.5").compareTo(bal));
    }
}
