/*
 * Screen that scans the wallet's token approvals on one EVM chain, shows counts by risk and a row
 * per approval, and lets the user revoke one approval or every high-risk one after an optional
 * password check. It can also probe any spender address against the chain's token list. Scans,
 * revokes and probes run on plain background threads and post their results back with
 * runOnUiThread. The main-thread flag `busy` lets only one such job run at a time, and a
 * one-second ticker counts `left` down to trigger an automatic rescan while idle. Each job copies
 * the chain it started on into a local, so a chip switch mid-job does not redirect it; completion
 * handlers notice the switch and rescan the new chain.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 授权管理。
 */
public class ApprovalActivity extends BaseActivity {

    /**
     * Seconds between automatic rescans. The ticker takes one off `left` per idle second, so a
     * scan fires after this many idle ticks.
     */
    private static final int AUTO_SEC = 60;

    /**
     * Chain picked by the chips. It falls back to ETH in onCreate when the session's chain is not
     * EVM, and only main-thread code changes it.
     */
    private Chain chain;
    /**
     * Countdown to the next automatic scan. Every scan, revoke or probe completion resets it to
     * AUTO_SEC, and so does a forced scan.
     */
    private int left = AUTO_SEC;
    /**
     * Set while a scan, single revoke, batch revoke or probe is running. It is read and written
     * only on the main thread. runScan returns at once while it is set, and the revoke paths show
     * a toast instead of starting.
     */
    private boolean busy;
    /**
     * Last successful scan. A failed rescan leaves it in place, so the previous list and counts
     * stay on screen.
     */
    private ApprovalScanner.Scan scan;

