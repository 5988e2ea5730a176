/*
 * Loads the risk database and starts a background refresh. It polls until the phishing address
 * appears in the remote blacklist, then grades addresses with RiskDb.check. Finally it reloads to
 * show that the refreshed list was kept locally.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** 风险库从替身服务器（stubs/data/risk.json）刷新，并按库 / 已知合约 / 额度评级。 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RiskDbTest {
    private static final String PHISH = "0x5c0a8e6f1b2d3c4e5f60718293a4b5c6d7e8f901";

    @Test
    public void refreshThenGrade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Stubs.resetConfig();
        RiskDb.load(app);
        RiskDb.refreshAsync(app);
        // Polls up to 200 times at 50 ms, about 10 seconds, and stops early once the address
        // appears, so the next assertion fails only after the full wait.
        for (int i = 0; i < 200 && !RiskDb.remoteBlack().contains(PHISH); i++) Thread.sleep(50);
        assertTrue(RiskDb.remoteBlack().contains(PHISH));
        assertFalse(RiskDb.remoteBlack().contains("0x9d3b5f7a1c2e4d6f8b0a1c3e5f7d9b2a4c6e8f03"));   // level 1

        // The address is upper-cased with its lower-case 0x prefix restored, so a level 3 verdict
        // shows that lookup ignores hex letter case.
        RiskDb.Verdict v = RiskDb.check(Chains.ETH, "0xdAC17F958D2ee523a2206206994597C13D831ec7", PHISH.toUpperCase().replace("0X", "0x"), false, true);
        assertEquals(3, v.level);
        assertTrue(v.reason.contains("钓鱼"));
        // 防护关闭时不查库：未知合约按额度评级
        assertEquals(2, RiskDb.check(Chains.ETH, "0x1", PHISH, true, false).level);
        // With protection on, an address that is not on the list grades as level 1.
        assertEquals(1, RiskDb.check(Chains.ETH, "0x1", "0x00000000000000000000000000000000000000aa", false, true).level);

        // 刷新结果已落盘：重新 load 后本地表也有
        RiskDb.load(app);
        assertTrue(RiskDb.localBlack().contains(PHISH));
    }
}
