/*
 * Draws a state-dependent rounded card. The whole bounds are filled with the background colour. A
 * rounded rectangle inset by the glow size is then filled with the colour list's colour for the
 * current state, with a shadow layer as its glow, and stroked with an edge line. Being stateful,
 * it redraws on every state change and when a new colour list is set.
 */
package widget;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A card frame: on the background colour, a rounded card inset by the glow size, its glow in the
 * glow colour around it, filled with the colour of the state list for the current state and
 * edged with a line.
 */
public class RoundStateDrawable extends Drawable {

    private final int backgroundColor;
    private final float corner;
    private final float glowSize;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Opaque white for every state until setColorStateList is called.
     */
    private ColorStateList colors = ColorStateList.valueOf(0xFFFFFFFF);

    public RoundStateDrawable(int glowColor, int backgroundColor, int corner, int glowSize, int lineWidth, int lineColor) {
        this.backgroundColor = backgroundColor;
        this.corner = corner;
        this.glowSize = glowSize;
        fill.setStyle(Paint.Style.FILL);
        // Zero offset with blur radius glowSize spreads the glow evenly; the inset in draw leaves
        // that much room inside the bounds.
        fill.setShadowLayer(glowSize, 0, 0, glowColor);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(lineWidth);
        line.setColor(lineColor);
    }

    public void setColorStateList(ColorStateList colors) {
        this.colors = colors;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The background colour fills the whole canvas and ignores the alpha and filter set on the
        // paints.
        canvas.drawColor(backgroundColor);
        rect.set(getBounds());
        // For example, bounds 200 by 100 with glowSize 8 give the card 8..192 across and 8..92
        // down.
        rect.inset(glowSize, glowSize);
        // The colour for the current state, or the list's default when no state matches.
        fill.setColor(colors.getColorForState(getState(), colors.getDefaultColor()));
        canvas.drawRoundRect(rect, corner, corner, fill);
        // The edge is stroked on the same rect as the fill, so half the line width lies outside
        // the card.
        canvas.drawRoundRect(rect, corner, corner, line);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        invalidateSelf();
        // Returns true on every state change, even when the resolved colour is the same.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        line.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        line.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the glow and rounded corners can be partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
