/*
 * Opens ResultActivity with hand-built extras and checks both outcomes. With ok true it shows the
 * sent title and a five-row card, copies the hash and opens the explorer URL. With ok false it
 * maps the reason text to an explanation, relabels the primary button, and hides the secondary and
 * copy buttons. The open helper runs the full setup lifecycle, so views are filled before any
 * lookup.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    private static ActivityController<ResultActivity> open(Intent extras) {
        // putExtras copies every extra of the passed Intent onto the one aimed at ResultActivity,
        // so tests can build their extras on a bare Intent.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtras(extras);
        return Robolectric.buildActivity(ResultActivity.class, i).setup();
    }

    @Test
    public void successShowsCardCopiesHashAndOpensExplorer() {
        // 32 repetitions of "ab" give 64 hex digits after "0x", the length of a 32-byte hash.
        String hash = "0x" + "ab".repeat(32);
        ResultActivity a = open(new Intent().putExtra("ok", true).putExtra("chainId", 1L).putExtra("hash", hash)
                .putExtra("amount", "0.1 ETH").putExtra("peer", "0x1111111111111111111111111111111111111111")
                .putExtra("fee", "0.00042 ETH")).get();
        assertEquals(a.getString(R.string.sd_sent_title), ((TextView) a.findViewById(R.id.rs_title)).getText().toString());
        // rs_ok_msg is formatted with the chain name, so chain id 1 must render as "Ethereum".
        assertEquals(a.getString(R.string.rs_ok_msg, "Ethereum"), ((TextView) a.findViewById(R.id.rs_msg)).getText().toString());
        // 数量 · 收款方 · 网络 · 手续费 · 哈希
        assertEquals(5, ((LinearLayout) a.findViewById(R.id.rs_card)).getChildCount());

        a.findViewById(R.id.rs_copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hash, cm.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.rs_primary).performClick();
        // getNextStartedActivity returns the intent the activity started without launching it, so
        // the VIEW action and URL can be checked directly.
        Intent view = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Chains.txUrl(Chains.ETH, hash), view.getDataString());

        a.findViewById(R.id.rs_secondary).performClick();
        // The secondary button only closes the page on success.
        assertTrue(a.isFinishing());
    }

    @Test
    public void failureExplainsReasonAndOffersBackToEdit() {
        ResultActivity a = open(new Intent().putExtra("ok", false).putExtra("chainId", 1L)
                .putExtra("reason", "insufficient funds for gas * price + value")).get();
        assertEquals(a.getString(R.string.sd_failed), ((TextView) a.findViewById(R.id.rs_title)).getText().toString());
        TextView note = a.findViewById(R.id.alert_text);
        // The node's raw insufficient-funds message must be replaced by the rs_why_funds
        // explanation, not shown verbatim.
        assertEquals(a.getString(R.string.rs_why_funds), note.getText().toString());
        assertEquals(a.getString(R.string.rs_back_edit), ((TextView) a.findViewById(R.id.rs_primary)).getText().toString());
        assertEquals(android.view.View.GONE, a.findViewById(R.id.rs_secondary).getVisibility());
        assertEquals(android.view.View.GONE, a.findViewById(R.id.rs_copy).getVisibility());
    }
}
