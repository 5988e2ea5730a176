/*
 * Drives a wallet sync end to end: SyncActivity shows a QR code and a pairing code, and the test
 * decodes the QR back to its raw text and feeds it into the same screen through a faked scan
 * result. A wrong pairing code must leave the wallet list unchanged. The right code plus a
 * confirmed dialog adds a watch-only copy of the main wallet with the same EVM address. A second
 * test builds a sync URI directly and checks that WalletSync.parse refuses it once the clock has
 * moved on.
 */
package com.galtelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** 钱包同步：配对码 + 二维码往返导入观察钱包；错误配对码与过期同步码被拒。 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** 扫码方：输入配对码，点扫码，扫描页返回 raw。 */
    static void scan(Activity a, String code, String raw) {
        ((TextView) a.findViewById(R.id.ed_code)).setText(code);
        // The click must start ScanActivity; its intent is read from the application's
        // started-activity queue and answered with RESULT_OK and the payload under "scan_result".
        a.findViewById(R.id.btn_scan).performClick();
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), it.getComponent().getClassName());
        shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("scan_result", raw));
        // Runs the main-looper work the result triggers, so callers can assert on the screen at
        // once.
        ShadowLooper.idleMainLooper();
    }

    @Test public void codeAndQrRoundTripAddsWatchWallet() throws Exception {
        WalletSession s = TestWallet.fresh(RuntimeEnvironment.getApplication());
        String evm = s.getProfile().evmAddress();
        Activity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
        ImageView qr = a.findViewById(R.id.iv_qr);
        // The QR image is filled in asynchronously, so wait for a drawable before decoding it.
        SecurityTest.waitFor(() -> qr.getDrawable() != null);
        String raw = ReceiveActivityTest.decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        String code = ((TextView) a.findViewById(R.id.tv_code)).getText().toString();

        // Picks whichever of two fixed codes differs from the displayed one, so this first scan
        // always uses a wrong code.
        scan(a, code.equals("12345678") ? "87654321" : "12345678", raw);
        assertTrue(((TextView) a.findViewById(R.id.tv_result)).getText().toString().startsWith("同步失败"));
        assertEquals(1, s.wallets().size());

        scan(a, code, raw);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, s.wallets().size());
        WalletProfile w = s.wallets().get(1);
        assertEquals("主钱包（同步）", w.name);
        assertTrue(w.isWatch());
        assertEquals(evm, w.evmAddress());
    }

    /**
     * Instrumenting the app package lets the shadow clock reach the app's own time reads, which
     * the expiry check below depends on.
     */
    @Config(instrumentedPackages = "com.galtelin.app")
    @Test public void syncCodeOlderThanTenMinutesIsRefused() throws Exception {
        TestWallet.fresh(RuntimeEnvironment.getApplication());
        String uri = WalletSync.buildUri(RuntimeEnvironment.getApplication(), "24681357");
        // Eleven minutes puts the code past the ten-minute limit the test name states.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        try { WalletSync.parse(uri, "24681357"); fail("过期的同步码被接受"); }
        catch (IllegalArgumentException expected) { assertTrue(expected.getMessage().contains("过期")); }
    }
}
