/*
 * Draws a rounded track and a round knob, both placed by the fraction pos, which runs from 0 (off)
 * to 1 (on). checked holds the logical state, and pos holds the drawn position, which can lag
 * behind checked during the 180 ms animation. A click runs performClick, then toggle, then an
 * animated setChecked, and then notifies the listener. A direct call to setChecked never notifies
 * the listener.
 */
package com.galtelin.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滑动开关：轨道颜色在 off→on 间平滑插值，滑块带缓动动画滑动。
 */
public class SwitchView extends View {

    public interface OnCheckedChange { void onChanged(boolean checked); }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean colorsLoaded;
    private int trackOn, trackOff, knobColor;

    private boolean checked;
    private float pos;          // 0=off 1=on 动画位置
    private OnCheckedChange listener;
    /** The running knob animation, cancelled by the next setChecked so it cannot move pos afterwards. */
    private ValueAnimator running;

    /**
     * Pixel sizes read in onMeasure; onDraw relies on a measure pass having set them.
     */
    private float trackW, trackH, knobR, pad;

    public SwitchView(Context ctx) { this(ctx, null); }

    public SwitchView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        trackOn = ctx.getResources().getColor(R.color.brand);
        trackOff = ctx.getResources().getColor(R.color.track);
        knobColor = ctx.getResources().getColor(R.color.tp_white);
        knobPaint.setColor(knobColor);
        // Clickable and focusable so that taps and key presses reach performClick.
        setClickable(true);
        setFocusable(true);

        colorsLoaded = true;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // The parent's measure specs are ignored; the view always takes its track size from
        // resources.
        trackW = getResources().getDimensionPixelSize(R.dimen.switch_w);
        trackH = getResources().getDimensionPixelSize(R.dimen.switch_h);
        knobR = getResources().getDimensionPixelSize(R.dimen.switch_knob) / 2f;
        // Centres the knob vertically: a 28 px track with a 24 px knob gives knobR 12 and pad 2.
        pad = (trackH - knobR * 2) / 2f;
        setMeasuredDimension((int) trackW, (int) trackH);
    }

    @Override
    protected void onDraw(Canvas c) {
        // 轨道：off → on 颜色插值；滑块从 pad 处到右侧 pad 处。
        float r = trackH / 2f;
        int col = blend(trackOff, trackOn, pos);
        trackPaint.setColor(col);
        c.drawRoundRect(0, 0, trackW, trackH, r, r, trackPaint);

        // The knob centre moves from pad + knobR to trackW - pad - knobR. With trackW 48, pad 2
        // and knobR 12, travel is 20 and cx runs from 14 to 34.
        float travel = trackW - pad * 2 - knobR * 2;
        float cx = pad + knobR + travel * pos;
        c.drawCircle(cx, trackH / 2f, knobR, knobPaint);
    }

    private int blend(int a, int b, float t) {
        // Splits each colour into 8-bit RGB channels; the inputs' alpha is dropped.
        int ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        // The result is always fully opaque. Channels are truncated, so blending 0 and 255 at t =
        // 0.5 gives 127.
        return 0xff000000 | (r << 16) | (g << 8) | bl;
    }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean v) { setChecked(v, false); }

    public void setChecked(boolean v, boolean animate) {
        boolean was = checked;
        // Cancelling first stops an earlier animation's updates from overwriting pos after this
        // call.
        if (running != null) running.cancel();
        checked = v;
        float to = v ? 1f : 0f;
        if (animate) {
            // Starts from the current drawn position, so reversing mid-animation carries on from
            // where the knob is.
            ValueAnimator anim = ValueAnimator.ofFloat(pos, to);
            anim.setDuration(180);
            anim.setInterpolator(Ui.EASE);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    pos = ((Number) a.getAnimatedValue()).floatValue();
                    invalidate();
                }
            });
            running = anim;
            anim.start();
        } else {
            pos = to;
            invalidate();
        }
    }

    public void setOnCheckedChange(OnCheckedChange l) { this.listener = l; }

    @Override
    public boolean performClick() {
        toggle();
        // super.performClick still runs after the state change, so any click listener and
        // accessibility event fire as well.
        return super.performClick();
    }

    private void toggle() {
        // Flips checked before setChecked, which assigns the same value again and animates toward
        // it. The listener then receives the new state.
        checked = !checked;
        setChecked(checked, true);
        if (listener != null) listener.onChanged(checked);
    }
}
