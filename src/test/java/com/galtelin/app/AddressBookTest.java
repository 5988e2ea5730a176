/*
 * Robolectric walk-through of the address book on ETH. Saves are refused with toasts first for a
 * missing name and then for a short address. A valid contact is then saved, renamed and deleted.
 * Two further rounds pick a chain in a second dialog before saving or deleting, checking that
 * exactly one entry is stored or removed.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 地址簿：新增（空名与坏地址被拒）、修改、删除。 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    private static final String ADDR = "0x52908400098527886E0F7030069857D2E4169EE7";

    /**
     * Reads the text of the latest toast, assuming its view is a TextView.
     */
    private static String tip() { return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString(); }

    /**
     * Each input box is a container whose input_field child is the EditText.
     */
    private static EditText field(Dialog d, int box) { return d.findViewById(box).findViewById(R.id.input_field); }

    /** 在联系人弹层里点「网络」，从另开的选择弹层里选 c。 */
    private static void pickChain(Dialog d, Chain c) {
        d.findViewById(R.id.ct_chain_row).performClick();
        // Idling lets the chain picker dialog appear before SwapTest.choose selects an entry by
        // its visible name.
        ShadowLooper.idleMainLooper();
        SwapTest.choose(c.name);
    }

    @Test
    public void addRefusesBadInputThenEditAndDelete() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestWallet.fresh(ctx);
        WalletSession.get(ctx).setChain(Chains.ETH);
        AddressBookActivity a = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.ab_list);
        // With no contacts, the empty view is the one shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ab_empty).getVisibility());

        a.findViewById(R.id.ab_empty_add).performClick();
        // Idling first makes the dialog opened by the click the latest one.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        // The address is set but the name is empty, so the save below is refused with the
        // need-name toast.
        field(d, R.id.ct_addr_box).setText(ADDR);
        d.findViewById(R.id.ct_save).performClick();
        assertEquals(a.getString(R.string.ab_need_name), tip());
        field(d, R.id.ct_name_box).setText("Alice");
        // The name is now set but the address has only sixteen hex digits, so the save is refused
        // as invalid and nothing is stored.
        field(d, R.id.ct_addr_box).setText("0x5290840009852788");
        d.findViewById(R.id.ct_save).performClick();
        assertEquals(a.getString(R.string.ab_invalid), tip());
        assertEquals(0, AddressBookRepo.count(ctx));
        field(d, R.id.ct_addr_box).setText(ADDR);
        d.findViewById(R.id.ct_save).performClick();
        assertEquals(a.getString(R.string.ab_saved), tip());
        // After the first save, the list body is visible and its first row shows the saved name.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ab_body).getVisibility());
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());

        // Tapping the row reopens the dialog for that contact, now with the delete button visible.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        d = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.ct_delete).getVisibility());
        field(d, R.id.ct_name_box).setText("Alice 2");
        d.findViewById(R.id.ct_save).performClick();
        // Saving an edit replaces the contact instead of adding a second one.
        assertEquals(1, AddressBookRepo.count(ctx));
        assertEquals("Alice 2", AddressBookRepo.list(ctx).get(0).name);

        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.ct_delete).performClick();
        ShadowLooper.idleMainLooper();
        // Delete asks for confirmation first, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, AddressBookRepo.count(ctx));
        // With the last contact deleted, the empty view shows again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ab_empty).getVisibility());

        // 先选网络（另开一层选择弹层）再保存：关掉的是联系人弹层本身，只存一条
        a.findViewById(R.id.ab_empty_add).performClick();
        ShadowLooper.idleMainLooper();
        d = ShadowDialog.getLatestDialog();
        pickChain(d, Chains.TRON);
        field(d, R.id.ct_name_box).setText("Tron Bob");
        // A valid TRON address is built with Multichain.tronAddress so the save passes validation
        // for the chosen chain.
        field(d, R.id.ct_addr_box).setText(Multichain.tronAddress(java.math.BigInteger.valueOf(12345)));
        d.findViewById(R.id.ct_save).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertEquals(1, AddressBookRepo.count(ctx));
        // The stored contact carries the TRON chain id chosen in the picker.
        assertEquals(Chains.TRON.id, AddressBookRepo.list(ctx).get(0).chainId);

        // 选过网络再删除：关掉的也是联系人弹层本身，删掉的联系人不会留在弹层里
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        d = ShadowDialog.getLatestDialog();
        pickChain(d, Chains.BSC);
        d.findViewById(R.id.ct_delete).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertEquals(0, AddressBookRepo.count(ctx));
    }
}
