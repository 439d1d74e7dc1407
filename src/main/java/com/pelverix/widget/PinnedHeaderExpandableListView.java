/*
 * Draws a copy of the top visible group's header over the list and pushes it up as the next
 * group's row arrives. Taps on that header either toggle its check box or expand and collapse the
 * group. onLayout and onScroll both call updateHeader, which sets headerGroup and headerOffset;
 * dispatchDraw and dispatchTouchEvent read those two fields. The same touch dispatch treats a
 * pull-down of more than 80dp at the top as a refresh, and onScroll asks for the next page at the
 * end. The topLoading and bottomLoading flags block repeat requests until the caller clears them
 * through the two complete methods.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the header of the top group pinned while its children
 * scroll, asks for the next page at the end of the list and for a refresh when pulled down at
 * the top.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * Makes and binds the pinned group header.
     */
    public interface GroupViewFactory {
        View createGroupView();

        void bindGroupView(View view, int groupPosition);
    }

    /**
     * Pull-down refresh and next page.
     */
    public interface PagingListener {
        void onRefresh();

        /**
         * @return false when there is nothing more to load
         */
        boolean onLoadMore();
    }

    /**
     * The check box of the pinned header was tapped.
     */
    public interface GroupCheckListener {
        void onGroupChecked(int groupPosition, boolean checked);
    }

    private GroupViewFactory groupViewFactory;
    private PagingListener pagingListener;
    private GroupCheckListener groupCheckListener;
    private View headerView;
    /**
     * -1 means no pinned header is shown; dispatchDraw and dispatchTouchEvent both test for it.
     */
    private int headerGroup = -1;
    private int headerOffset;
    private boolean topLoading;
    private boolean bottomLoading;
    /**
     * -1 means no ACTION_DOWN has been recorded since the last ACTION_UP, so a gesture whose down
     * went to the header can never trigger a refresh.
     */
    private float downY = -1;
    private final int refreshDistance;

    public PinnedHeaderExpandableListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 80dp in pixels; e.g. at density 2 a pull must travel more than 160 pixels.
        refreshDistance = (int) (80 * getResources().getDisplayMetrics().density);
        // The view is its own scroll listener, so another setOnScrollListener call would replace
        // it and stop header updates and paging.
        setOnScrollListener(this);
    }

    public void setOnHeaderUpdateListener(GroupViewFactory factory) {
        this.groupViewFactory = factory;
        // One header view is made per factory and reused for every group; only its binding
        // changes.
        headerView = factory == null ? null : factory.createGroupView();
        // measureChild in onMeasure reads the child's layout params, so the view needs some.
        if (headerView != null && headerView.getLayoutParams() == null) {
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Clearing the group, then requesting layout, makes onLayout run updateHeader and bind the
        // header again.
        headerGroup = -1;
        requestLayout();
    }

    public void setOnRefreshListener(PagingListener listener) {
        this.pagingListener = listener;
    }

    public void setCallBackListener(GroupCheckListener listener) {
        this.groupCheckListener = listener;
    }

    public void setTopRefreshComplete() {
        topLoading = false;
    }

    public void setBottomRefreshComplete() {
        bottomLoading = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // An unspecified height lets the header take its natural height, while its width
            // follows the list's own spec.
            measureChild(headerView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateHeader();
    }

    private void updateHeader() {
        if (headerView == null || getExpandableListAdapter() == null || getChildCount() == 0) {
            headerGroup = -1;
            return;
        }
        // Maps the first visible flat row to a packed position; a child row still yields its
        // group, so the header stays while that group's children scroll.
        long pos = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(pos);
        if (group < 0 || getPackedPositionType(pos) == PACKED_POSITION_TYPE_NULL) {
            headerGroup = -1;
            return;
        }
        // The header is not added to the view tree in this class, so it is laid out by hand before
        // drawChild can draw it.
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
        groupViewFactory.bindGroupView(headerView, group);
        headerGroup = group;
        // The next group's row pushes the header up.
        headerOffset = 0;
        // Row of the next group relative to the first visible row. E.g. if that row's top is 20
        // and the header is 50 tall, headerOffset becomes -30, so the header slides up and ends
        // where the row begins.
        int next = getFlatListPosition(getPackedPositionForGroup(group + 1)) - getFirstVisiblePosition();
        if (next > 0 && next < getChildCount()) {
            int top = getChildAt(next).getTop();
            if (top < headerView.getMeasuredHeight()) {
                headerOffset = top - headerView.getMeasuredHeight();
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so it covers the real group row beneath it.
        if (headerGroup >= 0 && headerView != null) {
            canvas.save();
            canvas.translate(0, headerOffset);
            drawChild(canvas, headerView, getDrawingTime());
            canvas.restore();
        }
    }

    private CompoundButton findCheckable(View v) {
        if (v instanceof CompoundButton) {
            return (CompoundButton) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                CompoundButton c = findCheckable(g.getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches inside the header's visible band are taken here and never reach the list; only
        // ACTION_UP acts, and returning true on ACTION_DOWN keeps the rest of the gesture coming
        // here.
        if (headerGroup >= 0 && headerView != null && ev.getY() < headerView.getMeasuredHeight() + headerOffset) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                CompoundButton check = findCheckable(headerView);
                // A tap counts as a check only when a listener is set and its x falls within the
                // first CompoundButton found in the header; any other tap expands or collapses the
                // group.
                if (check != null && ev.getX() >= check.getLeft() && ev.getX() <= check.getRight() && groupCheckListener != null) {
                    check.setChecked(!check.isChecked());
                    groupCheckListener.onGroupChecked(headerGroup, check.isChecked());
                } else if (isGroupExpanded(headerGroup)) {
                    collapseGroup(headerGroup);
                    // Collapsing shrinks the list under the header; setSelectedGroup brings that
                    // group's row back to the top.
                    setSelectedGroup(headerGroup);
                } else {
                    expandGroup(headerGroup);
                }
            }
            return true;
        }
        if (pagingListener != null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downY = ev.getY();
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // The list is at the top when it is empty, or when its first row is shown and not
                // scrolled off.
                boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
                // E.g. a down at y=100 and an up at y=300 give 200, which beats 160 at density 2.
                if (atTop && downY >= 0 && ev.getY() - downY > refreshDistance && !topLoading) {
                    topLoading = true;
                    pagingListener.onRefresh();
                }
                downY = -1;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateHeader();
        // getChildCount() < totalItemCount means not every row fits on screen, so a list short
        // enough to show whole never asks for more.
        if (pagingListener != null && !bottomLoading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount && getChildCount() < totalItemCount) {
            // onLoadMore's result becomes the busy flag: false leaves the next scroll free to ask
            // again, and true waits for setBottomRefreshComplete.
            bottomLoading = pagingListener.onLoadMore();
        }
    }
}
