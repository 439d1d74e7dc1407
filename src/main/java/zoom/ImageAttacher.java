/*
 * Adds pinch zoom, drag and double-tap zoom to an ImageView by drawing it through an image matrix.
 * base fits the drawable into the padded view, centred, and zoom holds the user's scale and pan on
 * top. apply combines them into draw, shifts zoom so the picture stays on screen, and hands draw
 * to the view. The constructor takes over the view's scale type and touch listener. update must be
 * called after the drawable or the view size changes, so base is fitted again.
 */
package zoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.pelverix.widget.photoview.gestures.CupcakeGestureDetector;
import com.pelverix.widget.photoview.gestures.EclairGestureDetector;

/**
 * Makes an image view zoomable: the picture is fitted in the view and centred, two fingers zoom
 * it (up to MAX_SCALE times), one finger drags it within its edges, a double tap zooms to
 * MID_SCALE and back. update() fits it again after the picture changed.
 */
public class ImageAttacher implements View.OnTouchListener, CupcakeGestureDetector.OnGestureListener {

    /**
     * A double tap zooms to MID_SCALE from any scale below it, and back to 1 from there or above.
     */
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private final ImageView view;
    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private final Matrix draw = new Matrix();
    private final EclairGestureDetector dragDetector;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public ImageAttacher(ImageView view) {
        this.view = view;
        // The MATRIX scale type is needed, or the matrix set in apply has no effect.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setOnTouchListener(this);
        dragDetector = new EclairGestureDetector(view.getContext());
        dragDetector.setOnGestureListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamped to 1..MAX_SCALE of the zoom matrix. At scale 2.5, a pinch factor of 1.5
                // gives 3.75, held to 3, so zoomBy gets 3 / 2.5 = 1.2.
                float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * factor));
                zoomBy(target / getScale(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        tapDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // At scale 1 this gives 2 / 1 = 2; at 2 or more it gives 1 / scale, back to the
                // fitted size.
                float target = getScale() < MID_SCALE ? MID_SCALE : 1f;
                zoomBy(target / getScale(), e.getX(), e.getY());
                return true;
            }
        });
        // Fits at once; if the view has no size yet, update posts a retry.
        update();
    }

    /**
     * Fits the current picture in the view again, unzoomed.
     */
    public void update() {
        // Both are reset first, so earlier zoom is dropped, and when no fit can be made the
        // picture is drawn unscaled.
        zoom.reset();
        base.reset();
        Drawable d = view.getDrawable();
        int vw = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int vh = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // Needs a drawable with a positive size and room inside the padding. CENTER keeps the
        // aspect ratio: 400x200 in 300x300 scales by 0.75 to 300x150, placed at y 75.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        } else if (d != null && (vw <= 0 || vh <= 0)) {
            // Not laid out yet: fit once the view has its size.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // If the width is still 0 the retry stops here.
                    if (view.getWidth() > 0) {
                        update();
                    }
                }
            });
        }
        apply();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the tap and scale detectors, but to drag only when no pinch is under
        // way, so two-finger moves do not also pan.
        tapDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            dragDetector.onTouchEvent(event);
        }
        // Always consumes the touch, so the view's own touch handling sees none of these events.
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // The pan is added to zoom, and apply then pulls it back so the picture's edges leave no
        // gap.
        zoom.postTranslate(dx, dy);
        apply();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    private float getScale() {
        float[] values = new float[9];
        zoom.getValues(values);
        // The scale is read from zoom alone, so 1 means the fitted size from base; this holds only
        // while zoom never skews or rotates.
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        zoom.postScale(factor, factor, focusX, focusY);
        apply();
    }

    /**
     * Keeps the picture on the view: a side smaller than the view is centred, a larger one may not
     * leave a gap at its edges.
     */
    private void apply() {
        Drawable d = view.getDrawable();
        if (d != null) {
            draw.set(base);
            draw.postConcat(zoom);
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            draw.mapRect(r);
            float vw = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            float vh = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
            // Per axis, a picture narrower than the view is centred: width 150 in 300 with left 10
            // moves by 75 - 10 = 65. A wider one is moved so its left edge is not right of 0 and
            // its right edge is not left of the view width.
            float dx = r.width() <= vw ? (vw - r.width()) / 2 - r.left : (r.left > 0 ? -r.left : (r.right < vw ? vw - r.right : 0));
            float dy = r.height() <= vh ? (vh - r.height()) / 2 - r.top : (r.top > 0 ? -r.top : (r.bottom < vh ? vh - r.bottom : 0));
            // The correction is folded into zoom, so the next gesture starts from the corrected
            // place.
            zoom.postTranslate(dx, dy);
        }
        // Rebuilt after the correction so the view gets it; with no drawable, base and zoom are
        // combined uncorrected.
        draw.set(base);
        draw.postConcat(zoom);
        view.setImageMatrix(draw);
    }
}
