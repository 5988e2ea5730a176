/*
 * Exercises multisig proposals through MultisigActivity and the MultisigRepo API. The UI test
 * creates a 2-of-3 proposal, signs it from two wallets, watches the progress label, checks that
 * both signatures verify and are exported, and then deletes the proposal. The API test checks that
 * a signature survives a reload, breaks when a signed field changes, and that bad input is
 * refused. The helpers always act on the first row of the list and read its value label, so each
 * test expects a single proposal.
 */
package com.galtelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** 多签提案：新建 2/3 → 两个钱包各签一次 → 达到阈值、两份签名验证通过 → 导出 → 删除。 */
@RunWith(RobolectricTestRunner.class)
public class MultisigTest {

    static TextView value(MultisigActivity a) {
        return ((LinearLayout) a.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.row_value);
    }

    static AlertDialog openRow(MultisigActivity a) {
        ((LinearLayout) a.findViewById(R.id.list)).getChildAt(0).performClick();
        // Clicking a row shows an alert dialog; the latest one is returned without idling the
        // looper.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idles after the button so the handler's effects, such as a list refresh, are visible to
        // the caller.
        ShadowLooper.idleMainLooper();
    }

    static void signWith(MultisigActivity a, int wallet) {
        click(openRow(a), AlertDialog.BUTTON_NEUTRAL);
        // The neutral button opens a wallet chooser, and clickOnItem picks the wallet by its index
        // in that list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(wallet);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void twoOfThreeSignedByTwoWalletsIsReadyAndVerifies() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WalletSession s = TestWallet.fresh(ctx);
        // A second wallet is created and committed so that two distinct signers exist.
        s.prepareCreate(12);
        s.commitTemp(TestWallet.PW.toCharArray());

        MultisigActivity a = Robolectric.buildActivity(MultisigActivity.class).setup().get();
        ((LinearLayout) a.findViewById(R.id.ph_action)).getChildAt(0).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout box = (LinearLayout) shadowOf(d).getView();
        ((EditText) box.getChildAt(0)).setText("付款");
        ((EditText) box.getChildAt(1)).setText(ColdSignTest.newEvmAddress());
        ((EditText) box.getChildAt(2)).setText("0.5");
        ((EditText) box.getChildAt(4)).setText("2/3");
        // Form fields are filled by child index: 0 a label, 1 a fresh EVM recipient, 2 the amount
        // 0.5, 4 the threshold "2/3"; child 3 is left as it is.
        click(d, AlertDialog.BUTTON_POSITIVE);
        // The value label shows signatures collected over the threshold, and gains a check mark
        // once the threshold is reached.
        assertEquals("0/2", value(a).getText().toString());

        signWith(a, 0);
        assertEquals("1/2", value(a).getText().toString());
        signWith(a, 1);
        assertEquals("2/2 ✓", value(a).getText().toString());

        AlertDialog detail = openRow(a);
        String msg = shadowOf(detail).getMessage().toString();
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the verified marker exactly: two markers give 3 pieces.
        assertEquals(2, msg.split("✓ 校验通过", -1).length - 1);
        click(detail, AlertDialog.BUTTON_NEUTRAL);
        JSONObject json = new JSONObject(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JSONArray sigs = json.getJSONArray("signatures");
        assertEquals(2, sigs.length());
        assertTrue(sigs.getJSONObject(0).getBoolean("verified") && sigs.getJSONObject(1).getBoolean("verified"));
        // The exported value is in base units: 0.5 with 18 decimals is 500000000000000000.
        assertEquals("500000000000000000", json.getString("value"));

        // The row dialog's positive button deletes the proposal from both the list and the repo.
        click(openRow(a), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.list)).getChildCount());
        assertTrue(MultisigRepo.all().isEmpty());
    }

    @Test
    public void signatureSurvivesReloadBreaksOnTamperAndBadInputIsRefused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WalletProfile w = TestWallet.fresh(ctx).wallets().get(0);
        // A 1-of-2 proposal with call data is ready after a single signature, and signing again
        // with the same wallet must throw.
        MultisigRepo.Proposal p = MultisigRepo.create(ctx, "", Chains.ETH, ColdSignTest.newEvmAddress(), "1", "0xABCD", 1, 2);
        MultisigRepo.sign(ctx, p, w);
        assertThrows(IllegalStateException.class, () -> MultisigRepo.sign(ctx, p, w));

        // Reloading from storage and looking the proposal up by id checks that the signature
        // persisted and still verifies.
        MultisigRepo.load(ctx);
        MultisigRepo.Proposal back = MultisigRepo.byId(p.id);
        assertTrue(back.ready() && MultisigRepo.verify(back, back.signatures.get(0)));
        // Changing value after signing must make the stored signature fail verification.
        back.value = "2";
        assertFalse(MultisigRepo.verify(back, back.signatures.get(0)));

        // A threshold of 3 out of 2, and a too-short recipient address, are both rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MultisigRepo.create(ctx, "", Chains.ETH, ColdSignTest.newEvmAddress(), "1", "", 3, 2));
        assertThrows(IllegalArgumentException.class, () -> MultisigRepo.create(ctx, "", Chains.ETH, "0x1234", "1", "", 1, 2));
    }
}
