/*
 * Checks the capability centre in CapsActivity against remote configuration: the status tag of
 * each interface and engine row, the alert strip that combines a shutdown warning with configured
 * notices, and the call sheet that reads notices or runs a provider sandbox request. Remote
 * configuration is set through Stubs and loaded with RemoteConfig.refreshAsync before the activity
 * is built, and restore puts the defaults back after each test. Rows and sheets are found through
 * MeTest's row, sheet and tap helpers.
 */
package com.galtelin.app;

import static com.galtelin.app.MeTest.row;
import static com.galtelin.app.MeTest.sheet;
import static com.galtelin.app.MeTest.tap;
import static com.galtelin.app.MeTest.texts;
import static com.galtelin.app.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 能力中心：状态随远程引擎开关、公告、调用弹窗。 */
@RunWith(RobolectricTestRunner.class)
public class CapsTest {

    /**
     * Robolectric's application context, shared by the config calls and the cache clear in
     * restore.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Resets the configuration source and drops the cached copy after every test, so a later test
     * does not see the engine switched off or the extra notice.
     */
    @After public void restore() throws Exception {
        Stubs.resetConfig();
        RemoteConfig.clearCache(app);
    }

    /**
     * Reads the cap_tag label of the row whose title is name inside the given list.
     */
    private static String tag(View list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.cap_tag)).getText().toString();
    }

    @Test public void statusNoticesAndCallSheet() throws Exception {
        TestWallet.fresh(app);
        // Turns off one engine and adds one warning notice; every other engine keeps its default.
        Stubs.setConfig("wallet", "{\"engines\":{\"provider-adapter\":false},"
                + "\"notices\":[{\"text\":\"节点维护通知\",\"lv\":\"warn\"}]}");
        boolean[] done = {false};
        // The activity reads whatever configuration is loaded when it is built, so the refresh
        // must finish, signalled by the callback flag, before buildActivity.
        RemoteConfig.refreshAsync(app, () -> done[0] = true);
        waitFor(() -> done[0]);

        CapsActivity a = Robolectric.buildActivity(CapsActivity.class).setup().get();
        View intf = a.findViewById(R.id.cp_intf_list), eng = a.findViewById(R.id.cp_engine_list);
        // The disabled engine marks the injected-provider interface as closed, a reserved
        // interface keeps its own tag, and an untouched engine still reads as online.
        assertEquals("平台已关闭", tag(intf, "注入式 Provider"));
        assertEquals("预留", tag(intf, "tp-js-sdk"));
        assertEquals("已上线", tag(eng, "节点与 RPC 调度"));
        String alerts = texts(a.findViewById(R.id.cp_alerts));
        // The alert strip must carry both the shutdown warning for the disabled engine and the
        // configured notice text.
        assertTrue(alerts, alerts.contains(a.getString(R.string.cap_off_warn)) && alerts.contains("节点维护通知"));

        // Opening an engine row shows a sheet of actions; running the read-notices action writes a
        // result that starts with the count format filled with 1, the single configured notice.
        tap(row(eng, "消息与推送"));
        tap(row(sheet(), a.getString(R.string.cap_read_notices)));
        String res = ((TextView) sheet().findViewById(R.id.cc_result)).getText().toString();
        assertTrue(res, res.startsWith(a.getString(R.string.cap_notice_fmt, 1)) && res.contains("节点维护通知"));
    }

    @Test public void providerSandboxCallsChainNode() throws Exception {
        TestWallet.fresh(app);
        // Clearing the cache before building the activity leaves the default configuration in
        // force, so the provider interface is enabled here.
        RemoteConfig.clearCache(app);
        CapsActivity a = Robolectric.buildActivity(CapsActivity.class).setup().get();
        tap(row(a.findViewById(R.id.cp_intf_list), "注入式 Provider"));
        tap(row(sheet(), a.getString(R.string.cap_run_sandbox)));
        TextView res = sheet().findViewById(R.id.cc_result);
        // The sandbox request runs off the main thread, so the test polls until the method name
        // appears and only then checks the node's result.
        waitFor(() -> res.getText().toString().contains("eth_blockNumber"));
        assertTrue(res.getText().toString(), res.getText().toString().contains("\"result\":\"0x1\""));
    }
}
