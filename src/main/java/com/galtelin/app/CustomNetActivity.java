/*
 * Screen for adding, editing and deleting user-defined networks, with a read-only list of the
 * built-in chains below them. onCreate loads the remote config, binds the views, then paints the
 * alerts, the custom list and the built-in list, starts a latency run and paints the notes. Custom
 * rows and the save button share one form; editingId tells save() whether it is replacing an
 * entry. Every save or delete writes through CustomNetRepo, calls applyToChains and then redraws.
 * Latency results come back from a worker pool to the UI thread and land in the views held in
 * lagViews and lagSubs, while the measuring flag blocks overlapping runs.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtelin.app.CustomNetRepo.Net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * “自定义网络”页：把用户自填的网络写进 {@link CustomNetRepo}，并实时应用到 {@link Chains}。
 *
 * <p>两张列表：自定义网络可增删改；内置链只读展示，EVM 链标出实测延迟，
 * 超过远程阈值 {@link RemoteConfig#failMs()} 的标红。
 */
public class CustomNetActivity extends BaseActivity {

    private EditText edName;

    private EditText edRpc;

    private EditText edCid;

    private EditText edSym;

    private EditText edExplorer;

    private TextView probeMsg;

    /**
     * Built in code and placed in the header action slot; its label switches between add and
     * cancel to follow the form's visibility.
     */
    private TextView btnAdd;

    private LinearLayout form;

    private LinearLayout alertHost;

    private LinearLayout customList;

    private LinearLayout builtinList;

    private LinearLayout noteHost;

    private LinearLayout emptyBox;

    /** 正在编辑的自定义网络的 chainId；0 表示新增 */
    private long editingId = 0L;

    /**
     * Set to true when a latency run starts and cleared on the UI thread once every probe task has
     * finished; measureLatency returns at once while it is true.
     */
    private boolean measuring = false;

    /** 内置行 chainId 到 (延迟徽标, 副标题) */
    private final Map<Long, TextView> lagViews = new HashMap<>();

    /**
     * Filled together with lagViews in renderBuiltin, for EVM rows only, and cleared with it.
     * applyLag can cope with a missing subtitle here but returns early when lagViews has no badge.
     */
    private final Map<Long, TextView> lagSubs = new HashMap<>();

