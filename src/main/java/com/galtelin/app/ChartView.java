package com.galtelin.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * K 线图：模式 1 画收盘价折线，模式 0 画蜡烛（涨绿跌红，颜色跟随 Ui.upColor / downColor）。
 * 按住图表显示手指下那一根的开 / 高 / 低 / 收，松手消失。
 */
public class ChartView extends View {

    public static final int MODE_CANDLE = 0;
    public static final int MODE_LINE = 1;

    private final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    List<PriceService.Candle> data;
    int mode = MODE_CANDLE;
    private int lineColorRes;
    private float downX;
    /** 按住选中的那一根；-1 = 没有。 */
    private int sel = -1;

    public ChartView(Context c) { this(c, null); }

    public ChartView(Context c, AttributeSet a) {
        super(c, a);
        txt.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        setLongClickable(true);
        setOnLongClickListener(v -> {
            sel = indexAt(downX);
            invalidate();
            return sel >= 0;
        });
    }

    public void setMode(int mode) { this.mode = mode; invalidate(); }

    /** 折线颜色资源；0 = 按首尾涨跌取涨 / 跌色。 */
    public void setLineColorRes(int colorRes) { lineColorRes = colorRes; invalidate(); }

    /** 换数据；null 或空表都算「无数据」，什么都不画。 */
    public void setCandles(List<PriceService.Candle> candles) {
        data = candles;
        sel = -1;
        invalidate();
    }

    /** 当前按住选中那一根的开高低收文字；没选中返回 null。 */
    public String selectedText() {
        if (data == null || sel < 0 || sel >= data.size()) return null;
        PriceService.Candle k = data.get(sel);
        return "开 " + Ui.price(k.open) + "  高 " + Ui.price(k.high)
                + "  低 " + Ui.price(k.low) + "  收 " + Ui.price(k.close);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int act = e.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) downX = e.getX();
        if ((act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) && sel >= 0) {
            sel = -1;
            invalidate();
        }
        return super.onTouchEvent(e);
    }

    /** 横坐标 → 第几根；无数据返回 -1。 */
    int indexAt(float x) {
        int n = data == null ? 0 : data.size();
        if (n == 0) return -1;
        float w = getWidth() > 0 ? getWidth() : 1;
        int i = (int) (x / w * n);
        return Math.max(0, Math.min(n - 1, i));
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int n = data == null ? 0 : data.size();
        float w = getWidth(), h = getHeight();
        if (n == 0 || w <= 0 || h <= 0) return;
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (PriceService.Candle k : data) {
            double a = mode == MODE_LINE ? k.close : k.low, b = mode == MODE_LINE ? k.close : k.high;
            if (a < lo) lo = a;
            if (b > hi) hi = b;
        }
        if (!(hi > lo)) hi = lo + 1;
        float d = getResources().getDisplayMetrics().density;
        float pad = 4 * d, top = pad + (sel >= 0 ? 16 * d : 0), bot = h - pad;
        float step = w / n;
        int up = Ui.upColor(getContext()), down = Ui.downColor(getContext());
        if (mode == MODE_LINE) {
            path.reset();
            for (int i = 0; i < n; i++) {
                float x = n == 1 ? w / 2 : w * i / (n - 1);
                float y = y(data.get(i).close, lo, hi, top, bot);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            pt.setStyle(Paint.Style.STROKE);
            pt.setStrokeWidth(1.6f * d);
            pt.setColor(lineColorRes != 0 ? getResources().getColor(lineColorRes)
                    : data.get(n - 1).close >= data.get(0).close ? up : down);
            c.drawPath(path, pt);
        } else {
            pt.setStyle(Paint.Style.FILL);
            pt.setStrokeWidth(Math.max(1f, d));
            for (int i = 0; i < n; i++) {
                PriceService.Candle k = data.get(i);
                pt.setColor(k.close >= k.open ? up : down);
                float cx = step * i + step / 2, half = Math.max(1f, step * 0.35f);
                c.drawLine(cx, y(k.high, lo, hi, top, bot), cx, y(k.low, lo, hi, top, bot), pt);
                float y1 = y(Math.max(k.open, k.close), lo, hi, top, bot);
                float y2 = y(Math.min(k.open, k.close), lo, hi, top, bot);
                c.drawRect(cx - half, y1, cx + half, Math.max(y2, y1 + 1), pt);
            }
        }
        String s = selectedText();
        if (s != null) {
            txt.setColor(getResources().getColor(R.color.text));
            c.drawText(s, pad, pad + txt.getTextSize(), txt);
            pt.setColor(getResources().getColor(R.color.text_3));
            float cx = mode == MODE_LINE && n > 1 ? w * sel / (n - 1) : step * sel + step / 2;
            c.drawLine(cx, top, cx, bot, pt);
        }
    }

    private static float y(double v, double lo, double hi, float top, float bot) {
        return (float) (bot - (v - lo) / (hi - lo) * (bot - top));
    }
}
