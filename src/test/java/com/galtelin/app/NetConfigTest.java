/*
 * Covers user-added networks against a stub chain that reports chainId 31337, and remote
 * configuration served by a stub. The first test adds, probes, edits and deletes a network through
 * CustomNetActivity and checks that Chains gains and then loses the entry. The second fetches a
 * config and checks its cache and its effect on the coin, network and send screens. An @After hook
 * removes chain 31337, re-syncs Chains, resets the stub config and clears the config cache so each
 * test starts from the built-in state.
 */
package com.galtelin.app;

import static com.galtelin.app.MeTest.find;
import static com.galtelin.app.MeTest.tap;
import static com.galtelin.app.MeTest.texts;
import static com.galtelin.app.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 自定义网络（替身链 custom-rpc.example，chainId 31337）与远程配置。 */
@RunWith(RobolectricTestRunner.class)
public class NetConfigTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After public void restore() throws Exception {
        CustomNetRepo.remove(app, 31337);
        // Runs after the removal so the Chains registry reflects the stored list again.
        CustomNetRepo.applyToChains(app);
        Stubs.resetConfig();
        RemoteConfig.clearCache(app);
    }

    private static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void customNetworkProbedRefusedThenListed() throws Exception {
        TestWallet.fresh(app);
        CustomNetActivity a = Robolectric.buildActivity(CustomNetActivity.class).setup().get();
        // The header's first action reveals the add form.
        tap(((ViewGroup) a.findViewById(R.id.ph_action)).getChildAt(0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cn_form).getVisibility());
        ((TextView) a.findViewById(R.id.cn_name)).setText("Local");
        ((TextView) a.findViewById(R.id.cn_rpc)).setText("https://custom-rpc.example");
        ((TextView) a.findViewById(R.id.cn_cid)).setText("1");
        ((TextView) a.findViewById(R.id.cn_sym)).setText("LOC");
        // Chain id 1 collides with built-in Ethereum, so saving is refused with a toast naming it
        // and nothing is stored.
        tap(a.findViewById(R.id.cn_save));
        assertEquals(a.getString(R.string.net_cid_conflict_fmt, 1L, "Ethereum"), ShadowToast.getTextOfLatestToast());
        assertTrue(CustomNetRepo.load(a).isEmpty());

        tap(a.findViewById(R.id.cn_probe));
        // Probing asks the RPC for its real chain id; the message reports the mismatch between
        // 31337 and the typed 1, and the id field is overwritten with 31337 so the next save
        // succeeds.
        waitFor(() -> text(a, R.id.cn_probe_msg).contains("31337"));
        assertTrue(text(a, R.id.cn_probe_msg).contains(a.getString(R.string.net_probe_cid_mismatch, "31337", "1")));
        assertEquals("31337", text(a, R.id.cn_cid));
        tap(a.findViewById(R.id.cn_save));
        assertTrue(texts(a.findViewById(R.id.cn_custom_list)).contains("Local"));
        // Saving registers the network in Chains with the entered symbol.
        assertEquals("LOC", Chains.byId(31337).symbol);

        // 点行编辑改名；删除确认后列表清空、链从 Chains 撤下
        ViewGroup list = a.findViewById(R.id.cn_custom_list);
        // Tapping the row loads it back into the form; saving under a new name updates the single
        // stored entry instead of adding a second one.
        tap(list.getChildAt(0));
        assertEquals("31337", text(a, R.id.cn_cid));
        ((TextView) a.findViewById(R.id.cn_name)).setText("Local 2");
        tap(a.findViewById(R.id.cn_save));
        assertEquals(1, CustomNetRepo.load(a).size());
        assertEquals("Local 2", CustomNetRepo.load(a).get(0).name);
        WalletSession.get(a).setChain(Chains.byId(31337));          // 删的是当前网络
        // Deleting the current network and confirming must remove it from storage and from Chains,
        // and move the session back to Ethereum.
        tap(list.getChildAt(0).findViewById(R.id.nt_del));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(CustomNetRepo.load(a).isEmpty());
        assertNull(Chains.byId(31337));
        assertEquals(Chains.ETH, WalletSession.get(a).getChain());

        // 内置 EVM 链的实测延迟对照 failMs
        String th = a.getString(R.string.net_lag_th_fmt, RemoteConfig.failMs());
        // Built-in EVM chains are measured in the background; the list eventually shows the
        // threshold text formatted with RemoteConfig.failMs().
        waitFor(() -> texts(a.findViewById(R.id.cn_builtin_list)).contains(th));
    }

    @Test public void remoteConfigFetchedCachedAndApplied() throws Exception {
        TestWallet.fresh(app);
        // The stub config turns off swap and the bsc chain, turns on the risk lock and caps sends
        // at 5.
        Stubs.setConfig("wallet", "{\"features\":{\"swap\":false},\"chains\":{\"bsc\":false},"
                + "\"risk\":{\"lock\":true},\"limits\":{\"maxSend\":5}}");
        boolean[] done = {false};
        // refreshAsync calls back when done; the one-element array lets the lambda set a flag that
        // the test polls.
        RemoteConfig.refreshAsync(app, () -> done[0] = true);
        waitFor(() -> done[0]);
        // The raw JSON is cached in the galtelin_cfg preferences under root_json, and limits are
        // read back from it.
        assertTrue(app.getSharedPreferences("galtelin_cfg", 0).getString("root_json", "").contains("\"swap\":false"));
        assertEquals(5, RemoteConfig.limits().maxSend, 0);

        Intent coin = new Intent(app, CoinActivity.class).putExtra(CoinActivity.EXTRA_SYMBOL, "ETH");
        CoinActivity c = Robolectric.buildActivity(CoinActivity.class, coin).setup().get();
        // With swap off, the ETH coin screen hides its swap button.
        assertEquals(View.GONE, c.findViewById(R.id.coin_swap).getVisibility());

        CustomNetActivity n = Robolectric.buildActivity(CustomNetActivity.class).setup().get();
        // The bsc flag removes BNB Chain from the built-in list while Ethereum stays.
        assertNull(find(n.findViewById(R.id.cn_builtin_list), "BNB Chain"));
        assertFalse(find(n.findViewById(R.id.cn_builtin_list), "Ethereum") == null);

        SendActivity s = Robolectric.buildActivity(SendActivity.class).setup().get();
        // The risk lock makes the send screen show its lock tip.
        assertTrue(texts(s.getWindow().getDecorView()).contains(s.getString(R.string.sd_lock_tip)));
    }
}
