/*
 * Scans a QR code from the camera preview and returns its text to the calling activity. The camera
 * opens only once permission is held and the preview surface exists, either from surfaceCreated or
 * from onResume when the surface already exists. Each preview frame is decoded on a new background
 * thread, and the busy flag keeps at most one decode running. The first decoded text is posted to
 * the main thread, stored as the activity result, and the activity finishes. The camera is
 * released on pause, on surface destruction and on delivery.
 */
package com.galtelin.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** 相机扫码（zxing 解码）：扫描二维码并返回结果。 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String EXTRA_RESULT = "scan_result";
    public static final String EXTRA_TITLE = "scan_title";
    /**
     * Request code that onRequestPermissionsResult matches to tell the camera request apart from
     * others.
     */
    private static final int REQ_CAMERA = 0x3b01;

    private SurfaceView surface;
    private TextView tvHint;
    private Camera camera;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Volatile because the decode thread clears busy while the camera callback reads it, and done
     * is read from the camera callback.
     */
    private volatile boolean busy, done;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_scan);
        surface = findViewById(R.id.surface);
        tvHint = findViewById(R.id.tv_hint);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.btn_back).setOnClickListener(v -> Ui.pop(this));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Decoding is limited to QR codes. TRY_HARDER trades speed for accuracy on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);

        if (needPermission()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            surface.getHolder().addCallback(this);
        }
    }

    private boolean needPermission() {
        // Runtime permissions only exist from API 23, so earlier versions never need to ask.
        return Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] p, int[] g) {
        super.onRequestPermissionsResult(req, p, g);
        if (req == REQ_CAMERA) {
            if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) {
                // The surface callback is registered only after the grant, so surfaceCreated never
                // tries to open the camera without permission.
                surface.getHolder().addCallback(this);
            } else {
                tvHint.setText("需要相机权限才能扫码。请到系统设置里授予本应用相机权限。");
                Toast.makeText(this, "未获得相机权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
        } catch (Exception e) {
            tvHint.setText("打不开相机：" + e.getMessage());
            return;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> fm = p.getSupportedFocusModes();
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // The preview is requested at 640x480. onPreviewFrame reads the size back from the
            // camera rather than assuming this value.
            p.setPreviewSize(640, 480);
            camera.setParameters(p);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            tvHint.setText("相机初始化失败：" + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
        if (camera == null) return;
        try {
            // The preview is restarted against the holder whenever the surface changes. Failures
            // here are ignored and leave the previous state.
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception ignored) {}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { release(); }

    private void release() {
        if (camera != null) {
            try {
                // The callback is cleared before stopping, so no frame is delivered to a released
                // camera. Setting camera to null lets onResume and surfaceChanged detect that it
                // is closed.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception ignored) {}
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames that arrive while a decode is running, or after a result was delivered, are
        // dropped.
        if (busy || done || data == null) return;
        busy = true;
        Camera.Size s = cam.getParameters().getPreviewSize();
        // The size is captured on this thread before the decode thread starts, since the camera
        // may be released by the time that thread runs.
        int w = s.width, h = s.height;
        new Thread(() -> {
            String text = null;
            try {
                // The luminance plane occupies the first w*h bytes of the preview buffer, so the
                // whole frame is used as the crop.
                PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
                Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
                text = r.getText();
            } catch (Exception ignored) {
            } finally {
                // The reader is reset and busy cleared even when a frame has no code and decoding
                // throws, so the next frame can be tried.
                reader.reset();
                busy = false;
            }
            if (text != null) {
                final String t = text;
                // The result is handed to the main thread because deliver touches the activity and
                // the camera.
                ui.post(() -> deliver(t));
            }
        }).start();
    }

    private void deliver(String text) {
        // The done guard ensures only the first decoded text is returned, even if several posts
        // are queued.
        if (done) return;
        done = true;
        release();
        Intent i = new Intent();
        i.putExtra(EXTRA_RESULT, text);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onPause() { super.onPause(); release(); }

    @Override
    protected void onResume() {
        super.onResume();
        // release in onPause leaves camera null, so the camera is reopened here when permission is
        // already held.
        // 只在 surface 已建好时补开：之前由随后的 surfaceCreated 自己开，这里先开会让那次再开失败
        Surface sf = surface == null ? null : surface.getHolder().getSurface();
        // Returns early when the surface is not yet valid, leaving the camera to be opened by
        // surfaceCreated.
        if (sf == null || !sf.isValid()) return;
        if (camera == null && surface != null && !needPermission()) {
            surfaceCreated(surface.getHolder());
        }
    }
}
