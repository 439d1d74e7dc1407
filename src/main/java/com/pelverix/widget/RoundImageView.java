/*
 * Clips the image's drawing to a rounded rectangle the size of the view, then strokes a border
 * over it. Both setters invalidate, so the next onDraw uses the new radius or color.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn with rounded corners of borderRadius pixels, and a one-pixel border in
 * borderColor once one is set.
 */
public class RoundImageView extends ImageView {

    private int borderRadius;

    private int borderColor;

    private final Path clipPath = new Path();

    private final RectF rect = new RectF();

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw so it follows size changes; a radius of 0 gives square
        // corners.
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, borderRadius, borderRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        // A color of 0 means no border is drawn.
        if (borderColor != 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            // Moving in half a pixel keeps the stroke, which is centred on the rectangle's edge,
            // inside the view.
            rect.inset(0.5f, 0.5f);
            canvas.drawRoundRect(rect, borderRadius, borderRadius, borderPaint);
        }
    }
}
