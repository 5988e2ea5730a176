/*
 * Drives the developer tools screen under Robolectric and checks its title and its method table.
 * It then clicks the test DApp entry and follows the started intent into the in-app browser, built
 * from that same intent. It fires the browser's page-finished callback by hand so the injection
 * script runs. Finally it checks that a call through the native bridge resolves back into the
 * page.
 */
package com.galtelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeveloperTest {

    @Test public void methodTableAndTestDappOpensInlinePage() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        DeveloperActivity a = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        assertEquals("开发者工具", ((TextView) a.findViewById(R.id.ph_title)).getText().toString());
        ViewGroup list = a.findViewById(R.id.list);
        assertEquals(15 * 2, list.getChildCount());  // 测试入口 + 14 个方法，每行后一条分隔线
        // Dividers double every index, so entry k sits at child 2k; child 22 is entry 11, the
        // eleventh method after the test entry at entry 0.
        assertEquals("eth_sendTransaction",
                ((TextView) list.getChildAt(11 * 2).findViewById(R.id.row_title)).getText().toString());

        // Child 0 is the test entry. It should start the browser with the built-in test page
        // passed as the "html" extra rather than as a URL.
        list.getChildAt(0).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DappBrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(DappBrowserActivity.TEST_DAPP_HTML, i.getStringExtra("html"));

        DappBrowserActivity b = Robolectric.buildActivity(DappBrowserActivity.class, i).setup().get();
        WebView web = b.findViewById(R.id.web);
        assertEquals(DappBrowserActivity.TEST_DAPP_HTML, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Robolectric does not run page loads, so onPageFinished is invoked directly to trigger
        // the script injection that the next assertion looks for.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://galtelin.local/");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.galtelinNative.call"));
        // 页面的请求 id 以注入壳给顶层页面的口令开头
        String c1 = DappBrowserTest.pageToken(web) + "c1";
        ((DappBrowserActivity.Bridge) shadowOf(web).getJavascriptInterface("galtelinNative"))
                .call(c1, "eth_chainId", "[]");
        // The bridge answer is posted to the main looper. Idling it flushes the evaluated script,
        // which resolves request c1 with success and a hex chain id.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("resolve(\"" + c1 + "\",true,\"0x"));
    }
}
