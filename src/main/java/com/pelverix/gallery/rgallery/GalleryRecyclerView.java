package com.pelverix.gallery.rgallery;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A horizontal gallery: one card a page in the middle with the neighbours peeking at the sides,
 * the cards beside the middle drawn smaller, a capped fling, and taps reported by position.
 */
public class GalleryRecyclerView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private int maxFlingSpeed = Integer.MAX_VALUE;
    private int pageMargin;
    private int leftPageVisibleWidth;
    private float animFactor = 0.2f;
    private int animType;
    private OnItemClickListener onItemClickListener;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();

    public GalleryRecyclerView(Context context) {
        this(context, null);
    }

    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                float d = getResources().getDisplayMetrics().density;
                int side = (int) ((pageMargin + leftPageVisibleWidth) * d);
                int margin = (int) (pageMargin * d);
                view.getLayoutParams().width = parent.getWidth() - 2 * side;
                int pos = parent.getChildAdapterPosition(view);
                int last = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount() - 1;
                outRect.left = pos == 0 ? side : margin;
                outRect.right = pos == last ? side : margin;
            }
        });
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                // a tap on a card's own button is that button's, not the card's
                if (child != null && onItemClickListener != null
                        && !onButton(child, e.getX() - child.getLeft(), e.getY() - child.getTop())) {
                    onItemClickListener.onItemClick(child, getChildAdapterPosition(child));
                    return true;
                }
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });
    }

    /** Whether the point, in the view's own coordinates, falls on a clickable view inside it. */
    private static boolean onButton(View view, float x, float y) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c.getVisibility() == VISIBLE && x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()
                    && (c.isClickable() || onButton(c, x - c.getLeft(), y - c.getTop()))) {
                return true;
            }
        }
        return false;
    }

    public GalleryRecyclerView initFlingSpeed(int speed) {
        this.maxFlingSpeed = speed;
        return this;
    }

    /**
     * @param pageMargin gap between the cards, in dp
     * @param leftPageVisibleWidth how much of each neighbour shows, in dp
     */
    public GalleryRecyclerView initPageParams(int pageMargin, int leftPageVisibleWidth) {
        this.pageMargin = pageMargin;
        this.leftPageVisibleWidth = leftPageVisibleWidth;
        invalidateItemDecorations();
        return this;
    }

    /**
     * How much smaller a card one page from the middle is drawn.
     */
    public GalleryRecyclerView setAnimFactor(float factor) {
        this.animFactor = factor;
        return this;
    }

    /**
     * 0 scales the cards beside the middle; other types leave them as they are.
     */
    public GalleryRecyclerView setAnimType(int type) {
        this.animType = type;
        return this;
    }

    public GalleryRecyclerView setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        return this;
    }

    /**
     * The adapter position of the card in the middle, or 0 when there is none.
     */
    public int getScrolledPosition() {
        View center = getLayoutManager() == null ? null : snapHelper.findSnapView(getLayoutManager());
        return center == null ? 0 : getChildAdapterPosition(center);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        velocityX = Math.max(-maxFlingSpeed, Math.min(maxFlingSpeed, velocityX));
        velocityY = Math.max(-maxFlingSpeed, Math.min(maxFlingSpeed, velocityY));
        return super.fling(velocityX, velocityY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        onScrolled(0, 0);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (animType != 0) {
            return;
        }
        float center = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float offset = Math.abs((child.getLeft() + child.getRight()) / 2f - center) / Math.max(1, child.getWidth());
            float scale = 1f - animFactor * Math.min(1f, offset);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
