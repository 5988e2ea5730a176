/*
 * Exercises the Discover tab of the main screen: category filtering, the hot grid, starring a DApp
 * into WalletStore, opening a card, and the address bar's search dialog. Each check compares what
 * is on screen with the Dapp catalogue lists (visible, byCat, hot, ALL), not with fixed counts, so
 * the checks follow the catalogue contents. The search helper drives the dialog end to end and
 * returns whichever activity it started.
 */
package com.galtelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Opens the address-bar dialog, types the query and presses go. It idles the looper so any
     * posted navigation runs, then returns the next started intent, which is null if nothing was
     * launched.
     */
    private static Intent search(Activity a, String q) {
        a.findViewById(R.id.discover_urlbar).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_field)).setText(q);
        d.findViewById(R.id.pick_go).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void tabCategoriesFavouritesAndOpen() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) a.findViewById(R.id.tabbar)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.findViewById(R.id.discover_hot_box).getVisibility());
        assertEquals("共 " + Dapp.visible().size() + " 个", text(a, R.id.discover_all_count));

        // 分类：点「理财」只列该类，热门收起
        ViewGroup cats = a.findViewById(R.id.discover_cats);
        ((ViewGroup) cats.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("理财", text(a, R.id.discover_all_title));
        // The count label must equal byCat("defi"), so the finance chip and the catalogue category
        // key have to agree.
        assertEquals("共 " + Dapp.byCat("defi").size() + " 个", text(a, R.id.discover_all_count));
        assertEquals(View.GONE, a.findViewById(R.id.discover_hot_box).getVisibility());
        // 回到「全部」：热门重现，列出前 8 个热门，各带热门标
        ((ViewGroup) cats.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.discover_hot_box).getVisibility());
        ViewGroup hot = a.findViewById(R.id.discover_hot_grid);
        int n = Math.min(8, Dapp.hot().size());
        // Hot cards sit two per row, so n cards need (n + 1) / 2 rows: 8 cards give 4 rows, 5
        // would give 3. Card k is at row k / 2, column k % 2.
        assertEquals((n + 1) / 2, hot.getChildCount());
        for (int k = 0; k < n; k++) {
            View c = ((ViewGroup) hot.getChildAt(k / 2)).getChildAt(k % 2);
            assertEquals(Dapp.hot().get(k).name, ((TextView) c.findViewById(R.id.dapp_name)).getText().toString());
            assertEquals(View.VISIBLE, c.findViewById(R.id.dapp_hot).getVisibility());
        }
        ((ViewGroup) cats.getChildAt(0)).getChildAt(1).performClick();

        // 收藏：星标存进 WalletStore，收藏区出现
        ViewGroup grid = a.findViewById(R.id.discover_all_grid);
        // The first card of the first row is matched by name against Dapp.ALL. The loop keeps the
        // last match, and d.id below needs one to exist.
        View card = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        String name = ((TextView) card.findViewById(R.id.dapp_name)).getText().toString();
        Dapp.Item d = null;
        for (Dapp.Item x : Dapp.ALL) if (x.name.equals(name)) d = x;
        card.findViewById(R.id.dapp_star).performClick();
        assertTrue(new WalletStore(a).isDappFavorite(d.id));
        assertEquals(View.VISIBLE, a.findViewById(R.id.discover_fav_box).getVisibility());

        // 打开卡片 → 浏览器带 url / chainId / name
        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DappBrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(d.url, i.getStringExtra("url"));
        // chainId is read with a default of 0, so a missing extra shows up as a mismatch rather
        // than an exception.
        assertEquals(d.chainId, i.getLongExtra("chainId", 0));
        assertEquals(d.name, i.getStringExtra("name"));

        // 打开弹层：网址 / DApp 名 / 一个词
        assertEquals("https://example.org/x", search(a, "https://example.org/x").getStringExtra("url"));
        // A bare DApp name is matched against the catalogue and opens that DApp with its own name
        // and chain id 56.
        i = search(a, "pancake");
        assertEquals("PancakeSwap", i.getStringExtra("name"));
        assertEquals(56L, i.getLongExtra("chainId", 0));
        // A two-word query that is neither a URL nor a known name is expected to become an https
        // .io address made of its words joined together.
        assertEquals("https://foobar.io", search(a, "foo bar").getStringExtra("url"));
    }
}
