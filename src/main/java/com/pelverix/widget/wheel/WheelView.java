/*
 * Draws adapter items stacked around currentItem, shifted by a fractional scrollingOffset while a
 * scroll animates. scroll animates that offset from 0 to the item count and, when done, commits by
 * moving currentItem and resetting the offset. Row height comes from measuring the current item's
 * view, and one cached view is handed back to the adapter for every row measured or drawn.
 */
package com.pelverix.widget.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.pelverix.widget.wheel.adapters.AbstractWheelTextAdapter;

/**
 * A wheel of items: the current one in the middle with its neighbours above and below, turned
 * from code by scroll or setCurrentItem.
 */
public class WheelView extends View {

    private AbstractWheelTextAdapter viewAdapter;
    private int visibleItems = 5;
    private int currentItem;
    private float scrollingOffset;
    private Interpolator interpolator;
    private ValueAnimator animator;
    private View itemView;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        viewAdapter = adapter;
        currentItem = 0;
        requestLayout();
        invalidate();
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        // Clamped to the data, so scrolling past either end stops on the first or last item.
        currentItem = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        scrollingOffset = 0;
        invalidate();
    }

    /**
     * Turns the wheel by itemsToScroll items (negative turns back) in time milliseconds.
     */
    public void scroll(final int itemsToScroll, int time) {
        // cancel also fires onAnimationEnd, so the earlier scroll commits its full distance before
        // the new one captures its start.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, itemsToScroll);
        animator.setDuration(time);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The offset is in items, not pixels: 0.5 means halfway to the next item.
                scrollingOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // The end target is fixed at start: start 3 with itemsToScroll 2 ends on item 5, clamped
        // to the data.
        final int start = currentItem;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setCurrentItem(start + itemsToScroll);
            }
        });
        animator.start();
    }

    private int itemHeight(int width) {
        // The returned view is kept and passed back as the convert view for later rows.
        View v = viewAdapter == null ? null : viewAdapter.getItem(currentItem, itemView, null);
        if (v == null) {
            return 0;
        }
        itemView = v;
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return v.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Asks for visibleItems rows of the current item's height: 5 rows of 40 px ask for 200 px.
        int h = itemHeight(width) * visibleItems;
        setMeasuredDimension(width, resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewAdapter == null) {
            return;
        }
        int h = itemHeight(getWidth());
        if (h == 0) {
            return;
        }
        float center = currentItem + scrollingOffset;
        // One extra row past each end is drawn so partly visible rows show while the offset is
        // fractional: center 3.5 with 5 visible draws 0 through 7.
        int first = (int) Math.floor(center - visibleItems / 2f) - 1;
        int last = (int) Math.ceil(center + visibleItems / 2f) + 1;
        for (int i = first; i <= last; i++) {
            // The same cached view is filled and drawn for each row in turn, and positions before
            // the first or after the last item are passed to the adapter too.
            View v = viewAdapter.getItem(i, itemView, null);
            if (v == null) {
                continue;
            }
            v.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            v.layout(0, 0, getWidth(), h);
            canvas.save();
            // Each row is moved (i - center) row heights from the vertical middle, so the
            // fractional center row is the one centred.
            canvas.translate(0, getHeight() / 2f - h / 2f + (i - center) * h);
            v.draw(canvas);
            canvas.restore();
        }
    }
}
