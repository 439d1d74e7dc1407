/*
 * A RecyclerView subclass with only the two-argument constructor used when inflating from layout
 * XML, plus the RefreshListener callback type.
 */
package com.pelverix.refresh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 可下拉刷新的RecyclerView;下拉刷新时调用RefreshListener
 */
public class PullToRefreshRecyclerView extends RecyclerView {

    public interface RefreshListener {
        void onRefresh();
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