    private LinearLayout alertHost, listHost, noteHost, emptyBox;
    private TextView tvHigh, tvMid, tvLow, tvTotal, tvStatus, tvStatusSub, tvCountdown, tvEmpty;
    private TextView linkRevokeAll;
    private Button btnRescan;
    private ProgressBar bar;
    private LinearLayout chipRow;

    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper once per second. While busy the countdown freezes and shows blank.
     * When idle, reaching zero resets the count and starts a scan.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!busy) {
                // Example: left 1 becomes 0, so it is reset to 60 and runScan runs.
                left--;
                // The count is already reset here, so runScan is told not to reset it again.
                if (left <= 0) { left = AUTO_SEC; runScan(false); }
            }
            paintCountdown();
            // Reposting keeps the tick alive until onPause or onDestroy removes it.
            ticker.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval);
        I18n.apply(this);
        Ui.statusBar(this, false);
        RemoteConfig.load(this);
        // The chips only list Chains.EVM, so a non-EVM session chain is replaced with ETH rather
        // than shown unselected.
        chain = WalletSession.get(this).getChain();
        if (!Chains.isEvm(chain)) chain = Chains.ETH;
        bind();
        wire();
        // First scan; it resets the countdown so the timer starts from a full AUTO_SEC.
        runScan(true);
    }

    /**
     * Looks up every view field and wires the header action and revoke-all link. It must run
     * before wire and runScan, which use these fields.
     */
    private void bind() {
        ((TextView) findViewById(R.id.ph_title)).setText(R.string.ap_title);
        findViewById(R.id.ph_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { Ui.pop(ApprovalActivity.this); }
        });
        // Header action that opens the sheet for checking any spender address.
        TextView act = new TextView(this);
        act.setText(R.string.ap_query_any);
        act.setTextColor(getResources().getColor(R.color.brand));
        act.setPadding(0, Ui.dpInt(this, R.dimen.sp2), 0, Ui.dpInt(this, R.dimen.sp2));
        act.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { queryAnySheet(); }
        });
        ((LinearLayout) findViewById(R.id.ph_action)).addView(act);

        alertHost = findViewById(R.id.ap_alerts);
        listHost = findViewById(R.id.ap_list);
        noteHost = findViewById(R.id.ap_notes);
        emptyBox = findViewById(R.id.ap_empty);
        tvHigh = findViewById(R.id.ap_high);
        tvMid = findViewById(R.id.ap_mid);
        tvLow = findViewById(R.id.ap_low);
        tvTotal = findViewById(R.id.ap_total);
        tvStatus = findViewById(R.id.ap_status);
        tvStatusSub = findViewById(R.id.ap_status_sub);
        tvCountdown = findViewById(R.id.ap_countdown);
        tvEmpty = findViewById(R.id.ap_empty_text);
        bar = findViewById(R.id.ap_bar);
        btnRescan = findViewById(R.id.ap_rescan);

        LinearLayout sec = findViewById(R.id.ap_section);
        ((TextView) sec.findViewById(R.id.section_title)).setText(R.string.ap_title);
        // The section header's link is reused as the "revoke all high risk" link. runScan hides
        // it, and paintList shows it again only when the scan has high-risk items.
        linkRevokeAll = sec.findViewById(R.id.section_link);
        linkRevokeAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { revokeAllHigh(); }
        });

        chipRow = findViewById(R.id.ap_chips);
        buildChips();
    }

    /**
     * The rescan button forces a scan and resets the countdown. A tap while busy is dropped by
     * runScan's guard.
     */
    private void wire() {
        btnRescan.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { runScan(true); }
        });
    }

    // ── 分链 chip（EVM） ───────────────────
    private void buildChips() {
        // Chips are rebuilt on every selection so only the selected chain gets the "on" style.
        chipRow.removeAllViews();
        for (final Chain c : Chains.EVM) {
            // Chains are compared by numeric id, here and in every stale-result check below.
            boolean on = c.id == chain.id;
            TextView t = new TextView(this);
            t.setText(c.name);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fs12));
            t.setTextColor(getResources().getColor(on ? R.color.brand : R.color.text_2));
            t.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            t.setPadding(Ui.dpInt(this, R.dimen.chip_pad_h), Ui.dpInt(this, R.dimen.sp1),
                    Ui.dpInt(this, R.dimen.chip_pad_h), Ui.dpInt(this, R.dimen.sp1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dpInt(this, R.dimen.sp1);
            t.setLayoutParams(lp);
            t.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Order: update the field, save it to the session, restyle the chips, then
                    // scan. If a job is running, this runScan is dropped because of busy; the
                    // running job's completion sees the id mismatch and rescans.
                    chain = c;
                    WalletSession.get(ApprovalActivity.this).setChain(c);
                    buildChips();
                    runScan(true);
                }
            });
            chipRow.addView(t);
        }
    }

    // ── 扫描 ───────────────────────────────
    private void runScan(boolean resetCountdown) {
        // A call made while busy is dropped, not queued. Callers that need the scan later rely on
        // completion handlers calling runScan again.
        if (busy) return;
        busy = true;
        // Manual and chip-triggered scans pass true. The ticker passes false because it has
        // already reset `left`.
        if (resetCountdown) left = AUTO_SEC;
        // Owner address and chain are captured on the main thread so the worker queries one fixed
        // chain even if the chips change.
        final String owner = WalletSession.get(this).getAddressFor(chain);
        final Chain c = chain;
        tvStatus.setText(R.string.ap_status_idle);
        tvStatusSub.setText("");
        bar.setProgress(0);
        // Hidden during the scan. The failure branch or paintList decides whether it comes back.
        linkRevokeAll.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override public void run() {
                ApprovalScanner.Scan r = null;
                String err = null;
                try {
                    // The progress callback is invoked by the scanner on the worker thread, so
                    // every view update is posted to the main thread.
                    r = ApprovalScanner.run(c, owner, new ApprovalScanner.Progress() {
                        @Override public void onProgress(final String msg, final int done, final int total) {
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    // total <= 0 would divide by zero below, so that update is
                                    // skipped.
                                    if (isFinishing() || total <= 0) return;
                                    // Percent is computed in long arithmetic. Example: done 3,
                                    // total 8 gives 300 / 8 = 37.
                                    bar.setProgress((int) (done * 100L / total));
                                    // The bar still moves for a scan of a chain no longer
                                    // selected, but the status text is left alone.
                                    if (c.id != chain.id) return;
                                    tvStatus.setText(getString(R.string.ap_status_doing, done, total));
                                    if (msg != null && !msg.isEmpty()) tvStatusSub.setText(msg);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Some exceptions have no message, so their toString is shown instead.
                    err = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final ApprovalScanner.Scan fr = r;
                final String fe = err;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        // busy is cleared before the stale-chain check so the runScan call just
                        // below is not dropped by its own guard.
                        busy = false;
                        // 扫描期间切换了 chip：旧链的结果不再显示，改扫新链（切换时的重扫因 busy 被丢弃）。
                        if (c.id != chain.id) { runScan(true); return; }
                        // On failure the old `scan` is kept and only the status, bar, link and
                        // alerts change. paintAlerts(null) leaves at most the guard-off warning.
                        tvStatus.setText(fe != null ? R.string.ap_status_fail : R.string.ap_status_done);
                        if (fe != null) {
                            tvStatusSub.setText(fe);
                            bar.setProgress(0);
                            // 旧列表还在，它的「撤销全部高风险」链接也跟着恢复。
                            Ui.show(linkRevokeAll, scan != null && scan.high > 0);
                            paintAlerts(null);
                            return;
                        }
                        // Only a successful result replaces the stored scan, and paint redraws
                        // every section from it.
                        scan = fr;
                        paint();
                    }
                });
            }
        }).start();
    }

    /**
     * Redraws counts, status lines, bar, alerts, list and notes from `scan`. It does nothing when
     * no scan has succeeded yet.
     */
    private void paint() {
        if (scan == null) return;
        tvHigh.setText(String.valueOf(scan.high));
        tvMid.setText(String.valueOf(scan.mid));
        tvLow.setText(String.valueOf(scan.low));
        tvTotal.setText(String.valueOf(scan.total()));
        tvStatus.setText(R.string.ap_status_done);
        // The second line shows elapsed seconds to one decimal. Example: 2345 ms gives 2.345,
        // printed as "2.3".
        tvStatusSub.setText(getString(R.string.ap_sub_meta,
                scan.tokenCount, scan.spenderCount, String.valueOf(ApprovalScanner.LOG_WINDOW),
                String.valueOf(scan.latestBlock))
                + "\n" + getString(R.string.ap_sub_calls, scan.calls, oneDecimal(scan.elapsedMs / 1000.0)));
        bar.setProgress(100);
        paintAlerts(scan);
        paintList();
        paintNotes();
    }

    /**
     * Rebuilds the alert strip from scratch. The guard-off warning depends only on remote config,
     * so it also shows when r is null. The danger alert wins over the info alert, and the info
     * alert needs at least one approval. The blocked-notes warning is added on top of either.
     */
    private void paintAlerts(ApprovalScanner.Scan r) {
        alertHost.removeAllViews();
        if (!RemoteConfig.riskProtOn("approve")) {
            addAlert(Alerts.WARN, getString(R.string.ap_alert_guard_off));
        }
        if (r != null && r.high > 0) {
            addAlert(Alerts.DANGER, getString(R.string.ap_alert_high_fmt, r.high));
        } else if (r != null && r.total() > 0) {
            addAlert(Alerts.INFO, getString(R.string.ap_alert_none));
        }
        if (r != null && !r.notes.isEmpty()) {
            addAlert(Alerts.WARN, getString(R.string.ap_alert_blocked_fmt, r.notes.size()));
        }
    }

    /**
     * Inflates one alert without attaching it, then adds it with a top margin so stacked alerts
     * are spaced.
     */
    private void addAlert(int lvl, String body) {
        View v = LayoutInflater.from(this).inflate(R.layout.comp_alert, alertHost, false);
        Alerts.bind(v, lvl, body);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpInt(this, R.dimen.sp2);
        alertHost.addView(v, lp);
    }

    /**
     * The list counts as empty when there is no scan or the scan has no items. Then the empty box
     * replaces the list and the revoke-all link keeps its current visibility.
     */
    private void paintList() {
        listHost.removeAllViews();
        boolean empty = scan == null || scan.items.isEmpty();
        Ui.show(emptyBox, empty);
        Ui.show(listHost, !empty);
        if (empty) return;
        for (final ApprovalScanner.Item it : scan.items) listHost.addView(itemView(it));
        // The link label uses the scan's high counter. revokeAllHigh counts RISK_HIGH items itself
        // when clicked.
        int hi = scan.high;
        if (hi > 0) {
            linkRevokeAll.setText(getString(R.string.ap_revoke_all_fmt, hi));
            Ui.show(linkRevokeAll, true);
        } else {
            Ui.show(linkRevokeAll, false);
        }
    }

    /**
     * Builds one approval row. Any risk value other than RISK_HIGH or RISK_MID gets the low-risk
     * color, label and tag background.
     */
    private View itemView(final ApprovalScanner.Item it) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_approval, listHost, false);
        int barC = it.risk == ApprovalScanner.RISK_HIGH ? R.color.risk_high
                : it.risk == ApprovalScanner.RISK_MID ? R.color.risk_mid : R.color.risk_low;
        v.findViewById(R.id.ap_item_bar).setBackgroundColor(getResources().getColor(barC));
        ((TextView) v.findViewById(R.id.ap_item_sym)).setText(it.symbol);
        TextView tag = v.findViewById(R.id.ap_item_tag);
        tag.setText(it.risk == ApprovalScanner.RISK_HIGH ? R.string.ap_high_risk : it.risk == ApprovalScanner.RISK_MID ? R.string.ap_mid_risk : R.string.ap_low_risk);
        tag.setBackgroundResource(it.risk == ApprovalScanner.RISK_HIGH ? R.drawable.bg_tag_danger
                : it.risk == ApprovalScanner.RISK_MID ? R.drawable.bg_tag_warn : R.drawable.bg_tag_neutral);
        tag.setTextColor(getResources().getColor(barC));
        // The blacklist badge needs both the remote "approve" protection switch and a hit in
        // either blacklist.
        Ui.show(v.findViewById(R.id.ap_item_hit),
                RemoteConfig.riskProtOn("approve") && inBlacklist(it.spender));
        TextView sub = v.findViewById(R.id.ap_item_sub);
        // Unnamed spenders get the off-list label in front of the shortened address.
        if (it.spenderName != null) {
            sub.setText(it.spenderName + " · " + Ui.shortAddr(it.spender));
        } else {
            sub.setText(getString(R.string.ap_tag_offlist) + " · " + Ui.shortAddr(it.spender));
        }
        TextView meta = v.findViewById(R.id.ap_item_meta);
        // The meta line's wording depends on whether the entry came from a log or a direct read.
        // Both show the block number.
        meta.setText(it.fromLog ? getString(R.string.ap_from_log, String.valueOf(it.block))
                : getString(R.string.ap_block_read, String.valueOf(it.block)));
        TextView amt = v.findViewById(R.id.ap_item_amt);
        // Unlimited allowances show the unlimited mark in the high-risk color instead of an
        // amount.
        amt.setText(it.unlimited ? getString(R.string.ap_unlimited_mark) : it.amountText());
        amt.setTextColor(getResources().getColor(it.unlimited ? R.color.risk_high : R.color.text));
        ((TextView) v.findViewById(R.id.ap_item_amt_label)).setText(it.symbol);
        View revoke = v.findViewById(R.id.ap_item_revoke);
        // The revoke button goes through the fee dialog. A tap anywhere else on the row opens the
        // detail sheet.
        revoke.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) { confirmRevoke(it); }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) { detail(it); }
        });
        return v;
    }

    /**
     * Always adds the boundary note first. A second warning lists scan notes as "· " bullets; trim
     * drops the last newline, so notes a and b give "· a\n· b".
     */
    private void paintNotes() {
        noteHost.removeAllViews();
        // 常显的诚实说明
        View bnd = LayoutInflater.from(this).inflate(R.layout.comp_alert, noteHost, false);
        Alerts.bind(bnd, Alerts.MUTED, getString(R.string.ap_boundary));
        noteHost.addView(bnd);
        if (scan == null || scan.notes.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        for (String n : scan.notes) sb.append("· ").append(n).append('\n');
        View v = LayoutInflater.from(this).inflate(R.layout.comp_alert, noteHost, false);
        Alerts.bind(v, Alerts.WARN, sb.toString().trim());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpInt(this, R.dimen.sp2);
        noteHost.addView(v, lp);
    }
    /**
     * The countdown text is blank while busy, because the ticker stops counting then.
     */
    private void paintCountdown() {
        if (tvCountdown == null) return;
        tvCountdown.setText(busy ? "" : getString(R.string.ap_countdown, left));
    }

    // ── 详情 ───────────────────────────────
    private void detail(final ApprovalScanner.Item it) {
        View root = LayoutInflater.from(this).inflate(R.layout.sheet_approval_detail, null);
        ((TextView) root.findViewById(R.id.ad_title)).setText(R.string.ap_detail_title);
        LinearLayout kv = root.findViewById(R.id.ad_kv);
        addKv(kv, getString(R.string.ap_kv_token), it.symbol, false);
        // A known spender name goes on its own line above the full address, shown in monospace.
        addKv(kv, getString(R.string.ap_kv_spender),
                (it.spenderName == null ? "" : it.spenderName + "\n") + it.spender, true);
        addKv(kv, getString(R.string.ap_kv_amount), it.unlimited
                ? getString(R.string.ap_unlimited_mark)
                : (it.amountText() + " " + it.symbol), false);
        addKv(kv, getString(R.string.ap_kv_risk), it.riskReason, false);
        // This row always uses the block-read wording, whatever fromLog says.
        addKv(kv, getString(R.string.ap_kv_block), getString(R.string.ap_block_read, String.valueOf(it.block)), true);
        // The transaction row is added only when the item has a non-empty hash.
        if (it.txHash != null && !it.txHash.isEmpty()) {
            addKv(kv, getString(R.string.ap_kv_tx), it.txHash, true);
        }
        LinearLayout tip = root.findViewById(R.id.ad_tip_host);
        View a = LayoutInflater.from(this).inflate(R.layout.comp_alert, tip, false);
        Alerts.bind(a, Alerts.WARN, getString(R.string.ap_revoke_warn));
        tip.addView(a);

        root.findViewById(R.id.ad_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeSheet(); }
        });
        root.findViewById(R.id.ad_revoke).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                closeSheet();
                askPassword(new Runnable() { @Override public void run() { doRevoke(it); } });
            }
        });
        Sheet.showView(this, root, true);
    }

    /**
     * Shows the estimated revoke fee in the item chain's symbol. A null estimate switches to the
     * message without a fee. Confirming leads through askPassword to doRevoke.
     */
    private void confirmRevoke(final ApprovalScanner.Item it) {
        // 手续费按条目所在的链估算（列表可能还是切换 chip 之前那条链的）。
        final Chain chain = it.chain;
        BigDecimal fee = ApprovalScanner.revokeFeeEstimate(chain);
        String spender = it.spenderName == null ? Ui.shortAddr(it.spender) : it.spenderName;
        String msg = fee == null
                ? getString(R.string.ap_revoke_fee_unknown, it.symbol, spender)
                : getString(R.string.ap_revoke_fee_fmt, it.symbol, spender, ChainHistory.fmt(fee), chain.symbol);
        new AlertDialog.Builder(this)
                .setTitle(R.string.ap_revoke)
                .setMessage(msg)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.ap_revoke, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        askPassword(new Runnable() { @Override public void run() { doRevoke(it); } });
                    }
                })
                .show();
    }

    /** 已提交（无错误）记 pending，出错记 failed。 */
    private void logApprove(ApprovalScanner.Item it, String hash, String err) {
        // 记到条目所在的链上，不随之后切换的 chip 变。
        Chain chain = it.chain;
        try {
            TxStore.Tx tx = new TxStore.Tx();
            tx.type = "approve";
            tx.chainId = chain.id;
            tx.chainKey = Chains.key(chain);
            tx.sym = it.symbol;
            // A missing hash is stored as an empty string, not null.
            tx.hash = hash == null ? "" : hash;
            tx.peer = it.spender;
            tx.peerLabel = it.spenderName == null ? Ui.shortAddr(it.spender) : it.spenderName;
            tx.reason = err != null ? err : "";
            tx.status = err == null ? "pending" : "failed";
            TxStore.add(this, tx);
        } catch (Throwable ignore) { /* log best-effort */ }
    }

    /**
     * Revokes one approval on the item's own chain. The key check comes before the busy check, so
     * a locked wallet reports "locked" even during a scan. When done it logs the result, opens
     * ResultActivity and rescans the currently selected chain.
     */
    private void doRevoke(final ApprovalScanner.Item it) {
        // 撤销固定在条目所在的链上：私钥、发送和结果页都用它，撤销途中切换 chip 不影响。
        final Chain chain = it.chain;
        final BigInteger priv = WalletSession.get(this).getPrivateKeyFor(chain);
        if (priv == null) { toast(getString(R.string.ap_revoke_locked)); return; }
        // 扫描或另一笔撤销还在跑时不发：它结束时会清掉 busy，撤销就会与自动扫描、下一笔撤销并行。
        if (busy) { toast(getString(R.string.ap_busy)); return; }
        busy = true;
        // The shared "revoking n of m" text is used as 1 of 1 for a single item.
        tvStatus.setText(getString(R.string.ap_revoking, 1, 1, it.symbol));
        bar.setProgress(0);
        // The owner address is read inside the worker from the session for the item's chain.
        new Thread(new Runnable() {
            @Override public void run() {
                String hash = null; String err = null;
                try {
                    // The chain is the item's own, fixed before the worker starts.
                    hash = ApprovalScanner.revoke(chain, priv, it,
                            WalletSession.get(ApprovalActivity.this).getAddressFor(chain));
                } catch (Exception e) {
                    err = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final String fh = hash; final String fe = err;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        busy = false;
                        logApprove(it, fh, fe);
                        Intent i = new Intent(ApprovalActivity.this, ResultActivity.class);
                        i.putExtra("ok", fe == null);
                        i.putExtra("chainId", chain.id);
                        i.putExtra("hash", fh == null ? "" : fh);
                        i.putExtra("amount", it.symbol + " · " + (it.spenderName == null
                                ? Ui.shortAddr(it.spender) : it.spenderName));
                        i.putExtra("peerLabel", getString(R.string.ap_kv_spender));
                        i.putExtra("peer", it.spender);
                        i.putExtra("title", getString(fe == null ? R.string.ap_revoked_one : R.string.sd_failed));
                        if (fe != null) i.putExtra("reason", fe);
                        Ui.push(ApprovalActivity.this, i);
                        // The countdown is reset before the rescan, which is passed false so it
                        // does not reset it a second time.
                        left = AUTO_SEC;
                        runScan(false);
                    }
                });
            }
        }).start();
    }

    /** 全部撤销高风险授权，逐笔串行执行。 */
    private void revokeAllHigh() {
        if (scan == null) return;
        final List<ApprovalScanner.Item> high = new ArrayList<ApprovalScanner.Item>();
        for (ApprovalScanner.Item it : scan.items) if (it.risk == ApprovalScanner.RISK_HIGH) high.add(it);
        // With no high-risk items the dialog is never shown.
        if (high.isEmpty()) { toast(getString(R.string.ap_revoke_none)); return; }
        // 手续费按这些条目所在的链估算。
        final Chain chain = high.get(0).chain;
        BigDecimal unit = ApprovalScanner.revokeFeeEstimate(chain);
        String msg = unit == null
                ? getString(R.string.ap_revoke_all_unknown, high.size())
                : getString(R.string.ap_revoke_all_fmt_msg, high.size(),
                ChainHistory.fmt(unit.multiply(BigDecimal.valueOf(high.size()))), chain.symbol);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ap_revoke_all_fmt, high.size()))
                .setMessage(msg)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.ap_revoke, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        askPassword(new Runnable() { @Override public void run() { doRevokeAll(high); } });
                    }
                })
                .show();
    }

    /**
     * Revokes the items one after another on a single worker thread with one key and owner
     * address. A failed item is logged and added to the failure text, and the loop moves on to the
     * next item.
     */
    private void doRevokeAll(final List<ApprovalScanner.Item> high) {
        // 整批固定在这些条目所在的链上（同一次扫描，同一条链），撤销途中切换 chip 不影响。
        final Chain chain = high.get(0).chain;
        final BigInteger priv = WalletSession.get(this).getPrivateKeyFor(chain);
        if (priv == null) { toast(getString(R.string.ap_revoke_locked)); return; }
        if (busy) { toast(getString(R.string.ap_busy)); return; }
        busy = true;
        final String owner = WalletSession.get(this).getAddressFor(chain);
        new Thread(new Runnable() {
            @Override public void run() {
                int ok = 0; StringBuilder fail = new StringBuilder();
                for (int k = 0; k < high.size(); k++) {
                    final ApprovalScanner.Item it = high.get(k);
                    final int idx = k;
                    // Progress is posted before each revoke. Example: idx 0 of 3 shows "1 of 3"
                    // and 33%.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            tvStatus.setText(getString(R.string.ap_revoking, idx + 1, high.size(), it.symbol));
                            bar.setProgress((int) ((idx + 1) * 100L / high.size()));
                        }
                    });
                    try {
                        String h = ApprovalScanner.revoke(chain, priv, it, owner);
                        logApprove(it, h, null);
                        ok++;
                    } catch (Exception e) {
                        String em = e.getMessage() == null ? e.toString() : e.getMessage();
                        logApprove(it, null, em);
                        // Each failure adds a "symbol：message" line. The full-width colon is part
                        // of the text shown on the result screen.
                        fail.append(it.symbol).append("：").append(em).append('\n');
                    }
                }
                final int fok = ok; final String ff = fail.toString();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        busy = false;
                        Intent i = new Intent(ApprovalActivity.this, ResultActivity.class);
                        // The batch counts as successful only when no item failed. The title gets
                        // the success count and the failure count, size minus ok.
                        i.putExtra("ok", ff.isEmpty());
                        i.putExtra("chainId", chain.id);
                        i.putExtra("title", getString(R.string.ap_revoked_fmt, fok, high.size() - fok));
                        i.putExtra("msg", getString(R.string.ap_revoked_msg));
                        if (!ff.isEmpty()) i.putExtra("reason", ff.trim());
                        Ui.push(ApprovalActivity.this, i);
                        left = AUTO_SEC;
                        runScan(false);
                    }
                });
            }
        }).start();
    }

    // ── 任意地址授权查询 ──────────────────
    private void queryAnySheet() {
        View root = LayoutInflater.from(this).inflate(R.layout.sheet_prompt, null);
        ((TextView) root.findViewById(R.id.sp_title)).setText(R.string.ap_any_title);
        TextView hint = root.findViewById(R.id.sp_hint);
        hint.setText(R.string.ap_any_hint);
        Ui.show(hint, true);
        final EditText in = root.findViewById(R.id.input_field);
        in.setHint(R.string.ap_any_hint);
        in.setSingleLine(true);
        final TextView act = root.findViewById(R.id.sp_action);
        act.setText(R.string.ap_any_go);
        root.findViewById(R.id.sp_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeSheet(); }
        });
        act.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String sp = in.getText().toString().trim();
                if (!sp.matches("0x[0-9a-fA-F]{40}")) { toast(getString(R.string.ap_any_bad)); return; }
                closeSheet();
                probeAny(sp);
            }
        });
        Sheet.showView(this, root, true);
    }

    /** 拿当前链全部代币对任意 spender 逐个探 allowance，非零才展示。 */
    private void probeAny(final String spender) {
        // 整次查询固定在当前链上，查询途中切换 chip 不影响。
        final Chain chain = this.chain;
        final List<Token> tokens = TokenRepo.forChain(chain);
        if (tokens.isEmpty()) { toast(getString(R.string.ap_empty)); return; }
        final String owner = WalletSession.get(this).getAddressFor(chain);
        busy = true;
        tvStatus.setText(getString(R.string.ap_status_doing, 0, tokens.size()));
        bar.setProgress(0);
        new Thread(new Runnable() {
            @Override public void run() {
                final List<ApprovalScanner.Item> found = new ArrayList<ApprovalScanner.Item>();
                String err = null;
                int iDone = 0;
                for (Token t : tokens) {
                    iDone++;
                    final int d = iDone;
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            tvStatus.setText(getString(R.string.ap_status_doing, d, tokens.size()));
                            bar.setProgress((int) (d * 100L / tokens.size()));
                        }
                    });
                    try {
                        ApprovalScanner.Item it = ApprovalScanner.probeOne(chain, owner, t, spender);
                        // Only allowances with a positive amount are listed, so zero allowances
                        // are dropped.
                        if (it.amount.signum() > 0) found.add(it);
                    } catch (Exception e) {
                        err = e.getMessage() == null ? e.toString() : e.getMessage();
                    }
                }
                final List<ApprovalScanner.Item> fr = found;
                final String fe = err;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        busy = false;
                        bar.setProgress(0);
                        tvStatus.setText(R.string.ap_status_done);
                        showAnyResult(spender, fr, fe);
                        // The countdown restarts here, but unlike a revoke, no rescan follows on the same chain.
                        left = AUTO_SEC;
                        // 查询期间切换了 chip：当时的重扫因 busy 被丢弃，这里补上。
                        if (chain.id != ApprovalActivity.this.chain.id) runScan(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Result sheet for a probe. The error row appears only when nothing was found, so partial
     * results hide the last error. The blacklist alert does not check the remote protection
     * switch, and the revoke button is hidden.
     */
    private void showAnyResult(String spender, List<ApprovalScanner.Item> found, String err) {
        View root = LayoutInflater.from(this).inflate(R.layout.sheet_approval_detail, null);
        ((TextView) root.findViewById(R.id.ad_title)).setText(R.string.ap_any_title);
        LinearLayout kv = root.findViewById(R.id.ad_kv);
        String name = Spenders.nameOf(spender);
        addKv(kv, getString(R.string.ap_kv_spender),
                (name == null ? getString(R.string.ap_tag_offlist) : name) + "\n" + spender, true);
        if (err != null && found.isEmpty()) {
            addKv(kv, getString(R.string.ap_status_fail), err, false);
        } else if (found.isEmpty()) {
            addKv(kv, getString(R.string.ap_kv_amount), getString(R.string.ap_any_none), false);
        } else {
            for (ApprovalScanner.Item it : found) {
                addKv(kv, it.symbol, it.unlimited
                        ? getString(R.string.ap_unlimited_mark) : it.amountText(), false);
            }
        }
        LinearLayout tip = root.findViewById(R.id.ad_tip_host);
        if (inBlacklist(spender)) {
            View a = LayoutInflater.from(this).inflate(R.layout.comp_alert, tip, false);
            Alerts.bind(a, Alerts.DANGER, getString(R.string.ap_any_risk_hit));
            tip.addView(a);
        }
        Ui.show(root.findViewById(R.id.ad_revoke), false);
        root.findViewById(R.id.ad_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeSheet(); }
        });
        Sheet.showView(this, root, true);
    }

    /** 撤销前再验一遍密码；未设密码直接过。 */
    private void askPassword(final Runnable ok) {
        if (!WalletSession.get(this).hasPassword()) { ok.run(); return; }
        View root = LayoutInflater.from(this).inflate(R.layout.sheet_prompt, null);
        ((TextView) root.findViewById(R.id.sp_title)).setText(R.string.sd_pw_title);
        TextView hint = root.findViewById(R.id.sp_hint);
        hint.setText(R.string.sd_pw_hint);
        Ui.show(hint, true);
        final EditText in = root.findViewById(R.id.input_field);
        in.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        in.setHint(R.string.sec_pw_hint);
        final TextView act = root.findViewById(R.id.sp_action);
        act.setText(R.string.sd_pw_action);
        root.findViewById(R.id.sp_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeSheet(); }
        });
        act.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String pw = in.getText().toString();
                if (pw.isEmpty()) { toast(getString(R.string.sec_pw_hint)); return; }
                act.setEnabled(false);
                act.setText(R.string.sd_verifying);
                new Thread(new Runnable() {
                    @Override public void run() {
                        boolean good = false;
                        try { WalletSession.get(ApprovalActivity.this).manager().verify(pw.toCharArray()); good = true; }
                        catch (Exception ignore) { /* verification failed */ }
                        final boolean g = good;
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (isFinishing()) return;
                                act.setEnabled(true);
                                act.setText(R.string.sd_pw_action);
                                // The prompt sheet is closed before `ok` runs, so a sheet that
                                // `ok` opens is not the one dismissed.
                                if (g) { closeSheet(); ok.run(); }
                                else toast(getString(R.string.sd_pw_wrong));
                            }
                        });
                    }
                }).start();
            }
        });
        Sheet.showView(this, root, true);
    }

    /**
     * Dismisses the most recent sheet that Sheet keeps in `last`, if any.
     */
    private void closeSheet() {
        if (Sheet.last != null) Sheet.last.dismiss();
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing before posting keeps a single tick chain alive across repeated resumes.
        ticker.removeCallbacks(tick);
        ticker.postDelayed(tick, 1000);
        paintCountdown();
    }

    @Override protected void onPause() {
        super.onPause();
        ticker.removeCallbacks(tick);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        ticker.removeCallbacks(tick);
    }

    // ── 工具 ────
    private boolean inBlacklist(String addr) {
        // Addresses are trimmed and lowercased with Locale.US before lookup, and null becomes an
        // empty string. Both remote and local lists are checked.
        String a = addr == null ? "" : addr.trim().toLowerCase(Locale.US);
        return RiskDb.remoteBlack().contains(a) || RiskDb.localBlack().contains(a);
    }

    /**
     * Adds one key/value row. mono switches the value to a monospace typeface for addresses and
     * hashes.
     */
    private void addKv(LinearLayout host, String k, String v, boolean mono) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_kv, host, false);
        ((TextView) row.findViewById(R.id.kv_k)).setText(k);
        TextView tv = row.findViewById(R.id.kv_v);
        tv.setText(v);
        if (mono) tv.setTypeface(Typeface.MONOSPACE);
        host.addView(row);
    }

    /**
     * Rounds to one decimal with HALF_UP and no exponent form. Example: 1.25 becomes "1.3".
     */
    private static String oneDecimal(double d) {
        return BigDecimal.valueOf(d)
                .setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
