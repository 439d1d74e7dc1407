package com.pelverix.widget.wave;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One sine wave of a WaveView: one period over width, height from crest to trough, moving
 * speed degrees of phase a frame from a start phase of offset degrees.
 */
public class Wave {

    private final int width;
    private final int height;
    private final int speed;
    private float phase;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public Wave(int width, int height, int speed, int offset, int color) {
        this.width = Math.max(1, width);
        this.height = height;
        this.speed = speed;
        this.phase = offset;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public int getHeight() {
        return height;
    }

    /**
     * Draws the wave filled towards the bottom (up) or the top of a view of viewHeight, and moves
     * it on.
     */
    void draw(Canvas canvas, int viewWidth, int viewHeight, boolean up) {
        path.reset();
        float base = up ? viewHeight - height / 2f : height / 2f;
        for (int x = 0; x <= viewWidth; x += 4) {
            float y = base - (float) (height / 2f * Math.sin(Math.toRadians(phase + 360f * x / width)));
            if (x == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.lineTo(viewWidth, up ? viewHeight : 0);
        path.lineTo(0, up ? viewHeight : 0);
        path.close();
        canvas.drawPath(path, paint);
        phase = (phase + speed) % 360;
    }
}
