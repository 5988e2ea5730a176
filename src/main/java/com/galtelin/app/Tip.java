/*
 * Builds a pill-shaped TextView from app resources and shows it as a short Toast near the bottom
 * of the screen. The single entry point, show, does nothing when the activity is null or
 * finishing, so callers can use it after background work without checking first.
 */
package com.galtelin.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/** 胶囊样式的小提示：用自定义 View 的 Toast 显示在屏幕下方。 */
public final class Tip {
    private Tip() {}

    public static void show(Activity a, String msg) {
        // Skip when the activity is gone or finishing, since there is no point building views and
        // a Toast against that context.
        if (a == null || a.isFinishing()) return;
        TextView t = new TextView(a);
        t.setText(msg);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getResources().getDimension(R.dimen.fs13));
        t.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        t.setTextColor(a.getResources().getColor(R.color.text));
        t.setBackgroundResource(R.drawable.bg_pill_neutral);
        int px4 = a.getResources().getDimensionPixelSize(R.dimen.sp4);
        int px3 = a.getResources().getDimensionPixelSize(R.dimen.sp3);
        t.setPadding(px4, px3, px4, px3);
        t.setGravity(Gravity.CENTER);

        Toast toast = new Toast(a);
        toast.setView(t);
        toast.setDuration(Toast.LENGTH_SHORT);
        // The offset is measured up from the bottom edge and is three times the sp7 spacing.
        toast.setGravity(Gravity.BOTTOM, 0, a.getResources().getDimensionPixelSize(R.dimen.sp7) * 3);
        toast.show();
    }
}
