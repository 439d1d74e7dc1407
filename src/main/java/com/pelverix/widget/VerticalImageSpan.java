/*
 * Widens an ImageSpan by two margins and draws the image shifted right by marginLeft. Baseline and
 * bottom alignment are drawn by ImageSpan itself. Any other value is passed to ImageSpan as bottom
 * alignment for sizing, but the image is drawn here, centred on the text's vertical middle.
 */
package com.pelverix.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image in text with space on its left and right. verticalAlignment is ImageSpan's
 * ALIGN_BOTTOM or ALIGN_BASELINE; any other value centres the image on the line.
 */
public class VerticalImageSpan extends ImageSpan {

    private final boolean centered;
    private final int marginLeft;
    private final int marginRight;

    public VerticalImageSpan(Drawable drawable, int verticalAlignment, int marginLeft, int marginRight) {
        super(drawable, verticalAlignment == ALIGN_BASELINE ? ALIGN_BASELINE : ALIGN_BOTTOM);
        // Only values other than the two ImageSpan constants take the hand-drawn centred path.
        this.centered = verticalAlignment != ALIGN_BASELINE && verticalAlignment != ALIGN_BOTTOM;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Both margins are added to the width ImageSpan reports, so the following text starts
        // after the right margin.
        return marginLeft + super.getSize(paint, text, start, end, fm) + marginRight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (!centered) {
            super.draw(canvas, text, start, end, x + marginLeft, top, y, bottom, paint);
            return;
        }
        Drawable d = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // y is the baseline, and (descent + ascent) / 2 is the text's middle relative to it; half
        // the image height is subtracted so the image's middle lands there. E.g. with ascent -30,
        // descent 8 and an image 20 tall, the top is y - 11 - 10.
        int transY = y + (fm.descent + fm.ascent) / 2 - d.getBounds().height() / 2;
        canvas.save();
        canvas.translate(x + marginLeft, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
