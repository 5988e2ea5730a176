/*
 * Tests the transaction history screen against records stored with TxStore and chain data funded
 * through Stubs. The record helper writes a local ETH record with a chosen type, status, hash and
 * age. Tests combine such records with clicks, looper idling and SendActivityTest.waitFor polling
 * to check day grouping, type filter chips, pending refresh from receipts, chain tabs and the
 * detail dialog. One test races a second thread against the refresh, timing its write with the
 * stack scan in inReceiptCall, to check that the refresh's write-back keeps records added
 * meanwhile.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 交易记录：本机记录的筛选与按天分组、待确认刷新、链上标签页与详情弹层。 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * The application context and wallet session are recreated by TestWallet.fresh before every
     * test.
     */
    private Context ctx;
    private WalletSession s;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        s = TestWallet.fresh(ctx);
    }

    /**
     * Writes one record on chain 1 with fixed symbol, amount and peer. ts is set ageMs before now,
     * so 86_400_000 falls in yesterday's group and three days back falls in a dated group.
     */
    private void record(String type, String status, String hash, long ageMs) {
        TxStore.Tx t = new TxStore.Tx();
        t.type = type; t.status = status; t.hash = hash; t.chainId = 1; t.sym = "ETH"; t.amount = "0.5";
        t.peer = "0x52908400098527886E0F7030069857D2E4169EE7";
        t.ts = System.currentTimeMillis() - ageMs;
        TxStore.add(ctx, t);
    }

    private static String title(View row) { return ((TextView) row.findViewById(R.id.tx_title)).getText().toString(); }

    @Test
    public void localRecordsGroupByDayAndFilterByType() throws Exception {
        // Ages of three days, one day and zero put one record in each group, so the list holds
        // three headers, each followed by one card: 6 children, with headers at 0, 2 and 4.
        record("receive", "ok", "", 3 * 86_400_000L);
        record("swap", "ok", "", 86_400_000L);
        record("send", "failed", "", 0);
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        LinearLayout local = a.findViewById(R.id.hs_local_list);
        // 今天 / 昨天 / 日期 三组，各一张卡片
        assertEquals(6, local.getChildCount());
        assertEquals(a.getString(R.string.hs_time_today), ((TextView) local.getChildAt(0)).getText().toString());
        assertEquals(a.getString(R.string.hs_time_yesterday), ((TextView) local.getChildAt(2)).getText().toString());

        LinearLayout chips = a.findViewById(R.id.hs_filter_chips);
        // Filtering to one type leaves one header and its card, so the card is child 1 and its
        // first row is the swap record.
        chips.getChildAt(3).performClick();   // 兑换
        assertTrue(chips.getChildAt(3).isSelected());
        assertFalse(chips.getChildAt(0).isSelected());
        assertEquals(2, local.getChildCount());
        View row = ((LinearLayout) local.getChildAt(1)).getChildAt(0);
        assertEquals(a.getString(R.string.hs_type_swap), title(row));

        // Chip 1 keeps only the failed send. Its hash is empty, so the detail shows the no-hash
        // tip and hides the explorer link.
        chips.getChildAt(1).performClick();   // 转出：失败的那笔，详情给失败原因提示
        row = ((LinearLayout) local.getChildAt(1)).getChildAt(0);
        row.performClick();
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.hs_detail_title), ((TextView) d.findViewById(R.id.td_title)).getText().toString());
        assertEquals(a.getString(R.string.hs_no_hash_tip), ((TextView) d.findViewById(R.id.alert_text)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.td_explorer).getVisibility());
    }

    @Test
    public void refreshesPendingFromReceiptAndLoadsChainTabs() throws Exception {
        // A real signed transfer is sent to the stubbed chain so its hash has a receipt; the local
        // record for it starts as pending.
        String eth = s.getAddressFor(Chains.ETH);
        Stubs.fund("eth", eth, "1");
        Stubs.fund("btc", s.getAddressFor(Chains.BTC), "0.01");
        BigInteger gp = RpcClient.hexToBigInt(RpcClient.getGasPrice(Chains.ETH));
        byte[] raw = WalletCrypto.signEthTx(s.getPrivateKeyFor(Chains.ETH), 1, BigInteger.ZERO, gp, 21000,
                WalletCrypto.fromHex("0x52908400098527886E0F7030069857D2E4169EE7"), BigInteger.TEN.pow(15), null);
        String hash = RpcClient.sendRawTransaction(Chains.ETH, "0x" + WalletCrypto.toHex(raw));
        record("send", "pending", hash, 0);

        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        LinearLayout chainList = a.findViewById(R.id.hs_chain_list);
        // BTC 标签：充值那笔作为转入出现
        SendActivityTest.waitFor(() -> chainList.getChildCount() > 0);
        View btcRow = ((LinearLayout) chainList.getChildAt(0)).getChildAt(0);
        assertTrue(((TextView) btcRow.findViewById(R.id.tx_amt)).getText().toString().startsWith("+0.01"));
        btcRow.performClick();
        ShadowLooper.idleMainLooper();
        // The detail dialog's key/value table must carry at least four rows.
        assertTrue(((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.td_kv)).getChildCount() >= 4);

        ((LinearLayout) a.findViewById(R.id.ph_action)).getChildAt(0).performClick();   // 刷新
        // Refresh checks receipts in the background, so the test waits until the only stored
        // record turns ok, then idles the looper so the list is rebuilt with the ok tag.
        SendActivityTest.waitFor(() -> "ok".equals(TxStore.list(ctx, null).get(0).status));
        ShadowLooper.idleMainLooper();
        LinearLayout local = a.findViewById(R.id.hs_local_list);
        View row = ((LinearLayout) local.getChildAt(1)).getChildAt(0);
        assertEquals(a.getString(R.string.hs_tag_ok), ((TextView) row.findViewById(R.id.tx_tag)).getText().toString());

        ((LinearLayout) a.findViewById(R.id.hs_chain_chips)).getChildAt(2).performClick();   // EVM
        TextView status = a.findViewById(R.id.hs_chain_status);
        String loading = a.getString(R.string.hs_chain_loading);
        // Waits until the status text leaves its loading prefix, then requires that it not start
        // with the failure text formatted with an empty argument.
        SendActivityTest.waitFor(() -> !status.getText().toString().startsWith(loading));
        assertFalse(status.getText().toString(), status.getText().toString().startsWith(a.getString(R.string.hs_chain_fail, "")));
    }

    /** 在自定义网络上的记录，网络删掉后照样列出并可看详情，链名处显示记录里的链键。 */
    @Test
    public void recordOfRemovedCustomNetworkStillShows() throws Exception {
        // A local network with id 31337 is added so Chains.key can resolve a key while the record
        // is written. Removing the network and reapplying the set afterwards leaves the screen
        // with only the stored chainKey to show.
        SendActivityTest.addLocalNet(ctx);
        TxStore.Tx t = new TxStore.Tx();
        t.chainId = 31337; t.chainKey = Chains.key(Chains.byId(31337)); t.sym = "LOC"; t.amount = "1"; t.status = "ok";
        TxStore.add(ctx, t);
        CustomNetRepo.remove(ctx, 31337);
        CustomNetRepo.applyToChains(ctx);

        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        View row = ((LinearLayout) ((LinearLayout) a.findViewById(R.id.hs_local_list)).getChildAt(1)).getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.tx_sub)).getText().toString().endsWith(" · custom-31337"));
        row.performClick();
        ShadowLooper.idleMainLooper();
        // SwapTest.kv reads the value beside the chain label in the dialog's key/value table,
        // which must be the stored chain key.
        assertEquals("custom-31337", SwapTest.kv(ShadowDialog.getLatestDialog().findViewById(R.id.td_kv), a.getString(R.string.hs_kv_chain)));
    }

    /** 点刷新后待确认刷新还在查回执时，另一屏记下新发出的一笔：刷新回写后这笔仍在。 */
    @Test
    public void recordAddedDuringPendingRefreshIsKept() throws Exception {
        Stubs.fund("eth", s.getAddressFor(Chains.ETH), "1");
        BigInteger gp = RpcClient.hexToBigInt(RpcClient.getGasPrice(Chains.ETH));
        byte[] raw = WalletCrypto.signEthTx(s.getPrivateKeyFor(Chains.ETH), 1, BigInteger.ZERO, gp, 21000,
                WalletCrypto.fromHex("0x52908400098527886E0F7030069857D2E4169EE7"), BigInteger.TEN.pow(15), null);
        String hash = RpcClient.sendRawTransaction(Chains.ETH, "0x" + WalletCrypto.toHex(raw));
        record("send", "pending", hash, 3_600_000L);
        // Besides the confirmable hour-old transfer, sixty pending records with made-up hashes and
        // ages of 1 to 60 seconds add more receipt lookups to the refresh.
        for (int i = 1; i <= 60; i++) record("send", "pending", String.format("0x%064x", i), i * 1000L);

        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // 点刷新；刷新线程一进入查回执，就（像转账页那样）记下一笔新发出的交易
        String added = String.format("0x%064x", 999);
        // Spins for at most 30 seconds until some thread is inside receiptStatus, then writes a
        // new pending record, so the write happens while the refresh is underway.
        Thread sender = new Thread(() -> {
            for (long end = System.currentTimeMillis() + 30_000; !inReceiptCall() && System.currentTimeMillis() < end; ) Thread.onSpinWait();
            record("send", "pending", added, 0);
        });
        sender.start();
        ((LinearLayout) a.findViewById(R.id.ph_action)).getChildAt(0).performClick();
        // Joining first guarantees the added record was written before the assertions. The
        // expected 62 is 1 real transfer, 60 synthetic records and 1 added record.
        sender.join();
        SendActivityTest.waitFor(() -> TxStore.list(ctx, null).stream().anyMatch(t -> hash.equals(t.hash) && "ok".equals(t.status)));
        assertTrue(TxStore.list(ctx, null).stream().anyMatch(t -> added.equals(t.hash)));
        assertEquals(62, TxStore.count(ctx));
    }

    /**
     * Scans every live thread's stack for a frame named receiptStatus. It matches on the method
     * name alone, in any class.
     */
    private static boolean inReceiptCall() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st) if ("receiptStatus".equals(e.getMethodName())) return true;
        return false;
    }

    @Test
    public void tronTabListsTrxSend() throws Exception {
        Stubs.fund("tron", s.getAddressFor(Chains.TRON), "20");
        // The recipient is built from a random 250-bit value plus one, so it is never zero and
        // changes from run to run.
        String to = Multichain.tronAddress(new BigInteger(250, new java.security.SecureRandom()).add(BigInteger.ONE));
        NonEvmSender.send(ctx, Chains.TRON, to, new java.math.BigDecimal("5"), 1);

        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ((LinearLayout) a.findViewById(R.id.hs_chain_chips)).getChildAt(1).performClick();   // TRON
        LinearLayout chainList = a.findViewById(R.id.hs_chain_list);
        SendActivityTest.waitFor(() -> chainList.getChildCount() > 0);
        // 最新在前：转出 5 TRX（收款方按十六进制显示），再是充值的 20 TRX
        LinearLayout card = (LinearLayout) chainList.getChildAt(0);
        // Rows sit at even children of the card: the newest, the 5 TRX send, at 0 and the 20 TRX
        // funding at 2.
        View out = card.getChildAt(0), in = card.getChildAt(2);
        assertEquals("-5 TRX", ((TextView) out.findViewById(R.id.tx_amt)).getText().toString());
        // The peer is expected in hex form: TronTx.toHexAddress with its first two characters
        // dropped, lowercased, prefixed with 0x and shortened by Ui.shortAddr.
        assertEquals(a.getString(R.string.hs_peer_to, Ui.shortAddr("0x" + TronTx.toHexAddress(to).substring(2).toLowerCase())),
                ((TextView) out.findViewById(R.id.tx_peer)).getText().toString());
        assertEquals("+20 TRX", ((TextView) in.findViewById(R.id.tx_amt)).getText().toString());
    }
}
