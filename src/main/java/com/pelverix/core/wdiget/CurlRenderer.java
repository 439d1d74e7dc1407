/*
 * Keeps a list of CurlPage meshes and draws a copy of it every frame on the GL thread. Page rects
 * are derived from the view rect and the margins, and they can only be computed once
 * onSurfaceChanged has given a size. Before that, setMargins and setViewMode just store their
 * values. The observer is told when the surface is created, when its size changes, and at the
 * start and end of each frame. Its onDrawFrame runs before anything is drawn, so pages it curls or
 * swaps show in that same frame.
 */
package com.pelverix.core.wdiget;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the pages of a CurlView with OpenGL ES 1.0. The view's coordinates run from -1 at the
 * bottom to 1 at the top and from -ratio to ratio across; page 1 is the left page and page 2 the
 * right one. With one page shown, the left page lies just off the screen to the left.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

    /**
     * Values for getPageRect; any value other than PAGE_LEFT gives the right page.
     */
    public static final int PAGE_LEFT = 1;
    public static final int PAGE_RIGHT = 2;

    /**
     * Told by the renderer on its own thread.
     */
    public interface PageFlipCallback {
        void onDrawFrame();

        void onPageSizeChanged(int width, int height);

        void onSurfaceCreated();

        void onDrawFrameEnd(long frame);
    }

    /**
     * Called without a null check, so it must not be null.
     */
    private final PageFlipCallback observer;
    /**
     * Guarded by this renderer's lock; each mesh appears at most once, so no page is drawn twice
     * in a frame.
     */
    private final List<CurlPage> meshes = new ArrayList<CurlPage>();
    private final RectF viewRect = new RectF();
    private final RectF pageRectLeft = new RectF();
    private final RectF pageRectRight = new RectF();
    private final RectF margins = new RectF();
    /**
     * Starts in one-page mode.
     */
    private int viewMode = 1;
    private int backgroundColor = Color.WHITE;
    private int viewWidth;
    private int viewHeight;
    private long frame;

    public CurlRenderer(PageFlipCallback observer) {
        this.observer = observer;
    }

    public synchronized void addCurlMesh(CurlPage mesh) {
        if (!meshes.contains(mesh)) {
            meshes.add(mesh);
        }
    }

    public synchronized void removeCurlMesh(CurlPage mesh) {
        meshes.remove(mesh);
    }

    /**
     * Returns the renderer's own rect object, so a caller that changes it changes the page
     * geometry too.
     */
    public RectF getPageRect(int page) {
        return page == PAGE_LEFT ? pageRectLeft : pageRectRight;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * Margins as parts of the view's width and height, 0 to 1.
     */
    public synchronized void setMargins(float left, float top, float right, float bottom) {
        // Takes effect once the surface has a size; onSurfaceChanged computes the rects again.
        margins.set(left, top, right, bottom);
        updatePageRects();
    }

    /**
     * 1 shows one page, 2 two pages side by side.
     */
    public synchronized void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        updatePageRects();
    }

    /**
     * Turns a point in view pixels into renderer coordinates, in place.
     */
    public void translate(PointF pt) {
        // Before the first onSurfaceChanged the point is left unchanged.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // For example, on a 1080 × 1920 view the ratio is 0.5625: x 540 becomes -0.5625 + 1.125 ×
        // 0.5 = 0, and y 1920 becomes 1 - 2 × 1 = -1.
        pt.x = viewRect.left + viewRect.width() * pt.x / viewWidth;
        pt.y = viewRect.top - (viewRect.top - viewRect.bottom) * pt.y / viewHeight;
    }

    private void updatePageRects() {
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float w = viewRect.width();
        // top is greater than bottom in these coordinates, so h is positive.
        float h = viewRect.top - viewRect.bottom;
        // Margins are fractions of the view: a left margin of 0.1 on a view 1.125 wide moves the
        // left edge from -0.5625 to -0.45.
        RectF r = new RectF(viewRect.left + w * margins.left, viewRect.top - h * margins.top,
                viewRect.right - w * margins.right, viewRect.bottom + h * margins.bottom);
        // Two pages split the area at its middle.
        if (viewMode == 2) {
            float mid = (r.left + r.right) / 2;
            pageRectLeft.set(r.left, r.top, mid, r.bottom);
            pageRectRight.set(mid, r.top, r.right, r.bottom);
        } else {
            // One page fills the area, and the left page is the same size and sits just off it to
            // the left.
            pageRectRight.set(r);
            pageRectLeft.set(r.left - r.width(), r.top, r.left, r.bottom);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Pages are flat 2D geometry, so depth testing and face culling are off; blending lets
        // alpha in the images show.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glShadeModel(GL10.GL_SMOOTH);
        observer.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        synchronized (this) {
            viewWidth = width;
            viewHeight = height;
            // Math.max keeps a zero height from dividing by zero.
            float ratio = (float) width / Math.max(1, height);
            viewRect.set(-ratio, 1f, ratio, -1f);
            updatePageRects();
        }
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The projection matches viewRect, so page coordinates map straight onto the full
        // viewport.
        gl.glOrthof(viewRect.left, viewRect.right, viewRect.bottom, viewRect.top, -10f, 10f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        observer.onPageSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The observer runs first so that its changes to pages appear in this frame.
        observer.onDrawFrame();
        gl.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
                Color.blue(backgroundColor) / 255f, Color.alpha(backgroundColor) / 255f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glLoadIdentity();
        List<CurlPage> toDraw;
        synchronized (this) {
            // Copied under the lock so that meshes added or removed from another thread do not
            // disturb the loop; each page takes its own lock while it draws.
            toDraw = new ArrayList<CurlPage>(meshes);
        }
        for (CurlPage page : toDraw) {
            page.draw(gl);
        }
        // The count passed is this frame's number, starting at 0, and is then increased.
        observer.onDrawFrameEnd(frame++);
    }
}
