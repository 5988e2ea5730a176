/*
 * Covers the NFT screen end to end against a stub EVM node. An NFT is minted on the stub and added
 * through the dialog, its holding status is queried from the chain, it is sent from a sheet, and
 * the new owner or balance is confirmed by a direct eth_call before the list is checked again.
 * Rows are found by the text of their value label, such as held, not held, a × N quantity or query
 * failed. Steps that depend on the network are awaited by polling.
 */
package com.galtelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** NFT 页：添加 → 链上查持有 → 发送 → 节点上所有者变更 → 移除。 */
@RunWith(RobolectricTestRunner.class)
public class NftTest {

    /** list 里 row_value 为 v 的那一行（没有则 null）。 */
    static View row(NftActivity a, String v) {
        LinearLayout list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a value label are skipped, and the first row whose value matches
            // exactly is returned.
            TextView t = list.getChildAt(i).findViewById(R.id.row_value);
            if (t != null && v.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** 点右上角「添加 NFT」，填表后点「添加」。 */
    static void add(NftActivity a, String contract, String id, String std) {
        ((LinearLayout) a.findViewById(R.id.ph_action)).getChildAt(0).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is a LinearLayout whose first three children are the contract,
        // token id and standard fields.
        LinearLayout box = (LinearLayout) shadowOf(d).getView();
        ((EditText) box.getChildAt(0)).setText(contract);
        ((EditText) box.getChildAt(1)).setText(id);
        ((EditText) box.getChildAt(2)).setText(std);
        // Does not idle the looper; callers poll for the resulting row instead.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void erc721OwnedSendMovesOwnerThenRemove() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WalletSession s = TestWallet.fresh(ctx);
        String me = s.getAddressFor(Chains.ETH);
        // The wallet is funded with 1 before the send, and the NFT is minted to it with a random
        // 40-bit id so repeated runs do not collide.
        Stubs.fund("eth", me, "1");
        String id = new BigInteger(40, new SecureRandom()).toString();
        String contract = Stubs.mintNft("eth", 721, me, id, null);

        NftActivity a = Robolectric.buildActivity(NftActivity.class).setup().get();
        add(a, contract, id, "721");
        // The holding query finishes asynchronously; the held row appears once it returns.
        ColdSignTest.waitFor(() -> row(a, "持有") != null);

        String to = ColdSignTest.newEvmAddress();
        row(a, "持有").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.f2_to).findViewById(R.id.input_field)).setText(to);
        sheet.findViewById(R.id.f2_action).performClick();
        // Builds raw call data by appending the token id as a 64-digit hex word to a fixed prefix;
        // the poll passes once the result ends with the recipient's address minus 0x, compared in
        // lower case.
        String call = "0x6352211e" + String.format("%064x", new BigInteger(id));
        ColdSignTest.waitFor(() -> {
            try { return RpcClient.ethCall(Chains.ETH, contract, call).toLowerCase().endsWith(to.substring(2).toLowerCase()); }
            catch (Exception e) { return false; }
        });

        // After the transfer the row flips to not held, and the negative button in its dialog
        // removes the NFT.
        ColdSignTest.waitFor(() -> row(a, "未持有") != null);
        row(a, "未持有").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ColdSignTest.waitFor(() -> ((LinearLayout) a.findViewById(R.id.list)).getChildCount() == 0);
        assertTrue(NftRepo.all().isEmpty());
    }

    @Test
    public void erc1155SendsAmountAndFailedQueryOffersNoSend() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String me = TestWallet.fresh(ctx).getAddressFor(Chains.ETH);
        String id = new BigInteger(40, new SecureRandom()).toString();
        NftRepo.Nft n = new NftRepo.Nft();
        // An ERC-1155 with 3 units is added straight through NftRepo, beside an entry with id 0x1
        // and no standard whose query is expected to fail.
        n.chainId = Chains.ETH.id; n.contract = Stubs.mintNft("eth", 1155, me, id, "3"); n.tokenId = id; n.standard = "erc1155";
        NftRepo.add(ctx, n);
        NftRepo.Nft bad = new NftRepo.Nft();
        bad.chainId = Chains.ETH.id; bad.contract = n.contract; bad.tokenId = "0x1";
        NftRepo.add(ctx, bad);

        NftActivity a = Robolectric.buildActivity(NftActivity.class).setup().get();
        ColdSignTest.waitFor(() -> row(a, "× 3") != null && row(a, "查询失败") != null);
        row(a, "× 3").performClick();
        EditText amt = ShadowDialog.getLatestDialog().findViewById(R.id.f2_amt).findViewById(R.id.input_field);
        // The amount field starts at the held count and stays editable for this token.
        assertEquals("3", amt.getText().toString());
        assertTrue(amt.isEnabled());
        // 发 2 个：节点上收款方 balanceOf(to, id) = 2
        Stubs.fund("eth", me, "1");
        String to = ColdSignTest.newEvmAddress();
        amt.setText("2");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.f2_to).findViewById(R.id.input_field)).setText(to);
        ShadowDialog.getLatestDialog().findViewById(R.id.f2_action).performClick();
        // Both arguments are padded to 64 hex digits: the recipient parsed from hex without 0x,
        // then the decimal id; the returned hex word is parsed back to an int.
        String call = "0x00fdd58e" + String.format("%064x%064x", new BigInteger(to.substring(2), 16), new BigInteger(id));
        ColdSignTest.waitFor(() -> {
            try { return new BigInteger(RpcClient.ethCall(Chains.ETH, n.contract, call).substring(2), 16).intValue() == 2; }
            catch (Exception e) { return false; }
        });
        // The sender keeps 3 − 2 = 1, so the row's label becomes × 1.
        ColdSignTest.waitFor(() -> row(a, "× 1") != null);

        row(a, "查询失败").performClick();
        // A failed query opens a plain alert with a negative button instead of the send sheet, so
        // no send action view exists.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.f2_action));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
    }
}
