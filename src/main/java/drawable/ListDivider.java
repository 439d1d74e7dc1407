/*
 * Draws one horizontal dashed line for list dividers: the path spans the bounds minus the left and
 * right insets, moved down by the top inset. Thickness and dash pattern both live on the one
 * Paint, and the intrinsic height adds the top inset, the line and the bottom inset.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A dashed divider of a list: dashes and gaps of the given lengths, in one colour, inside the
 * paddings, as thick as the line height.
 */
public class ListDivider extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int left, top, right, bottom;
    /**
     * Starts at 1 px; setLineHeight changes this and the stroke width together, and both draw and
     * getIntrinsicHeight read it.
     */
    private int lineHeight = 1;

    public ListDivider(int dash, int gap, int color, int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(lineHeight);
        // The two lengths alternate, dash then gap, starting at phase 0.
        paint.setPathEffect(new DashPathEffect(new float[]{dash, gap}, 0));
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        paint.setStrokeWidth(lineHeight);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // A stroke is centred on its path, so the centre goes half a line below the inset; top 4
        // and height 2 give y = bounds top + 5, covering rows 4 to 6.
        float y = b.top + top + lineHeight / 2f;
        path.reset();
        path.moveTo(b.left + left, y);
        path.lineTo(b.right - right, y);
        canvas.drawPath(path, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        // Top 4, height 2 and bottom 4 ask for 10 px.
        return top + lineHeight + bottom;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent since the gaps between dashes are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
