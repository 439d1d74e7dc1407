/*
 * Watches a RecyclerView's scrolling and calls onReachTop or onReachBottom when the first or the
 * last item is completely visible. The constructor fixes the layout type once, and isAtTop and
 * isAtBottom cast the view's current manager to that type, so the listener must be built with the
 * same manager the view uses. onScrollStateChanged sets isDragging, and onScrolled checks edges
 * only while it is set. onScrolled records the edge in scrollEdge, and reaching idle reports that
 * edge again. When isLoading is overridden to return true, it suppresses every report.
 */
package com.pelverix.ah3;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public abstract class EndScrollListener extends RecyclerView.OnScrollListener {
    public static final int LAYOUT_MANAGER_TYPE_LINEAR = 1;
    public static final int LAYOUT_MANAGER_TYPE_GRID = 2;
    public static final int LAYOUT_MANAGER_TYPE_STAGGERED_GRID = 3;
    /**
     * 布局管理器类型
     */
    private int layoutType = LAYOUT_MANAGER_TYPE_LINEAR;

    /**
     * 是否正在手指拖动
     */
    private boolean isDragging = false;
    /**
     * 是否拖拽到某个边界值(0:无,1:上,2:下)
     */
    private int scrollEdge = 0;

    /**
     * Buffers that the staggered manager fills with one position per span; they are allocated only
     * for the staggered type and are null otherwise, where no branch reads them.
     */
    private int[] lastVisibleItems;
    private int[] firstVisibleItems;

    public EndScrollListener(RecyclerView.LayoutManager layoutManager) {
        // The first two checks match the exact class or a superclass of the listed one. A
        // GridLayoutManager is therefore not caught here although it extends LinearLayoutManager,
        // and an unmatched manager keeps the linear type.
        if (layoutManager.getClass().isAssignableFrom(LinearLayoutManager.class)) {
            layoutType = LAYOUT_MANAGER_TYPE_LINEAR;
        } else if (layoutManager.getClass().isAssignableFrom(GridLayoutManager.class)) {
            layoutType = LAYOUT_MANAGER_TYPE_GRID;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            layoutType = LAYOUT_MANAGER_TYPE_STAGGERED_GRID;
            final StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            lastVisibleItems = new int[staggeredGridLayoutManager.getSpanCount()];
            firstVisibleItems = new int[staggeredGridLayoutManager.getSpanCount()];
        }
    }

    //监听滚动，当到顶或到底时
    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Only SCROLL_STATE_IDLE clears isDragging, so the fling that follows a drag (SETTLING)
        // still reaches the edge checks, while a scroll started in code from idle never does.
        if (!isDragging) return;//通过手指触碰拖动才响应

        // Top is tested first: when every item fits on screen both tests hold, and only onReachTop
        // fires.
        if (isAtTop(recyclerView)) {
            scrollEdge = 1;
            // Runs on every scroll callback while the edge holds, so one drag can report the same
            // edge many times.
            if (!isLoading()) {
                onReachTop();
            }
        } else if (isAtBottom(recyclerView)) {
            scrollEdge = 2;
            if (!isLoading()) {
                onReachBottom();
            }
        }else{
            scrollEdge = 0;
        }
    }

    //监听手指触碰拖动
    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE: {
                //停止滚动或滑动
                isDragging = false;
                // Reports the last recorded edge once more after motion stops; scrollEdge is not
                // cleared here and changes only in onScrolled during a later drag.
                if (!isLoading()) {
                    if(scrollEdge==1){
                        onReachTop();
                    }else if(scrollEdge==2){
                        onReachBottom();
                    }
                }
            }
            break;
            case RecyclerView.SCROLL_STATE_DRAGGING: {
                //滚动或手指正在拖动
                isDragging = true;
            }
            break;
            // Settling leaves isDragging as it was: true after a drag and false otherwise.
            case RecyclerView.SCROLL_STATE_SETTLING: {
                //自然滚动
            }
        }
    }

    /**
     * With the default false, the idle re-report above always happens at an edge.
     */
    protected boolean isLoading(){
        return false;
    }

    public abstract void onReachTop() ;
    public abstract void onReachBottom() ;

    /**
     * 判断是否在顶部
     *
     * @param recyclerView recyclerView
     * @return boolean
     */
    private boolean isAtTop(RecyclerView recyclerView) {

        boolean atTop = false;
        switch (layoutType) {
            case LAYOUT_MANAGER_TYPE_GRID: {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // When no item is completely visible the result is RecyclerView.NO_POSITION (-1),
                // which counts as not at top.
                atTop = gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
            }
            break;
            case LAYOUT_MANAGER_TYPE_LINEAR: {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                atTop = linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
            }
            break;
            case LAYOUT_MANAGER_TYPE_STAGGERED_GRID: {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                staggeredGridLayoutManager.findFirstCompletelyVisibleItemPositions(firstVisibleItems);
                // Only the first span's position is compared, so top means span 0 shows item 0
                // completely.
                atTop = firstVisibleItems[0] == 0;
            }
            break;
        }
        return atTop;
    }

    /**
     * 判断是否在底部
     *
     * @param recyclerView recyclerView
     * @return boolean
     */
    private boolean isAtBottom(RecyclerView recyclerView) {

        boolean atEnd = false;
        switch (layoutType) {
            case LAYOUT_MANAGER_TYPE_GRID: {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // With 20 items the last index is 19, so a fully visible item 19 means bottom;
                // with an empty adapter both sides are -1 and the list counts as at bottom.
                atEnd = gridLayoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1;
            }
            break;
            case LAYOUT_MANAGER_TYPE_LINEAR: {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                atEnd = linearLayoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1;
            }
            break;
            case LAYOUT_MANAGER_TYPE_STAGGERED_GRID: {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                staggeredGridLayoutManager.findLastCompletelyVisibleItemPositions(lastVisibleItems);
                if (lastVisibleItems.length > 0) {
                    int endValue = recyclerView.getAdapter().getItemCount() - 1;
                    // Bottom holds when any span's last completely visible position is the
                    // adapter's last index.
                    for (int index : lastVisibleItems) {
                        if (index == endValue) {
                            atEnd = true;
                            break;
                        }
                    }
                }
            }
            break;
        }
        return atEnd;
    }
}
