/*
 * Linear layout manager for the comic reader that, in horizontal orientation, drives page turns
 * with its own smooth scroller. calculateTargetPosition turns a fling velocity into a scroll speed
 * stored in msPerPixel, then picks the page to snap to. It uses a pending one-shot snap request
 * and its mode, or otherwise the velocity projected past the first visible page.
 * CartoonSmoothScroller reads msPerPixel when it computes its speed. So calculateTargetPosition
 * must run before a horizontal smoothScrollToPosition for that speed to apply; until then
 * msPerPixel is 0.
 */
package com.pelverix.cartoon;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class CartoonLayoutManager extends LinearLayoutManager {

    /**
     * Screen density from the display metrics, used by computeSpeed.
     */
    private int densityDpi;
    /**
     * Set to 0.7 by every constructor; scales the velocity-based speed.
     */
    private float scaleFactor;
    /**
     * Shared with CartoonSmoothScroller; after calculateTargetPosition it always lies between 0
     * and 50.
     */
    float msPerPixel;
    /**
     * One-shot flag; findSnapPosition clears it on the next call.
     */
    private boolean snapPending = false;
    /**
     * Read only while a snap is pending: 2 and 3 step one page, 1 and 4 use the velocity search,
     * anything else gives position 0.
     */
    private int mode;

    public CartoonLayoutManager(Context context) {
        super(context);
        scaleFactor = 0.7f;
        initDensity(context);
    }

    public CartoonLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        scaleFactor = 0.7f;
        initDensity(context);
    }

    public CartoonLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        scaleFactor = 0.7f;
        initDensity(context);
    }

    public void setSnapPending(boolean snapPending) {
        this.snapPending = snapPending;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }


    private void initDensity(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Only horizontal scrolling uses the custom scroller; vertical keeps the default
        // behaviour.
        if (getOrientation() == HORIZONTAL) {
            CartoonSmoothScroller cartoonSmoothScroller = new CartoonSmoothScroller(recyclerView.getContext());
            cartoonSmoothScroller.setTargetPosition(position);
            startSmoothScroll(cartoonSmoothScroller);
        } else {
            super.smoothScrollToPosition(recyclerView, state, position);
        }
    }

    /**
     * Example: densityDpi 480 and velocityX 4000 give 480/4000*1000 = 120, times 0.7 = 84, which
     * is capped to 50. Velocity 10000 gives 33.6, which is kept. Velocity 0 gives an infinite
     * value, which is also capped to 50.
     */
    public int calculateTargetPosition(int velocityX, int velocityY) {
        if (snapPending) {
            msPerPixel = 50;
        } else {
            // abs makes flings in either direction give the same speed.
            msPerPixel = Math.abs(computeSpeed(velocityX) * scaleFactor);
            if (msPerPixel > 50) {
                msPerPixel = 50;
            } else {
                msPerPixel = Math.min(msPerPixel, 600);
            }
        }
        return findSnapPosition(velocityX);
    }

    /**
     * With a pending snap, mode 2 moves one item back and mode 3 one item forward;
     * modes 1 and 4 fall through to the offset-based search, any other mode gives 0.
     * Otherwise snaps to the item nearest to the first visible item moved by the projected offset.
     */
    private int findSnapPosition(int velocityX) {
        int itemCount = getItemCount();
        // An empty adapter always yields position 0.
        if (itemCount == 0) {
            return 0;
        }
        int firstVisibleItemPosition = findFirstVisibleItemPosition();

        if (snapPending) {
            // Cleared before the switch so the next fling uses the velocity again.
            snapPending = false;
            switch (mode) {
                case 3:
                    // Next page, held at the last index.
                    return firstVisibleItemPosition < itemCount - 1 ? firstVisibleItemPosition + 1 : itemCount - 1;

                case 2:
                    return firstVisibleItemPosition > 0 ? firstVisibleItemPosition - 1 : 0;

                case 1:
                case 4:
                    break;

                default:
                    return 0;
            }
        }
        // The projected travel is 18% of the velocity in pixels, e.g. 2000 gives 360.
        int offsetX = computeOffset(velocityX);
        View firstView = findViewByPosition(firstVisibleItemPosition);

        // If the first visible position has no laid-out view, the result falls back to 0.
        if (firstView == null) {
            return 0;
        }

        int itemWidth = firstView.getWidth();
        // Example: first visible 3, offset 360, view left at -200, width 1080 gives (360 + 200) /
        // 1080 ≈ 0.52, which rounds to 1, so the target is 4; the result is clamped to
        // 0..itemCount-1.
        int snapPosition = firstVisibleItemPosition + Math.round((offsetX - firstView.getLeft()) * 1.0f / itemWidth);
        return Math.min(Math.max(0, snapPosition), itemCount - 1);
    }

    private int computeOffset(int velocityX) {
        return (int) (velocityX * 0.18f);
    }

    private float computeSpeed(int velocityX) {
        return (float) densityDpi / velocityX * 1000f;
    }

    class CartoonSmoothScroller extends LinearSmoothScroller {

        public CartoonSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Converts the stored value into the scroller's milliseconds per pixel, e.g. 50 / 480
            // ≈ 0.104.
            return msPerPixel / displayMetrics.densityDpi;
        }
    }
}
