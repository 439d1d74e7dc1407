/*
 * Draws a vertical bar whose filled part grows upward from the bottom edge by a progress value
 * kept between 0 and 100; setProgress clamps and redraws, onDraw paints the whole track and then
 * the fill over it.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress bar that fills from the bottom up; progress runs from 0 to 100.
 */
public class VerticalProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public VerticalProgressBar(Context context) {
        this(context, null);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFFE5E5E5);
        progressPaint.setColor(0xFF529BFF);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped rather than rejected: -5 becomes 0 and 150 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // The fill's top is height*(100-progress)/100, so on a 200 px tall view progress 25 puts
        // the top at 150 and fills the bottom quarter.
        canvas.drawRect(0, getHeight() * (100 - progress) / 100f, getWidth(), getHeight(), progressPaint);
    }
}
