/*
 * Screen that lists the NFTs recorded for the current chain and shows whether the wallet's address
 * holds each one, built from RowsActivity rows. onBuild sets up the header and starts load, which
 * queries NftRepo.holdings on a background thread and hands the result to renderHoldings on the UI
 * thread. Held rows open a send sheet that passes the entered amount to perform, which signs and
 * submits the transfer on another thread and reloads on success. Rows not held offer removal, and
 * addNft collects a new record through a dialog, stores it and reloads.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * NFT 页。
 *
 * 手动添加 NFT（合约地址 + tokenId）；进入页面时实时查链上"你有没有"，
 * "持有"一律以链上结果为准，不靠本地余额缓存。持有的 NFT 可直接发送。
 */
public class NftActivity extends RowsActivity {

    /**
     * Latest query result; only replaced on the UI thread inside load's callback.
     */
    private final List<NftRepo.Holding> holdings = new ArrayList<>();
    /**
     * Set and cleared on the UI thread; a load call made while a query is running returns without
     * starting another one.
     */
    private boolean loading;

    @Override protected void onBuild(List<Row> rows) {
        setTitle(I18n.t(this, "nft.title"));
        setSubtitle("持有状态实时查链，不读缓存");
        setAction(I18n.t(this, "nft.add"), new Runnable() { public void run() { addNft(); } });
        setEmptyText("还没有 NFT。点右上角「添加 NFT」，填合约地址与 tokenId。");

        // The placeholder row appears only when this chain already has stored NFTs, and
        // renderHoldings replaces it once results arrive.
        if (!NftRepo.forChain(WalletSession.get(this).getChain()).isEmpty()) {
            rows.add(new Row("查询中…", "正在读链上持有状态"));
        }
        load();
    }

