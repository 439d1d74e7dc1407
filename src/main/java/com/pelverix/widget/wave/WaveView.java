/*
 * Draws each added Wave in order, later ones over earlier ones, and redraws about every 16 ms
 * while any wave exists. Each draw also advances that wave's phase, so the frame rate sets how
 * fast the waves move.
 */
package com.pelverix.widget.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Moving waves, drawn one over another, filled towards the bottom (UP) or the top (DOWN).
 */
public class WaveView extends View {

    public enum Orientation {
        UP, DOWN
    }

    private final List<Wave> waves = new ArrayList<Wave>();
    private Orientation orientation = Orientation.UP;

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void addWave(Wave wave) {
        waves.add(wave);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is the tallest wave, which resolveSize trims to what the parent
        // allows.
        int h = 0;
        for (Wave w : waves) {
            h = Math.max(h, w.getHeight());
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Wave w : waves) {
            w.draw(canvas, getWidth(), getHeight(), orientation == Orientation.UP);
        }
        if (!waves.isEmpty()) {
            // Schedules the next frame; with no waves the view stops animating until addWave
            // invalidates it.
            postInvalidateDelayed(16);
        }
    }
}
