package com.pelverix.widget.stickyVerticalViewPager;

import android.content.Context;
import android.util.AttributeSet;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

/**
 * A list page of a StickyVerticalViewPager, with header and footer views.
 */
public class StickyRecyclerView extends FamiliarRecyclerView implements StickyChildViewBase {

    private Adapter reqAdapter;

    public StickyRecyclerView(Context context) {
        super(context);
    }

    public StickyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        reqAdapter = adapter;
        super.setAdapter(adapter);
    }

    /**
     * The adapter that was set, without the header and footer rows.
     */
    public Adapter getReqAdapter() {
        return reqAdapter;
    }

    @Override
    public boolean isReadyForPullUp() {
        return !canScrollVertically(1);
    }

    @Override
    public boolean isReadyForPullDown() {
        return !canScrollVertically(-1);
    }

    @Override
    public void scrollToHead() {
        scrollToPosition(0);
    }
}