    /** 异步实时查持有。 */
    private void load() {
        if (loading) return;
        loading = true;
        final Chain chain = WalletSession.get(this).getChain();
        final String owner = WalletSession.get(this).getAddressFor(chain);
        new Thread(new Runnable() {
            public void run() {
                // The chain query runs on this worker thread; chain and owner were read on the UI
                // thread before it started.
                final List<NftRepo.Holding> got = NftRepo.holdings(chain, owner);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The flag is cleared before the finishing check, so it is reset even when
                        // the result is thrown away.
                        loading = false; if (isFinishing()) return;
                        holdings.clear(); holdings.addAll(got);
                        renderHoldings();
                    }
                });
            }
        }).start();
    }

    private void renderHoldings() {
        // Clears everything, including the "querying" placeholder, before rebuilding from
        // holdings.
        rows.clear();
        for (final NftRepo.Holding h : holdings) {
            String val; int color;
            // An error takes priority over ownership, so a failed query is never shown as held or
            // not held.
            if (h.error != null) { val = "查询失败"; color = getResources().getColor(R.color.risk_high); }
            else if (h.owned()) {
                // Example: an ERC-1155 holding with balance 5 shows "× 5", while an ERC-721
                // holding shows the owned label.
                val = "erc1155".equals(h.nft.standard) ? ("× " + h.balance) : I18n.t(this, "nft.owned");
                color = getResources().getColor(R.color.ok_green);
            } else { val = I18n.t(this, "nft.notowned"); color = getResources().getColor(R.color.text_2); }

            // Example subtitle: "ERC721 · 0x1234…abcd", with the error text appended when the
            // query failed.
            Row r = new Row(h.nft.title(),
                    h.nft.standard.toUpperCase() + " · " + shortAddr(h.nft.contract)
                            + (h.error != null ? " · " + h.error : ""))
                    .value(val).color(color);
            if (h.owned()) {
                r.click(new Runnable() { public void run() { send(h); } });
            } else {
                // 未查到持有：可删除这条记录
                r.click(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(NftActivity.this)
                                .setTitle(h.nft.title())
                                .setMessage("链上没有查到持有记录。\n\n合约：" + h.nft.contract
                                        + "\nToken ID：" + h.nft.tokenId + "\n标准：" + h.nft.standard.toUpperCase()
                                        + "\n\n如果确实持有，请核对网络是否选对。")
                                .setNegativeButton("移除", new DialogInterface.OnClickListener() {
                                    // Reloads after removal so the row disappears; the reload is
                                    // skipped if a query is already running.
                                    public void onClick(DialogInterface d, int w) { NftRepo.remove(NftActivity.this, h.nft); load(); }
                                })
                                .setPositiveButton("知道了", null).show();
                    }
                });
            }
            rows.add(r);
        }
        render();
    }

    // 手动添加一条记录。
    private void addNft() {
        // Converts 16 dp to pixels for the dialog padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, pad / 2);
        final EditText edContract = field(box, "合约地址 0x…", InputType.TYPE_CLASS_TEXT);
        final EditText edId       = field(box, "Token ID（十进制）", InputType.TYPE_CLASS_NUMBER);
        final EditText edStd      = field(box, "标准：721 或 1155（默认 721）", InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(this)
                .setTitle(I18n.t(this, "nft.add"))
                .setMessage("当前网络：" + WalletSession.get(this).getChain().name)
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("添加", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String c = edContract.getText().toString().trim();
                        // Same 0x plus 40-hex rule as the recipient check in send.
                        if (!c.matches("^0x[0-9a-fA-F]{40}$")) { toast("合约地址格式不正确"); return; }
                        NftRepo.Nft n = new NftRepo.Nft();
                        n.chainId = WalletSession.get(NftActivity.this).getChain().id;
                        n.contract = c;
                        // An empty Token ID is stored as "0"; the number input type limits the
                        // characters but not the length.
                        n.tokenId  = edId.getText().toString().trim().isEmpty() ? "0" : edId.getText().toString().trim();
                        // Anything other than exactly "1155", including an empty field, is
                        // recorded as erc721.
                        n.standard = "1155".equals(edStd.getText().toString().trim()) ? "erc1155" : "erc721";
                        NftRepo.probeMeta(n);
                        NftRepo.add(NftActivity.this, n);
                        toast("已添加，正在查链上持有状态");
                        load();
                    }
                }).show();
    }

    // 发送表单：填收款地址与数量。
    private void send(final NftRepo.Holding h) {
        View v = getLayoutInflater().inflate(R.layout.sheet_form2, null);
        ((TextView) v.findViewById(R.id.f2_title)).setText(getString(R.string.nft_send_title, h.nft.title()));
        ((TextView) v.findViewById(R.id.f2_hint)).setText(getString(R.string.nft_send_hint, h.nft.chain().name, h.nft.standard.toUpperCase()));
        ((TextView) v.findViewById(R.id.f2_action)).setText(R.string.nft_send_action);
        final EditText edTo  = v.findViewById(R.id.f2_to).findViewById(R.id.input_field);
        final EditText edAmt = v.findViewById(R.id.f2_amt).findViewById(R.id.input_field);
        edTo.setHint(R.string.nft_to_hint); edTo.setSingleLine(true);
        edAmt.setHint(R.string.nft_amt_hint);
        boolean is1155 = "erc1155".equals(h.nft.standard);
        // ERC-1155 defaults to the full held balance, while ERC-721 is always 1.
        edAmt.setText(is1155 ? h.balance.toString() : "1");
        edAmt.setEnabled(is1155);                 // 721 数量固定 1，锁定防误改
        edAmt.setInputType(InputType.TYPE_CLASS_NUMBER);
        v.findViewById(R.id.f2_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { if (Sheet.last != null) Sheet.last.dismiss(); } });
        v.findViewById(R.id.f2_action).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                String to = edTo.getText().toString().trim();
                // String.matches must match the whole text, so this pattern needs no anchors.
                if (!to.matches("0x[0-9a-fA-F]{40}")) { toast(getString(R.string.nft_bad_addr)); return; }
                final String amtStr = edAmt.getText().toString().trim();
                // Only emptiness is checked here; perform parses the number and reports bad input.
                if (amtStr.isEmpty()) { toast(getString(R.string.nft_bad_amt)); return; }
                // The sheet closes before perform runs, so its toasts and dialogs show over the
                // list.
                if (Sheet.last != null) Sheet.last.dismiss();
                perform(h, to, amtStr);
            }
        });
        Sheet.showView(this, v, true);
    }

    // 用持有链对应私钥签名并发送转账。
    private void perform(final NftRepo.Holding h, final String to, String amtStr) {
        // The key is looked up for the NFT's own chain; null stops here with a toast and nothing
        // is sent.
        final BigInteger priv = WalletSession.get(this).getPrivateKeyFor(h.nft.chain());
        if (priv == null) { toast(getString(R.string.nft_no_key)); return; }
        final BigInteger amount;
        // Fractions are truncated, so "2.9" sends 2; text that does not parse shows the bad-amount
        // toast.
        try { amount = new BigDecimal(amtStr).toBigInteger(); }
        catch (Exception e) { toast(getString(R.string.nft_bad_amt)); return; }
        toast("发送中…");
        new Thread(new Runnable() { public void run() {
            String txHash = null, err = null;
            try {
                String from = WalletSession.get(NftActivity.this).getAddressFor(h.nft.chain());
                txHash = NftRepo.transfer(h.nft.chain(), priv, h.nft, from, to, amount);
            } catch (Exception e) { err = e.getMessage() == null ? e.toString() : e.getMessage(); }
            // Final copies so the UI-thread runnable can read the results.
            final String fe = err, fh = txHash;
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                if (fe != null) {
                    new AlertDialog.Builder(NftActivity.this)
                            .setTitle("发送失败").setMessage(fe)
                            .setPositiveButton("确定", null).show();
                } else {
                    new AlertDialog.Builder(NftActivity.this)
                            .setTitle("已提交到网络")
                            .setMessage("交易哈希：\n" + fh + "\n\n可在区块浏览器核对。")
                            .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    // A failure to open the explorer link is swallowed and the
                                    // dialog simply closes.
                                    try { startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(Chains.txUrl(h.nft.chain(), fh)))); } catch (Exception ignored) {} }
                            }).setNegativeButton("关闭", null).show();
                    // Reload happens only on success; a failed send leaves the list as it was.
                    load();   // 提交成功后刷新持有
                }
            } });
        } }).start();
    }

    private EditText field(LinearLayout box, String hint, int type) {
        EditText e = new EditText(this); e.setHint(hint); e.setInputType(type); e.setTextSize(13);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 8 dp gap below each field.
        lp.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density); e.setLayoutParams(lp);
        box.addView(e); return e;
    }
    private static String shortAddr(String a) {
        // Example: a 42-character address becomes "0x1234…abcd"; null or a value shorter than 12
        // characters is returned unchanged.
        return (a == null || a.length() < 12) ? a : (a.substring(0, 6) + "…" + a.substring(a.length() - 4));
    }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
