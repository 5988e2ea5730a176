/*
 * Shows the locally stored contacts as a list and uses one bottom sheet both to create and to edit
 * a contact. render() rebuilds the whole list from AddressBookRepo on create, on every resume, and
 * after each save or delete. The edit sheet keeps the chosen network in a one-element array so the
 * nested network picker can change it. It also keeps its own dialog handle, so it can close itself
 * after the picker has opened another sheet.
 */
package com.galtelin.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 地址簿页：顶部标题栏（返回 / 标题 / 右上添加）、联系人卡片列表、空态添加按钮。
 * 联系人存本地（{@link AddressBookRepo}）。
 *
 * <p>点卡片弹层修改；弹层里的「删除」经确认后移除该联系人。右上添加新增。</p>
 */
public class AddressBookActivity extends BaseActivity {

    /**
     * body holds the list and is visible only when at least one contact exists; empty is shown in
     * the opposite case.
     */
    private LinearLayout body, list, empty;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_address_book);
        body = findViewById(R.id.ab_body);
        list = findViewById(R.id.ab_list);
        empty = findViewById(R.id.ab_empty);

        // 标题栏：返回 / 标题"地址簿" / 右上添加
        View ph = findViewById(R.id.ab_head);
        ((TextView) ph.findViewById(R.id.ph_title)).setText(R.string.ab_title);
        ph.findViewById(R.id.ph_back).setOnClickListener(v -> Ui.pop(this));
        TextView add = new TextView(this);
        add.setText(R.string.action_add);
        add.setTextAppearance(this, R.style.Text_Caption_Strong);
        add.setTextColor(getResources().getColor(R.color.brand));
        int hp = Ui.dpInt(this, R.dimen.sp2), vp = Ui.dpInt(this, R.dimen.sp1);
        add.setPadding(hp, vp, hp, vp);
        // Passing null puts edit() into create mode.
        add.setOnClickListener(v -> edit(null));
        ((LinearLayout) ph.findViewById(R.id.ph_action)).addView(add);

        // 分组标题
        View mh = findViewById(R.id.ab_mine_head);
        // The section header and its title are looked up defensively, and this step is skipped if
        // either is missing from the layout.
        if (mh != null) {
            TextView st = mh.findViewById(R.id.section_title);
            if (st != null) st.setText(R.string.ab_title);
        }
        // 空态添加按钮
        findViewById(R.id.ab_empty_add).setOnClickListener(v -> edit(null));
        render();
    }

    /**
     * Reloads from storage each time the screen returns to the foreground.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        List<AddressBookRepo.Contact> all = AddressBookRepo.list(this);
        Ui.show(body, !all.isEmpty());
        Ui.show(empty, all.isEmpty());
        // Clears the old rows before rebuilding so that repeated renders do not duplicate them.
        list.removeAllViews();
        for (AddressBookRepo.Contact c : all) {
            View r = getLayoutInflater().inflate(R.layout.item_contact, list, false);
            // mutate() gives this row's drawable its own state, so tinting one dot does not
            // recolour the dots of other rows that share the drawable.
            r.findViewById(R.id.contact_dot).getBackground().mutate().setTint(c.chain().tint(this));
            ((TextView) r.findViewById(R.id.contact_name)).setText(c.name);
            ((TextView) r.findViewById(R.id.contact_addr)).setText(c.address);
            r.setOnClickListener(v -> edit(c));
            // 复制地址
            r.findViewById(R.id.contact_copy).setOnClickListener(v -> {
                ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // If the clipboard service is null nothing is copied, but the tip is still shown.
                if (clip != null) clip.setPrimaryClip(ClipData.newPlainText("address", c.address));
                Tip.show(this, getString(R.string.copied));
            });
            Ui.press(r, 0.985f);
            list.addView(r);
            // Adds a divider after every row, including the last one.
            Rows.divider(list);
        }
    }

    /** 新增（c=null）/ 修改联系人的统一弹层 */
    private void edit(AddressBookRepo.Contact c) {
        View v = getLayoutInflater().inflate(R.layout.sheet_contact, null);
        EditText name = v.findViewById(R.id.ct_name_box).findViewById(R.id.input_field);
        EditText addr = v.findViewById(R.id.ct_addr_box).findViewById(R.id.input_field);
        TextView chain = v.findViewById(R.id.ct_chain);
        TextView title = v.findViewById(R.id.ct_title);
        TextView del = v.findViewById(R.id.ct_delete);
        name.setHint(R.string.ab_name);
        addr.setHint(R.string.ab_addr);
        // One-element arrays let the click lambdas below reassign these values. New contacts start
        // on the session's current chain, and existing ones start on their stored chain.
        final Chain[] sel = {c == null ? WalletSession.get(this).getChain() : c.chain()};
        final android.app.Dialog[] self = {null};   // 联系人弹层自身：选网络会另开弹层，Sheet.last 不再是它
        if (c != null) {
            name.setText(c.name); addr.setText(c.address);
            title.setText(R.string.action_save); del.setVisibility(View.VISIBLE);
        }
        chain.setText(sel[0].name);
        v.findViewById(R.id.ct_chain_row).setOnClickListener(x -> {
            View sv = getLayoutInflater().inflate(R.layout.sheet_choice, null);
            ((TextView) sv.findViewById(R.id.choice_title)).setText(R.string.ab_chain);
            LinearLayout lst = sv.findViewById(R.id.choice_list);
            for (Chain cc : Chains.all()) {
                View rr = getLayoutInflater().inflate(R.layout.item_row, lst, false);
                ((TextView) rr.findViewById(R.id.row_title)).setText(cc.name);
                TextView val = rr.findViewById(R.id.row_value); val.setVisibility(View.VISIBLE); val.setText(cc.symbol); val.setTextColor(getResources().getColor(R.color.text_3));
                ImageView chev = rr.findViewById(R.id.row_chev);
                // Only the selected chain shows the check mark. INVISIBLE keeps the mark's space,
                // so all rows line up.
                chev.setVisibility(cc.id == sel[0].id ? View.VISIBLE : View.INVISIBLE);
                chev.setImageResource(R.drawable.ic_tp_check);
                Ui.tint(chev, getResources().getColor(R.color.brand));
                // Sheet.last is the picker sheet at this point, so this closes only the picker and
                // leaves the contact sheet open showing the new chain.
                rr.setOnClickListener(y -> { sel[0] = cc; chain.setText(cc.name); if (Sheet.last != null) Sheet.last.dismiss(); });
                lst.addView(rr);
            }
            sv.findViewById(R.id.choice_cancel).setOnClickListener(y -> { if (Sheet.last != null) Sheet.last.dismiss(); });
            Sheet.showView(this, sv, true);
        });
        v.findViewById(R.id.ct_save).setOnClickListener(x -> {
            String n = name.getText().toString().trim();
            String a = addr.getText().toString().trim();
            // Checks happen in order: first a non-blank name, then an address format that is valid
            // for the selected chain.
            if (n.isEmpty()) { Tip.show(this, getString(R.string.ab_need_name)); return; }
            if (!AddressBookRepo.valid(sel[0], a)) { Tip.show(this, getString(R.string.ab_invalid)); return; }
            // In edit mode the existing object is changed in place and keeps its id, so upsert
            // replaces the stored entry. A new Contact gets a fresh random id and is appended.
            AddressBookRepo.Contact t = c != null ? c : new AddressBookRepo.Contact();
            t.name = n; t.address = a; t.chainId = sel[0].id;
            AddressBookRepo.upsert(this, t);
            // self[0] is used here because the chain picker may have replaced Sheet.last.
            self[0].dismiss();
            render();
            Tip.show(this, getString(R.string.ab_saved));
        });
        del.setOnClickListener(x -> {
            if (c == null) return;
            // The sheet closes first so the confirmation dialog appears on its own. The contact is
            // removed by id only when the positive button is pressed.
            self[0].dismiss();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.ab_delete_confirm).setMessage(c.name + "\n" + c.address)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_delete, (d, w) -> { AddressBookRepo.remove(this, c.id); render(); })
                    .show();
        });
        // The handle is stored after all listeners are wired. Those listeners can only fire once
        // the sheet is shown, and by then the handle is set.
        self[0] = Sheet.showView(this, v, true);
    }
}