    // ───────────────────────── Activity
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_custom_net);
        I18n.apply(this);
        Ui.statusBar(this, false);
        // Loaded before any painting, because paintAlerts, renderBuiltin and paintNotes all read
        // chain switches, engine switches or failMs from it.
        RemoteConfig.load(this);
        bind();
        paintAlerts();
        renderCustom();
        // Must run before measureLatency: the badge maps are filled here, and applyLag drops any
        // result whose chain has no registered badge.
        renderBuiltin();
        // 每次进来都测一遍内置链的延迟
        measureLatency();
        paintNotes();
    }

    private void bind() {
        ((TextView) findViewById(R.id.ph_title)).setText(R.string.net_title);
        findViewById(R.id.ph_back).setOnClickListener(v -> Ui.pop(this));

        // The add/cancel control is not in the layout; it is created here and appended to the
        // shared header action container.
        btnAdd = new TextView(this);
        btnAdd.setText(R.string.net_add);
        btnAdd.setTextColor(getResources().getColor(R.color.brand));
        btnAdd.setPadding(0, Ui.dpInt(this, R.dimen.sp2), 0, Ui.dpInt(this, R.dimen.sp2));
        btnAdd.setOnClickListener(v -> toggleForm(false));
        ((LinearLayout) findViewById(R.id.ph_action)).addView(btnAdd);

        alertHost = findViewById(R.id.cn_alerts);
        form = findViewById(R.id.cn_form);
        customList = findViewById(R.id.cn_custom_list);
        builtinList = findViewById(R.id.cn_builtin_list);
        noteHost = findViewById(R.id.cn_notes);
        emptyBox = findViewById(R.id.cn_custom_empty);
        edName = findViewById(R.id.cn_name);
        edRpc = findViewById(R.id.cn_rpc);
        edCid = findViewById(R.id.cn_cid);
        edSym = findViewById(R.id.cn_sym);
        edExplorer = findViewById(R.id.cn_explorer);
        probeMsg = findViewById(R.id.cn_probe_msg);

        LinearLayout customHead = (LinearLayout) findViewById(R.id.cn_custom_head);
        ((TextView) customHead.findViewById(R.id.section_title)).setText(R.string.net_custom_title);
        TextView customHint = (TextView) customHead.findViewById(R.id.section_link);
        customHint.setText(R.string.net_custom_hint);
        customHint.setTextColor(getResources().getColor(R.color.text_3));
        // The shared section header's link slot is reused as plain hint text, so its click
        // handling is removed.
        customHint.setOnClickListener(null);
        customHint.setClickable(false);
        Ui.show(customHint, true);

        LinearLayout builtinHead = (LinearLayout) findViewById(R.id.cn_builtin_head);
        ((TextView) builtinHead.findViewById(R.id.section_title)).setText(R.string.net_builtin_title);
        TextView builtinHint = (TextView) builtinHead.findViewById(R.id.section_link);
        builtinHint.setText(R.string.net_builtin_hint);
        // Tapping the built-in hint starts a new measurement; taps during a run are ignored by the
        // measuring guard.
        builtinHint.setOnClickListener(v -> measureLatency());
        Ui.show(builtinHint, true);

        findViewById(R.id.cn_probe).setOnClickListener(v -> probe());
        findViewById(R.id.cn_cancel).setOnClickListener(v -> toggleForm(true));
        findViewById(R.id.cn_save).setOnClickListener(v -> save());
    }

    /**
     * With close=false it toggles the form. With close=true it always hides the form and clears
     * it. Example: the header is tapped while an edit is open, so open=true and close=false; the
     * form hides but the fields and editingId stay, and reopening resumes the same edit.
     */
    private void toggleForm(boolean close) {
        boolean open = form.getVisibility() == View.VISIBLE;
        if (open || close) {
            // 表单已开着时再点一下 = 取消，而「取消」按钮本身也走这里
            Ui.show(form, false);
            btnAdd.setText(R.string.net_add);
            // Only an explicit close wipes the fields and editingId, so the next save counts as an
            // add.
            if (close) clearForm();
        } else {
            Ui.show(form, true);
            btnAdd.setText(R.string.action_cancel);
            form.requestFocus();
        }
    }

    private void clearForm() {
        // Resetting to 0 makes the next save() add a new entry instead of removing an old chainId
        // first.
        editingId = 0;
        edName.setText("");
        edRpc.setText("");
        edCid.setText("");
        edSym.setText("");
        edExplorer.setText("");
        probeMsg.setText("");
    }

    private void paintAlerts() {
        // Rebuilt from scratch on each call; save and delete call it again so the counts follow
        // the current remote switches.
        alertHost.removeAllViews();
        if (!RemoteConfig.engineOn("node-rpc")) {
            addAlert(Alerts.DANGER, getString(R.string.net_alert_engine_off));
        }
        // The RPC risk warning is always shown, whatever the switches say.
        addAlert(Alerts.WARN, getString(R.string.net_alert_rpc_risk));
        // 统计远程开关下 EVM 链的启用 / 停用数
        int off = 0;
        int on = 0;
        for (Chain c : Chains.ALL) {
            if (!Chains.isEvm(c)) continue;
            if (RemoteConfig.chainOn(Chains.key(c))) on++;
            else off++;
        }
        // on stays 0 when every EVM chain is switched off, and also when Chains.ALL holds no EVM
        // chain, so the cleared alert shows in both cases. Example: three EVM chains with one off
        // gives on=2, off=1, so only the disabled alert appears, with count 1.
        if (on == 0) {
            addAlert(Alerts.MUTED, getString(R.string.net_alert_cleared));
        }
        if (off > 0) {
            addAlert(Alerts.MUTED, getString(R.string.net_alert_disabled_fmt, off));
        }
    }

    private void addAlert(int level, String message) {
        // Inflated without attaching so the explicit top margin below can be applied when it is
        // added.
        View a = LayoutInflater.from(this).inflate(R.layout.comp_alert, alertHost, false);
        Alerts.bind(a, level, message);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpInt(this, R.dimen.sp2);
        alertHost.addView(a, lp);
    }

    // ───────────────────────── custom list
    private void renderCustom() {
        customList.removeAllViews();
        List<Net> nets = CustomNetRepo.load(this);
        // The empty box and the list are shown as opposites, based on whether any entry was
        // loaded.
        Ui.show(emptyBox, nets.isEmpty());
        Ui.show(customList, !nets.isEmpty());
        for (final Net n : nets) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_net_row,
                    customList, false);
            // dot 颜色取品牌色（自定义没有 Chain 对象，拿不到内置色）
            dot(row, R.color.brand);
            ((TextView) row.findViewById(R.id.nt_title)).setText(n.name);
            ((TextView) row.findViewById(R.id.nt_sub)).setText(
                    getString(R.string.net_net_fmt, String.valueOf(n.chainId),
                            n.symbol, n.rpc));
            TextView sub2 = row.findViewById(R.id.nt_sub2);
            // The explorer line is only filled and shown when the stored explorer has text.
            if (n.explorer != null && !n.explorer.isEmpty()) {
                sub2.setText(n.explorer);
                Ui.show(sub2, true);
            }
            // 自定义行没有延迟测量，只留删除入口
            Ui.show(row.findViewById(R.id.nt_end), false);
            View del = row.findViewById(R.id.nt_del);
            Ui.show(del, true);
            // Deleting goes through a confirmation dialog rather than removing at once.
            del.setOnClickListener(v -> confirmDelete(n));
            // Tapping the row body loads that entry into the form for editing.
            row.setOnClickListener(v -> edit(n));
            customList.addView(row);
        }
    }

    private void edit(Net n) {
        // Recording the chainId lets save() remove this entry before adding the edited one, even
        // if the user changes the chainId field.
        editingId = n.chainId;
        edName.setText(n.name);
        edRpc.setText(n.rpc);
        edCid.setText(String.valueOf(n.chainId));
        edSym.setText(n.symbol);
        edExplorer.setText(n.explorer);
        probeMsg.setText(getString(R.string.net_updated_fmt, n.name));
        // Opens the form directly instead of using toggleForm, so an already open form stays open
        // and the button is set to cancel.
        Ui.show(form, true);
        btnAdd.setText(R.string.action_cancel);
    }

    /**
     * Takes a color resource id and resolves it; dotColor below takes a color value that is
     * already resolved.
     */
    private void dot(View row, int colorRes) {
        row.findViewById(R.id.nt_dot).setBackgroundTintList(
                ColorStateList.valueOf(getResources().getColor(colorRes)));
    }

    // ───────────────────────── builtin list
    private void renderBuiltin() {
        builtinList.removeAllViews();
        // Old badge references are dropped so a result that arrives late cannot write into rows
        // that were removed.
        lagViews.clear();
        lagSubs.clear();
        for (Chain c : Chains.ALL) {
            boolean on = RemoteConfig.chainOn(Chains.key(c));
            if (!on) continue; // 下架链连行都不显示
            View row = LayoutInflater.from(this).inflate(R.layout.item_net_row,
                    builtinList, false);
            dotColor(row, c.tint(this));
            ((TextView) row.findViewById(R.id.nt_title)).setText(c.name);
            ((TextView) row.findViewById(R.id.nt_sub)).setText(
                    getString(R.string.net_net_fmt, String.valueOf(c.id), kindOf(c),
                            c.rpc == null || c.rpc.isEmpty() ? "—" : c.rpc));
            // 延迟徽标：先占位，测完原地换
            Ui.show(row.findViewById(R.id.nt_end), true);
            TextView lag = row.findViewById(R.id.nt_lag);
            TextView lagSub = row.findViewById(R.id.nt_lag_sub);
            if (!Chains.isEvm(c)) {
                // 非 EVM 链不测延迟
                lag.setText(R.string.net_lag_na);
                lag.setBackgroundResource(R.drawable.bg_tag_neutral);
                lag.setTextColor(getResources().getColor(R.color.text_2));
                lagSub.setText("");
                lagViews.remove(c.id);
            } else {
                lag.setText(R.string.net_lag_measuring);
                lagSub.setText("");
                // Only EVM rows are registered, so applyLag can update only these badges.
                lagViews.put(c.id, lag);
                lagSubs.put(c.id, lagSub);
            }
            // 内置链不能删
            Ui.show(row.findViewById(R.id.nt_del), false);
            builtinList.addView(row);
        }
    }

    private void dotColor(View row, int color) {
        row.findViewById(R.id.nt_dot).setBackgroundTintList(ColorStateList.valueOf(color));
    }

    private String kindOf(Chain c) {
        // The EVM check comes first, so any chain Chains.isEvm accepts gets the EVM label; chains
        // that match none of the named constants get the fallback label.
        if (Chains.isEvm(c)) return "EVM";
        if (c == Chains.BTC) return "Bitcoin";
        if (c == Chains.TRON) return "TRON";
        if (c == Chains.SOL) return "Solana";
        return "其他";
    }

    // ───────────────────────── latency probe
    private void measureLatency() {
        if (measuring) return;
        // Targets use the same filter as the badge registration in renderBuiltin: EVM and switched
        // on remotely.
        List<Chain> targets = new ArrayList<>();
        for (Chain c : Chains.ALL) {
            if (!Chains.isEvm(c)) continue;
            if (!RemoteConfig.chainOn(Chains.key(c))) continue;
            targets.add(c);
        }
        // With no targets the flag is never set, so a later call can still run.
        if (targets.isEmpty()) return;
        measuring = true;
        // On a re-run, badges that already show results are reset to the neutral measuring state
        // before the new probes start.
        for (Chain c : targets) {
            TextView lag = lagViews.get(c.id);
            if (lag != null) {
                lag.setText(R.string.net_lag_measuring);
                lag.setBackgroundResource(R.drawable.bg_tag_neutral);
                lag.setTextColor(getResources().getColor(R.color.text_2));
            }
        }
        // The fixed pool of four keeps at most four RPC requests in flight; each result is posted
        // to the UI thread on its own, so badges update as they arrive.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (final Chain c : targets) {
            pool.submit(() -> {
                long ms;
                try {
                    ms = CustomNetRepo.latency(c.rpc);
                } catch (Exception e) {
                    // -1 marks a failure; applyLag treats any negative value as unreachable.
                    ms = -1L;
                }
                final long result = ms;
                runOnUiThread(() -> {
                    // Results that arrive after the activity starts finishing are dropped instead
                    // of touching its views.
                    if (isFinishing()) return;
                    applyLag(c, result);
                });
            });
        }
        // shutdown rejects new tasks but lets the queued probes finish, which isTerminated needs
        // before it can become true.
        pool.shutdown();
        // A watcher thread polls every 120 ms until the pool ends, then clears measuring on the UI
        // thread, so the flag is only read and written there.
        new Thread(() -> {
            while (!pool.isTerminated()) {
                try {
                    Thread.sleep(120);
                } catch (InterruptedException e) {
                    return;
                }
            }
            runOnUiThread(() -> measuring = false);
        }).start();
    }

    /**
     * Example with failMs=800: ms=950 is over, so the badge is red and shows the over-threshold
     * text; ms=300 is green with the normal threshold text; ms=800 is not over because the test is
     * strict. A negative ms shows the failure badge.
     */
    private void applyLag(Chain c, long ms) {
        TextView lag = lagViews.get(c.id);
        TextView sub = lagSubs.get(c.id);
        if (lag == null) return;
        long failMs = RemoteConfig.failMs();
        if (ms < 0) {
            lag.setText(R.string.net_lag_fail);
            lag.setBackgroundResource(R.drawable.bg_tag_danger);
            lag.setTextColor(getResources().getColor(R.color.risk_high));
            if (sub != null) sub.setText(getString(R.string.net_lag_th_fmt, (int) failMs));
            return;
        }
        boolean over = ms > failMs;
        lag.setText(getString(R.string.net_lag_fmt, (int) ms));
        lag.setBackgroundResource(over ? R.drawable.bg_tag_danger : R.drawable.bg_tag_ok);
        lag.setTextColor(getResources().getColor(over ? R.color.risk_high : R.color.text_on_brand));
        if (sub != null) {
            sub.setText(over
                    ? getString(R.string.net_lag_over_fmt, (int) failMs)
                    : getString(R.string.net_lag_th_fmt, (int) failMs));
        }
    }

    // ───────────────────────── probe RPC
    private void probe() {
        // The same http prefix check as CustomNetRepo.probe, done early so an obvious mistake
        // needs no thread.
        final String rpc = edRpc.getText().toString().trim();
        if (!rpc.startsWith("http")) {
            probeMsg.setText(R.string.net_probe_rpc_bad);
            return;
        }
        probeMsg.setText(R.string.net_probing);
        // The network calls run on a plain background thread, and the result is passed back
        // through runOnUiThread.
        new Thread(() -> {
            CustomNetRepo.Probe p = null;
            String err = null;
            try {
                p = CustomNetRepo.probe(rpc);
            } catch (Exception e) {
                // Some exceptions have no message, so the exception's string form is used instead.
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final CustomNetRepo.Probe fp = p;
            final String fe = err;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (fe != null) {
                    probeMsg.setText(getString(R.string.net_probe_fail_fmt, fe));
                    return;
                }
                // 自动把探到的 chainId 填进表单，省得用户手抄一长串数字
                String typed = edCid.getText().toString().trim();
                StringBuilder msg = new StringBuilder();
                msg.append(getString(R.string.net_probe_ok_fmt,
                        fp.chainId, fp.latencyMs,
                        fp.clientVersion == null ? ""
                                : getString(R.string.net_probe_client_fmt, fp.clientVersion)));
                // The mismatch line appears only when the user typed a chainId different from the
                // probed one. Example: typed 1, probed 56 gives the warning, and the field is
                // still overwritten with 56 below.
                if (!typed.isEmpty() && !typed.equals(String.valueOf(fp.chainId))) {
                    msg.append("\n").append(getString(R.string.net_probe_cid_mismatch,
                            String.valueOf(fp.chainId), typed));
                }
                msg.append("\n").append(getString(R.string.net_probe_filled));
                edCid.setText(String.valueOf(fp.chainId));
                probeMsg.setText(msg.toString());
            });
        }).start();
    }

    // ───────────────────────── save / delete
    private void save() {
        Net n = new Net();
        n.name = edName.getText().toString().trim();
        n.rpc = edRpc.getText().toString().trim();
        n.symbol = edSym.getText().toString().trim();
        n.explorer = edExplorer.getText().toString().trim();
        try {
            // Text that does not parse becomes 0, which valid() rejects, so the user gets the
            // missing-fields toast.
            n.chainId = Long.parseLong(edCid.getText().toString().trim());
        } catch (Exception e) {
            n.chainId = 0;
        }
        if (!n.valid()) {
            toast(getString(R.string.net_need_fields));
            return;
        }
        // chainId 不能和 Chains.ALL 里已有的链冲突
        for (Chain c : Chains.ALL) {
            if (c.id == n.chainId) {
                toast(getString(R.string.net_cid_conflict_fmt, n.chainId, c.name));
                return;
            }
        }
        // toggleForm(true) 会清掉 editingId，先记下来
        long editingId = this.editingId;
        if (editingId != 0) {
            // Removing by the old id first means a changed chainId does not leave the old entry
            // behind; add below would only overwrite an entry with the same id.
            CustomNetRepo.remove(this, editingId);
        }
        // add overwrites any stored entry with the same chainId, so saving a new network over an
        // existing custom id replaces it without a prompt.
        CustomNetRepo.add(this, n);
        // 立刻应用到 Chains，不用重启
        CustomNetRepo.applyToChains(this);
        renderCustom();
        // Closing with close=true also clears the fields and the editingId field, which is why the
        // local copy above drives the toast choice.
        toggleForm(true);
        toast(getString(editingId == 0 ? R.string.net_saved_fmt : R.string.net_updated_fmt, n.name));
        // Alerts are repainted after the change; the built-in list and its badges are left as they
        // are.
        paintAlerts();
    }

    private void confirmDelete(final Net n) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.net_delete_title_fmt, n.name))
                .setMessage(R.string.net_delete_msg)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.net_delete, (d, w) -> {
                    // The entry is removed from storage and Chains is rebuilt at once, before the
                    // session's current chain is checked.
                    CustomNetRepo.remove(this, n.chainId);
                    CustomNetRepo.applyToChains(this);
                    // 删掉的正是当前网络：回到默认的 Ethereum，不让当前链指向已不存在的网络
                    if (WalletSession.get(this).getChain() == null) WalletSession.get(this).setChain(Chains.ETH);
                    // If the deleted entry is the one in the form, the form is closed and cleared
                    // so editingId no longer points at it.
                    if (editingId == n.chainId) toggleForm(true);
                    renderCustom();
                    paintAlerts();
                })
                .show();
    }

    /**
     * Two notes are shown: the first states the remote latency threshold, the second has a top
     * margin like the alerts.
     */
    private void paintNotes() {
        noteHost.removeAllViews();
        View a1 = LayoutInflater.from(this).inflate(R.layout.comp_alert, noteHost, false);
        Alerts.bind(a1, Alerts.INFO, getString(R.string.net_note_lag,
                (int) RemoteConfig.failMs()));
        noteHost.addView(a1);
        View a2 = LayoutInflater.from(this).inflate(R.layout.comp_alert, noteHost, false);
        Alerts.bind(a2, Alerts.MUTED, getString(R.string.net_note_save));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpInt(this, R.dimen.sp2);
        noteHost.addView(a2, lp);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
