/*
 * Resolves the app's launcher activity from the manifest, builds it through Robolectric, and
 * follows each activity it starts, up to twenty in a row. For every screen, settle runs the
 * loopers and returns the next started intent, then show prints the screen's texts and saves a
 * PNG. The chain ends when settle finds nothing started within its polling window.
 */
package com.galtelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * README 的启动命令：像桌面启动器一样运行应用（Robolectric 充当 Android 宿主）。
 * 从清单解析 MAIN/LAUNCHER，Application 先启动，再启动该界面并让主线程跑下去；
 * 每个被启动的界面都跟进，打印界面名与可见文字，并把画面存成 target/start-N-界面名.png。
 * 不含任何业务步骤。运行：stubs/with-stubs.sh mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] Application: " + app.getClass().getName());
        // setPackage limits the query to this app's own launcher entries.
        Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(it, 0);
        if (found.isEmpty()) throw new IllegalStateException("清单里没有 MAIN/LAUNCHER 界面");
        // If several activities match, the first one is used.
        it.setClassName(app, found.get(0).activityInfo.name);
        // The loop stops at twenty screens or when settle returns null, so a screen that keeps
        // starting others cannot run forever.
        for (int n = 1; it != null && n <= 20; n++) {
            Class<? extends Activity> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, it).setup().get();
            it = settle(a);
            show(n, a);
        }
    }

    /** 让主线程与后台线程跑一阵（启动页等 700 ms），直到有新界面被启动或 5 秒内无事发生。 */
    private static Intent settle(Activity a) throws InterruptedException {
        // idleFor advances the looper's simulated clock, so messages delayed by up to 700 ms run
        // without real waiting.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Each round idles the main looper and then sleeps for real, so work posted by background
        // threads between rounds gets run.
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity removes the intent from the queue, so an intent without a
            // component is dropped and polling continues.
            if (next != null && next.getComponent() != null) return next;
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(int n, Activity a) throws Exception {
        String name = a.getClass().getSimpleName();
        System.out.println("[start] 界面 " + n + ": " + name + (a.isFinishing() ? "（已结束）" : ""));
        for (String t : texts(a.getWindow().getDecorView(), new ArrayList<>())) System.out.println("    " + t);
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog is printed only while it is still showing.
        if (d != null && d.isShowing()) {
            System.out.println("  [弹窗]");
            for (String t : texts(d.getWindow().getDecorView(), new ArrayList<>())) System.out.println("    " + t);
        }
        png(a.getWindow().getDecorView(), new File("target/start-" + n + "-" + name + ".png"));
    }

    private static List<String> texts(View v, List<String> out) {
        // A view that is not visible is skipped together with its whole subtree, and text is
        // collected depth-first in child order.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
        return out;
    }

    private static void png(View root, File f) throws Exception {
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        // Measuring and laying out at exactly the display size gives the tree a full-screen size
        // to draw. The class-level NATIVE graphics mode is what makes the draw produce real
        // pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        f.getParentFile().mkdirs();
        // PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("  [画面] " + f.getPath());
    }
}
