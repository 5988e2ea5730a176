/*
 * Checks the Chains registry: custom networks stored through CustomNetRepo become visible to byId
 * and all() only after applyToChains and leave again after removal, while the built-in ALL list
 * stays fixed. The second test pins which chains count as EVM, the key order of the built-in list,
 * and explorer transaction URLs.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChainsTest {

    /**
     * Clears the merged custom list after each test, so a custom chain does not leak into later
     * lookups.
     */
    @After
    public void tearDown() { Chains.setCustom(Collections.<Chain>emptyList()); }

    /** 自定义网络经 CustomNetRepo 存盘并合并后，byId / all() 找得到，且不混进内置表；删掉后消失。 */
    @Test
    public void customNetworkResolvesAfterApply() {
        Application app = RuntimeEnvironment.getApplication();
        CustomNetRepo.Net n = new CustomNetRepo.Net();
        n.chainId = 31337; n.name = "Local"; n.symbol = "LOC"; n.rpc = "https://custom-rpc.example";
        // add only stores the network; applyToChains merges the stored list into Chains, and byId
        // finds 31337 only after that second step.
        CustomNetRepo.add(app, n);
        CustomNetRepo.applyToChains(app);

        Chain c = Chains.byId(31337);
        assertNotNull(c);
        assertEquals("LOC", c.symbol);
        assertTrue(Chains.isEvm(c));
        assertTrue(Chains.all().contains(c));
        // The custom chain appears in all() but not in ALL, so the built-in table is never changed
        // by merging.
        assertFalse(Chains.ALL.contains(c));
        assertEquals("https://example.com/tx/0xab", Chains.txUrl(c, "0xab"));

        // Removal also needs applyToChains before byId stops resolving 31337.
        CustomNetRepo.remove(app, 31337);
        CustomNetRepo.applyToChains(app);
        assertNull(Chains.byId(31337));
    }

    @Test
    public void kindsKeysAndUrls() {
        assertFalse(Chains.isEvm(null));
        assertFalse(Chains.isEvm(Chains.BTC) || Chains.isEvm(Chains.SOL) || Chains.isEvm(Chains.TRON));
        assertTrue(Chains.isEvm(Chains.POLYGON));
        StringBuilder keys = new StringBuilder();
        for (Chain c : Chains.ALL) keys.append(Chains.key(c)).append(' ');
        // Fixes both the keys and the order of the built-in list; a reordered or added chain
        // changes this string.
        assertEquals("eth bsc pol arb op base avax btc sol tron ", keys.toString());
        assertEquals("https://tronscan.org/#/transaction/ff", Chains.txUrl(Chains.TRON, "ff"));
        assertEquals("https://blockstream.info/tx/ff", Chains.txUrl(Chains.BTC, "ff"));
        // A chain built with empty strings for its remaining text fields gets an empty transaction
        // URL rather than a partial link.
        assertEquals("", Chains.txUrl(new Chain(5, "X", "X", "https://x", "", "", R.color.c_custom), "ff"));
    }
}
