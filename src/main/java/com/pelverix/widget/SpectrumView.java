/*
 * Draws four bars in the paint's color, each one bar wide with a bar-wide gap between them. While
 * running, each bar's height follows a sine of the time since start with its own phase. onDraw
 * then posts another redraw about 60 ms later. Stopping or detaching ends that loop after the next
 * frame. Stopped bars stand as a fixed rising staircase.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The "now playing" mark: a few bars that rise and fall while started and stand still when
 * stopped.
 */
public class SpectrumView extends View {

    private static final int BARS = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private long startTime;

    public SpectrumView(Context context) {
        this(context, null);
    }

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF529BFF);
    }

    public void setAnimationColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void start() {
        if (!running) {
            running = true;
            startTime = System.currentTimeMillis();
            invalidate();
        }
    }

    public void stop() {
        running = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Seven equal slots across the width, four bars and three gaps; e.g. a width of 70 px
        // gives 10 px bars.
        float barWidth = getWidth() / (BARS * 2f - 1);
        long t = System.currentTimeMillis() - startTime;
        for (int i = 0; i < BARS; i++) {
            // Running levels range from 0.1 to 1.0 of the height; stopped levels are 0.3, 0.45,
            // 0.6 and 0.75, left to right.
            float level = running ? (float) (0.55 + 0.45 * Math.sin(t / 120.0 + i * 1.7)) : 0.3f + 0.15f * i;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), paint);
        }
        if (running) {
            // The redraw loop lives only here, so it continues only while draws keep happening
            // with running set.
            postInvalidateDelayed(60);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }
}
