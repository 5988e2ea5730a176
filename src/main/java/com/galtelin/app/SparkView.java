/*
 * Draws a thin stroked line through a series of numbers, with the smallest value near the bottom
 * edge and the largest near the top, and no axes or markers. setSeries stores the array and works
 * out min and max, and onDraw reads those fields on every frame, so they must always be set
 * together through setSeries. The static series method builds a repeatable series from a string
 * key by hashing the key into a seed for a small pseudo-random generator.
 */
package com.galtelin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 简洁净值折线：细线描边，无坐标轴、无数据点。
 * 序列是按“起点=1.0、累计均值收益”生成的确定性占位（非真实行情）。
 */
public class SparkView extends View {

    private final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pl = new Path();
    private double[] pts;
    private double min, max;

    public SparkView(Context c) { super(c); init(); }
    public SparkView(Context c, AttributeSet a) { super(c, a); init(); }
    public SparkView(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    private void init() {
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeCap(Paint.Cap.ROUND);
        pt.setStrokeJoin(Paint.Join.ROUND);
        pt.setStrokeWidth(1.6f * getResources().getDisplayMetrics().density);
        pt.setColor(getResources().getColor(R.color.text_3));
    }

    /** 设定线色。 */
    public void setColor(int color) {
        pt.setColor(color);
        invalidate();
    }

    public void setSeries(double[] v) {
        pts = v;
        max = 0;
        min = 0;
        if (v == null || v.length <= 1) {
            invalidate();
            return;
        }

        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        for (double t : v) {
            // One NaN or infinite value drops the whole series, so the view draws nothing rather
            // than a line with undefined coordinates.
            if (Double.isNaN(t) || Double.isInfinite(t)) {
                pts = null;
                max = 0;
                min = 0;
                invalidate();
                return;
            }
            if (t < min) {
                min = t;
            }
            if (t > max) {
                max = t;
            }
        }

        // A flat series such as {1.0, 1.0} gets max = 2.0, so every point maps to the bottom edge
        // instead of dividing by zero. The negated test also catches NaN.
        if (!(max > min)) {
            max = min + 1;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (pts == null || pts.length < 2) return;
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // A 3 dp inset keeps the rounded stroke at the extreme values from being clipped.
        float pad = 3 * getResources().getDisplayMetrics().density;
        float top = pad, bot = h - pad;
        float rh = bot - top;
        if (!(rh > 0)) return;
        double rng = max - min;
        if (!(rng > 0) || Double.isNaN(rng) || Double.isInfinite(rng)) return;

        pl.reset();
        for (int i = 0; i < pts.length; i++) {
            // Spaces the points evenly across the full width: with w = 300 and 4 points, x is 0,
            // 100, 200 and 300.
            float x = w * i / (pts.length - 1);
            // Flips the axis because canvas y grows downward: with h = 100 at density 1, bot = 97
            // and rh = 94, so the minimum lands at y = 97 and the maximum at y = 3.
            float y = (float) (bot - (pts[i] - min) / rng * rh);
            if (Float.isNaN(x) || Float.isNaN(y)) return;
            if (i == 0) pl.moveTo(x, y);
            else pl.lineTo(x, y);
        }
        c.drawPath(pl, pt);
    }

    /**
     * 确定性伪净值：从 1.0 起，由一个小幅漂移 trend + 小噪声逐步累乘生成。仅作占位可视化。
     *
     * @param trend 终点相对起点的大致总涨跌比例（+0.031 ≈ 涨 3.1%，-0.046 ≈ 跌 4.6%）
     */
    public static double[] series(String key, int n, double trend) {
        int[] st = {hash(key)};
        double[] v = new double[n];
        double val = 1.0;
        // Spreads the total trend evenly over the steps, so trend 0.031 over n = 31 gives 0.001
        // per step. When n = 0 this value is not finite, but the loop never runs and an empty
        // array is returned.
        double drift = trend / n;  // 每步趋势漂移，小而稳
        for (int i = 0; i < n; i++) {
            // r falls in [-0.5, 0.5) and is scaled by 0.012, so each step's factor is 1 + drift ±
            // 0.006. With drift 0.001 the factor lies between 0.995 and 1.007.
            double r = next(st) - 0.5;  // 噪声 ≈ [-0.5, 0.5]
            // 窄边日涨跌区间，减少抖动
            val *= (r * 0.012 + 1.0 + drift);
            // Stores the running product, so v[0] has already moved one step away from 1.0.
            v[i] = val;
        }
        return v;
    }

    private static int hash(String s) {
        // Folds each UTF-16 char into a 32-bit state by xor then multiply. Int overflow wraps, so
        // the same key always gives the same seed.
        int h = 0x811c9dc5;
        for (int i = 0; i < s.length(); i++) {
            h = (h ^ s.charAt(i)) * 0x01000193;
        }
        return h;
    }

    private static double next(int[] st) {
        st[0] = st[0] + 0x6D2B79F5;
        int t = st[0];
        t = (t ^ (t >>> 15)) * (t | 1);
        t ^= t + (t ^ (t >>> 7)) * (t | 61);
        // Reads the mixed bits as an unsigned value from 0 to 2^32-1 and divides by 2^32, so the
        // result lies in [0, 1).
        long r = Integer.toUnsignedLong(t ^ (t >>> 14));
        return r / 4294967296.0;
    }

}
