/*
 * Checks ConnectedSitesActivity: sites granted through DappPermissions are listed with their
 * origin and chain, one site can be disconnected from its row, and all can be removed from the
 * header action. Each removal needs the confirmation dialog, and the list view shrinks in place
 * after it.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectedSitesTest {

    /**
     * Presses the positive button of the latest dialog, then idles the looper so the removal and
     * list rebuild run before the asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void listDisconnectOneThenAll() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestWallet.fresh(ctx);
        // Starts from no permissions, so the list holds exactly the two sites connected below.
        DappPermissions.disconnectAll(ctx);
        DappPermissions.connect(ctx, "https://app.uniswap.org", 1, "w");
        DappPermissions.connect(ctx, "https://pancakeswap.finance", 56, "w");
        ConnectedSitesActivity a = Robolectric.buildActivity(ConnectedSitesActivity.class).setup().get();
        ViewGroup list = a.findViewById(R.id.cs_list);
        assertEquals(4, list.getChildCount());  // 两行 + 两条分隔线
        // The origin is shown without its scheme.
        assertEquals("app.uniswap.org", ((TextView) list.getChildAt(0).findViewById(R.id.site_origin)).getText().toString());
        // The second site's row is at index 2 because a separator follows each row; its subtitle
        // starts with the name of chain 56.
        assertTrue(((TextView) list.getChildAt(2).findViewById(R.id.site_sub)).getText().toString().startsWith("BNB Chain · "));

        // After one disconnect, the site is no longer connected and the list drops to one row plus
        // its separator.
        list.getChildAt(0).findViewById(R.id.site_disconnect).performClick();
        confirm();
        assertFalse(DappPermissions.isConnected(ctx, "https://app.uniswap.org"));
        assertEquals(2, list.getChildCount());
        assertEquals("pancakeswap.finance", ((TextView) list.getChildAt(0).findViewById(R.id.site_origin)).getText().toString());

        ViewGroup action = a.findViewById(R.id.cs_head).findViewById(R.id.ph_action);
        // The first child of the header's action area removes every site, after which the empty
        // view replaces the list.
        action.getChildAt(0).performClick();
        confirm();
        assertTrue(DappPermissions.sites(ctx).isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cs_empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
