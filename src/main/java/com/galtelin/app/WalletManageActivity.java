/*
 * Lists the user's wallets and handles switching, adding, renaming, deriving accounts, showing
 * addresses and deleting. It reads and changes them through the shared WalletSession and its
 * manager, then redraws the list. The list is rebuilt on every resume, so changes made in other
 * screens show on return. Each row click or menu choice runs one handler. Handlers that switch the
 * active wallet send the user to MainActivity. Deleting the last wallet sends the user to
 * WelcomeActivity instead.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 钱包管理列表：查看已有钱包、切换、添加，并进入同步入口。
 */
public class WalletManageActivity extends BaseActivity {

    /**
     * Shared session: supplies the wallet list, the active profile and the WalletManager used for
     * every change.
     */
    private WalletSession session;
    private LinearLayout list;
    private LinearLayout empty;
    private TextView help;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_wallet_manage);

        session = WalletSession.get(this);
        list = findViewById(R.id.wm_list);
        empty = findViewById(R.id.wm_empty);
        help = findViewById(R.id.wm_help);

        View head = findViewById(R.id.wm_head);
        ((TextView) head.findViewById(R.id.ph_title)).setText(R.string.wm_title);
        // Back is handled through Ui.pop instead of a plain finish.
        head.findViewById(R.id.ph_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { Ui.pop(WalletManageActivity.this); }
        });
        // The header action is built in code and added to the header's action slot; it opens the
        // same add menu as the in-page button.
        TextView act = new TextView(this);
        act.setText(R.string.wm_add_action);
        act.setTextAppearance(this, R.style.Text_Caption_Strong);
        act.setTextColor(getResources().getColor(R.color.brand));
        int p = Ui.dpInt(this, R.dimen.sp2), q = Ui.dpInt(this, R.dimen.sp1);
        act.setPadding(p, q, p, q);
        act.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickAdd(); }
        });
        ((LinearLayout) head.findViewById(R.id.ph_action)).addView(act);

        findViewById(R.id.wm_create_import).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickAdd(); }
        });
        findViewById(R.id.wm_sync).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Ui.push(WalletManageActivity.this, new Intent(WalletManageActivity.this, SyncActivity.class));
            }
        });
    }

    /**
     * Redrawing on every resume picks up wallets added or changed in OnboardActivity or
     * SyncActivity; the isFinishing check skips work when switchTo or doDelete has already
     * finished this screen.
     */
    @Override protected void onResume() { super.onResume(); if (!isFinishing()) render(); }

    /**
     * Rebuilds every row from scratch; the empty view and the help text are shown in opposite
     * states, so exactly one of them is visible.
     */
    private void render() {
        final List<WalletProfile> wallets = session.wallets();
        Ui.show(empty, wallets.isEmpty());
        Ui.show(help, !wallets.isEmpty());
        list.removeAllViews();
        if (wallets.isEmpty()) return;
        // The current profile is read once per render and is used only to mark the active row.
        WalletProfile current = session.getProfile();

        for (int i = 0; i < wallets.size(); i++) {
            final WalletProfile p = wallets.get(i);
            View row = getLayoutInflater().inflate(R.layout.item_wallet, list, false);
            ImageView icon = row.findViewById(R.id.wm_icon);
            TextView tag = row.findViewById(R.id.wm_tag);

            int tint = getResources().getColor(R.color.brand);
            int glyph = R.drawable.ic_tp_me;
            // The explicit type string wins over the flags, so a profile flagged as watch-only but
            // typed "single" gets the globe icon; anything matching no branch keeps the default
            // person icon in brand color.
            if ("single".equals(p.type)) { glyph = R.drawable.ic_tp_globe; tint = getResources().getColor(R.color.text_2); }
            else if ("multisig".equals(p.type)) { glyph = R.drawable.ic_tp_users; }
            else if ("hardware".equals(p.type)) { glyph = R.drawable.ic_tp_usb; tint = getResources().getColor(R.color.tp_amber); }
            else if ("watch".equals(p.type) || p.isWatch()) { glyph = R.drawable.ic_tp_watch; tint = getResources().getColor(R.color.text_2); }
            icon.setImageResource(glyph);
            Ui.tint(icon, tint);

            ((TextView) row.findViewById(R.id.wm_name)).setText(p.name);
            ((TextView) row.findViewById(R.id.wm_sub)).setText(subOf(p));

            // The "current" tag is matched by id, not by object identity, because the list and
            // getProfile may return different instances.
            Ui.show(tag, current != null && current.id.equals(p.id));
            int chains = chainsOf(p);
            ((TextView) row.findViewById(R.id.wm_chains)).setText(
                    chains > 0 ? getString(R.string.wm_chains, chains) : getString(R.string.wm_no_chains));

            // The active wallet is re-read at click time, not taken from the render-time value, so
            // a row opens the menu if it is already active and switches otherwise.
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (session.getProfile() != null && session.getProfile().id.equals(p.id)) detail(p);
                    else switchTo(p);
                }
            });
            row.findViewById(R.id.wm_more).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { detail(p); }
            });
            Ui.press(row, 0.99f);
            list.addView(row);
            // Dividers go only between rows, so n wallets get n-1 dividers.
            if (i < wallets.size() - 1) Rows.divider(list);
        }
    }

    /**
     * Builds the subtitle as type label, then "M/N" for multisig or the chain name for
     * single-chain, then the shortened EVM address; for example a 2-of-3 multisig yields "label ·
     * 2/3 · 0x12…ab".
     */
    private String subOf(WalletProfile p) {
        StringBuilder sb = new StringBuilder(p.typeLabel());
        if ("multisig".equals(p.type)) sb.append(" · ").append(p.multisigM).append('/').append(p.multisigN);
        if ("single".equals(p.type)) {
            // An unknown chain id adds nothing, so the subtitle just skips the chain part.
            Chain c = Chains.byId(p.chainId); if (c != null) sb.append(" · ").append(c.name);
        }
        String addr = p.evmAddress();
        sb.append(" · ").append(addr == null ? getString(R.string.wm_no_addr) : Ui.shortAddr(addr));
        return sb.toString();
    }

    /**
     * Single-chain, watch and hardware wallets count as one chain; any other wallet counts all
     * known chains plus 2 with a stored private key or 3 without, so with 5 chains that is 7 or 8.
     */
    private int chainsOf(WalletProfile p) {
        if ("single".equals(p.type)) return 1;
        if (p.isWatch() || p.isHardware()) return 1;
        int n = Chains.all().size();
        return n + (p.privKeyHex != null ? 2 : 3);
    }

    /**
     * Dialog index 0, 1 and 2 open OnboardActivity at its default step, the "import" step or the
     * "watch" step, all with "add" set to true.
     */
    private void pickAdd() {
        String[] items = {getString(R.string.wm_add_create), getString(R.string.wm_add_import), getString(R.string.wm_add_watch)};
        new AlertDialog.Builder(this).setTitle(R.string.wm_add_action)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        if (w == 0) {
                            Intent it = new Intent(WalletManageActivity.this, OnboardActivity.class);
                            it.putExtra("add", true);
                            Ui.push(WalletManageActivity.this, it);
                        } else if (w == 1) {
                            Intent it = new Intent(WalletManageActivity.this, OnboardActivity.class);
                            it.putExtra("step", "import");
                            it.putExtra("add", true);
                            Ui.push(WalletManageActivity.this, it);
                        } else {
                            Intent it = new Intent(WalletManageActivity.this, OnboardActivity.class);
                            it.putExtra("step", "watch");
                            it.putExtra("add", true);
                            Ui.push(WalletManageActivity.this, it);
                        }
                    }
                }).show();
    }

    /** 钱包操作菜单；只有带助记词、非观察、非硬件的钱包可派生账户。 */
    private void detail(final WalletProfile p) {
        // Items are added only when they apply, and each handler's position is recorded as it is
        // added; a skipped item keeps index -1, which no dialog position can match.
        boolean current = session.getProfile() != null && session.getProfile().id.equals(p.id);
        boolean canDerive = p.mnemonic != null && !p.isWatch() && !p.isHardware();
        List<String> labels = new ArrayList<String>();
        int idxSwitch = current ? -1 : labels.size();
        if (idxSwitch >= 0) labels.add(getString(R.string.wm_switch));
        int idxRename = labels.size(); labels.add(getString(R.string.wm_rename));
        int idxAddr = labels.size(); labels.add(getString(R.string.wm_addresses));
        // Example: for the current wallet with a mnemonic the list is rename 0, addresses 1,
        // derive 2, delete 3; for a non-current hardware wallet it is switch 0, rename 1,
        // addresses 2, delete 3.
        int idxDerive = canDerive ? labels.size() : -1;
        if (idxDerive >= 0) labels.add(getString(R.string.wm_derive) + "（#" + p.accountIndex + "）");
        labels.add(getString(R.string.wm_delete));
        new AlertDialog.Builder(this).setTitle(p.name)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Delete is the final else, so it must stay the last item added to the
                        // labels.
                        if (w == idxSwitch) switchTo(p);
                        else if (w == idxRename) rename(p);
                        else if (w == idxAddr) showAddress(p);
                        else if (w == idxDerive) pickAccount(p);
                        else delete(p);
                    }
                }).show();
    }

    /**
     * Switching resets navigation to MainActivity with CLEAR_TOP and closes this screen; if
     * switchWallet throws, nothing is started and the error text is shown.
     */
    private void switchTo(WalletProfile p) {
        try {
            session.switchWallet(p.id);
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } catch (Exception e) { toast(getString(R.string.wm_switch_failed, msg(e))); }
    }

    /**
     * Offers account indexes 0 to 9, and the label of the wallet's current index gets the
     * current-suffix string.
     */
    private void pickAccount(final WalletProfile p) {
        String[] labels = new String[10];
        for (int i = 0; i < labels.length; i++) labels[i] = "账户 #" + i + (i == p.accountIndex ? getString(R.string.wm_cur_suffix) : "");
        new AlertDialog.Builder(this).setTitle(R.string.wm_derive)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        try {
                            // The profile's index is changed in place, then saved through update
                            // and made active, so that evmAddress for the tip reflects the new
                            // account.
                            p.accountIndex = which;
                            session.manager().update(p);
                            session.switchWallet(p.id);
                            render();
                            Tip.show(WalletManageActivity.this, getString(R.string.wm_derived, which, Ui.shortAddr(p.evmAddress())));
                        } catch (Exception e) { toast(msg(e)); }
                    }
                }).show();
    }

    /**
     * WalletManager.rename rejects blank names and trims the rest, so an empty field ends in the
     * error toast rather than a save.
     */
    private void rename(final WalletProfile p) {
        final EditText ed = new EditText(this);
        ed.setText(p.name); ed.setSingleLine(true); ed.setHint(R.string.wm_rename_hint);
        ed.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle(R.string.wm_rename).setView(wrap(ed))
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        try {
                            session.manager().rename(p.id, ed.getText().toString());
                            render();
                            Tip.show(WalletManageActivity.this, getString(R.string.wm_saved));
                        } catch (Exception e) { toast(msg(e)); }
                    }
                }).show();
    }

    /**
     * Any chain with no address shows the no-address string instead of "null".
     */
    private void showAddress(WalletProfile p) {
        StringBuilder sb = new StringBuilder();
        sb.append("EVM   ").append(nullSafe(p.addressFor("evm"))).append("\n\n");
        sb.append("BTC   ").append(nullSafe(p.addressFor("btc"))).append("\n\n");
        sb.append("TRON  ").append(nullSafe(p.addressFor("tron"))).append("\n\n");
        sb.append("SOL   ").append(nullSafe(p.addressFor("sol")));
        new AlertDialog.Builder(this).setTitle(R.string.wm_addresses).setMessage(sb.toString())
                .setPositiveButton(R.string.action_close, null).show();
    }
    private String nullSafe(String s) { return s == null ? getString(R.string.wm_no_addr) : s; }

    /**
     * Deletion first needs the vault password, typed into a masked single-line field.
     */
    private void delete(final WalletProfile p) {
        final EditText pw = new EditText(this);
        pw.setHint(R.string.wm_pw_hint); pw.setSingleLine(true);
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(R.string.wm_pw_title)
                .setMessage(getString(R.string.wm_pw_msg, p.name))
                .setView(wrap(pw)).setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.wm_delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        confirmDelete(p, pw.getText().toString());
                    }
                }).show();
    }

    private void confirmDelete(final WalletProfile p, final String password) {
        // An empty password is turned away with the hint before any thread starts.
        if (password.isEmpty()) { Tip.show(this, getString(R.string.wm_pw_hint)); return; }
        // Verification decrypts the vault blob, so it runs off the UI thread; the result is passed
        // back to the UI thread, where dialogs and views may be touched.
        new Thread(new Runnable() { @Override public void run() {
            String error = null;
            try { session.manager().verify(password.toCharArray()); }
            catch (Vault.WrongPassword e) { error = getString(R.string.wm_pw_wrong); }
            catch (Exception e) { error = getString(R.string.wm_verify_failed, msg(e)); }
            final String safeError = error;
            runOnUiThread(new Runnable() { @Override public void run() {
                if (safeError != null) { Tip.show(WalletManageActivity.this, safeError); return; }
                doDelete(p);
            }});
        }}).start();
    }

    /**
     * Removes the profile, then its stored transactions, then asks the manager which wallet is now
     * active.
     */
    private void doDelete(WalletProfile p) {
        try {
            session.manager().remove(p.id);
            TxStore.clearFor(this, p.id);
            WalletProfile next = session.manager().active();
            // No wallet left: the session is wiped and onboarding restarts at WelcomeActivity.
            if (next == null) { session.wipe(); startActivity(new Intent(this, WelcomeActivity.class)); finish(); }
            else { session.switchWallet(next.id); render(); Tip.show(this, getString(R.string.wm_deleted)); }
        } catch (Exception e) { toast(getString(R.string.wm_delete_failed, msg(e))); }
    }

    /**
     * Wraps a dialog input in padded vertical layout; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private View wrap(View v) {
        LinearLayout w = new LinearLayout(this); w.setOrientation(LinearLayout.VERTICAL);
        w.setGravity(Gravity.CENTER_VERTICAL);
        int h = Ui.dpInt(this, R.dimen.sp4), top = Ui.dpInt(this, R.dimen.sp2);
        w.setPadding(h, top, h, 0);
        w.addView(v, new LinearLayout.LayoutParams(-1, -2)); return w;
    }

    /**
     * Falls back to toString when the exception has no message, so the toast never shows "null".
     */
    private static String msg(Exception e) { return e.getMessage() == null ? e.toString() : e.getMessage(); }
    private void toast(String s) { Tip.show(this, s); }
}
