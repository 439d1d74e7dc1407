/*
 * A footer row of a spinner and a loading text that WrapRecyclerView shows as its load-more row.
 * WrapRecyclerView sets the loading flag and reads it back to decide whether the row is part of
 * the list.
 */
package com.pelverix.ah3;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * WrapRecyclerView加载更多时显示在列表底部的一行
 */
public class RefreshFooterLayout extends LinearLayout implements WrapRecyclerView.LoadMoreView {

    /**
     * Only stored here; while it is true, WrapRecyclerView includes this view as the load-more
     * row.
     */
    private boolean loading;

    public RefreshFooterLayout(Context context) {
        this(context, null);
    }

    public RefreshFooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // 12dp is converted to pixels and truncated. For example, at a density of 2.0 it gives 24
        // px top and bottom, and the text gets half of that, 12 px, on its left.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(0, padding, 0, padding);
        addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        TextView textView = new TextView(context);
        textView.setPadding(padding / 2, 0, 0, 0);
        textView.setText("正在加载...");
        addView(textView);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public View getView() {
        return this;
    }
}
