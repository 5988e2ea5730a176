/*
 * Grants the camera permission, opens ScanActivity, and fires surfaceCreated by hand so the camera
 * opens. It then pushes one synthetic NV21 preview frame holding a QR code through the shadow
 * camera's preview callback. The test waits for the activity to finish and checks that it returned
 * RESULT_OK with the decoded text under scan_result.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** 扫码页：相机（Robolectric 替身）送入一帧含二维码的预览画面，结果经 scan_result 返回。 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /** 640×480 的 NV21 帧：亮度平面上画出 text 的二维码（白底黑块），色度平面取中值。 */
    static byte[] frame(String text) throws Exception {
        // The 360-pixel code is centred: x0 = (640 − 360) / 2 = 140 and y0 = (480 − 360) / 2 = 60.
        int w = 640, h = 480, size = 360, x0 = (w - size) / 2, y0 = (h - size) / 2;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 is a full w×h luma plane followed by interleaved chroma at quarter resolution, so
        // 640×480 needs 640·480·3/2 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 0xEB (235) and the 16 used below are the white and black ends of video-range luma,
        // giving the decoder high contrast.
        java.util.Arrays.fill(nv21, (byte) 0xEB);
        // 128 is neutral chroma, so the frame has no colour.
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) if (m.get(x, y)) nv21[(y0 + y) * w + x0 + x] = 16;
        return nv21;
    }

    @Test
    public void decodesFedFrameAndReturnsText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra("scan_title", "扫描收款地址")).setup().get();
        // 相机等 surface 建好、surfaceCreated 到来时才开，之前开了 surfaceCreated 会再开一次
        assertNull(ReflectionHelpers.getField(a, "camera"));
        ShadowSurfaceView.FakeSurfaceHolder h = Shadows.shadowOf((SurfaceView) a.findViewById(R.id.surface)).getFakeSurfaceHolder();
        // Calling every registered callback mimics the surface appearing, which is when the
        // activity opens its camera.
        for (SurfaceHolder.Callback c : h.getCallbacks()) c.surfaceCreated(h);
        Camera cam = ReflectionHelpers.getField(a, "camera");
        assertNotNull(cam);

        String text = "ethereum:0x52908400098527886E0F7030069857D2E4169EE7@1";
        Shadows.shadowOf(cam).invokePreviewCallback(frame(text));
        // Decoding runs off the main thread, so the test polls until the activity finishes.
        SendActivityTest.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        assertEquals(text, Shadows.shadowOf(a).getResultIntent().getStringExtra("scan_result"));
    }
}
