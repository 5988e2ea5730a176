/*
 * Drives ReceiveActivity under Robolectric with native graphics, so the QR bitmaps hold real
 * pixels, and reads them back with ZXing to check their encoded text. The main test opens on chain
 * id 1 and checks the address and payment URI. It then switches to Bitcoin through the choice
 * dialog, copies the address, and saves a PNG, rebuilding the file name to read the image back. A
 * second test checks the size limits of QrUtil.encode.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 收款页：地址与支付二维码、切换网络、复制、保存 PNG。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiveActivityTest {

    /** 读回 QrUtil 画出的码（仅码本身，非相机画面），故用 PURE_BARCODE。 */
    static String decode(Bitmap bm) throws Exception {
        // getPixels fills a row-major ARGB array with stride w. RGBLuminanceSource turns it into
        // luminance, and HybridBinarizer thresholds that before QRCodeReader decodes it.
        int w = bm.getWidth(), h = bm.getHeight();
        int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    private static String shownQr(ReceiveActivity a) throws Exception {
        // Assumes the rc_qr ImageView holds a BitmapDrawable; any other drawable type makes the
        // cast throw.
        return decode(((BitmapDrawable) ((ImageView) a.findViewById(R.id.rc_qr)).getDrawable()).getBitmap());
    }

    @Test
    public void showsPaymentQrSwitchesChainCopiesAndSaves() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WalletSession s = TestWallet.fresh(ctx);
        String eth = s.getAddressFor(Chains.ETH), btc = s.getAddressFor(Chains.BTC);
        ReceiveActivity a = Robolectric.buildActivity(ReceiveActivity.class,
                new Intent(ctx, ReceiveActivity.class).putExtra("chainId", 1L)).setup().get();
        assertEquals(eth, ((TextView) a.findViewById(R.id.rc_addr)).getText().toString());
        // The Ethereum URI carries the chain id after "@", so chain id 1 ends in "@1". The Bitcoin
        // URI checked later has no such suffix.
        assertEquals("ethereum:" + eth + "@1", shownQr(a));

        a.findViewById(R.id.rc_chain_row).performClick();
        // Idling the main looper lets the chooser dialog show before ShadowDialog.getLatestDialog
        // reads it.
        ShadowLooper.idleMainLooper();
        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
        // Rows are matched by their row_title text, and the loop clicks every match without
        // breaking, so it assumes only one Bitcoin row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Bitcoin".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText())) {
                list.getChildAt(i).performClick();
            }
        }
        assertEquals(btc, ((TextView) a.findViewById(R.id.rc_addr)).getText().toString());
        assertEquals("bitcoin:" + btc, shownQr(a));

        a.findViewById(R.id.rc_copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(btc, cm.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.rc_save).performClick();
        File png = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "receive-" + Chains.key(Chains.BTC) + "-" + btc.substring(0, 8) + ".png");
        byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
        assertEquals("bitcoin:" + btc, decode(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
    }

    @Test
    public void qrEncodeRefusesEmptyAndOversizedText() {
        assertNull(QrUtil.encode("", 560));
        // 8000 characters is more than any QR version can hold, and the call must return null
        // rather than throw.
        assertNull(QrUtil.encode("x".repeat(8000), 600));
        // The returned bitmap is exactly the requested 600 pixels wide.
        assertEquals(600, QrUtil.encode("ethereum:0x0", 600).getWidth());
    }
}
