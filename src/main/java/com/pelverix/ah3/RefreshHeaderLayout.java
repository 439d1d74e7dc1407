/*
 * A header for the pull-to-refresh frame that switches its text and spinner in response to the
 * frame's callbacks. Reset and prepare show the pull hint with no spinner. Refresh start shows the
 * spinner and "正在刷新...", and completion hides the spinner and shows "刷新完成". While the user drags,
 * the text switches between "下拉刷新" and "释放立即刷新" depending on whether the pull has passed the
 * refresh offset.
 */
package com.pelverix.ah3;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * 下拉刷新的头部:按下拉的位置和刷新状态显示提示文字,刷新时转圈
 */
public class RefreshHeaderLayout extends LinearLayout implements PtrUIHandler {

    private final ProgressBar progressBar;
    private final TextView textView;

    public RefreshHeaderLayout(Context context) {
        this(context, null);
    }

    public RefreshHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        setPadding(0, padding, 0, padding);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar);
        textView = new TextView(context);
        textView.setPadding(padding / 2, 0, 0, 0);
        addView(textView);
        // This sets the initial state before any frame exists; onUIReset does not use its
        // argument, so null is accepted.
        onUIReset(null);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        textView.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        textView.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressBar.setVisibility(VISIBLE);
        textView.setText("正在刷新...");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        textView.setText("刷新完成");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        // The hint only changes while a finger is down and the frame is in the prepare state;
        // during and after a refresh, the texts set by the other callbacks stay.
        if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            // For example, with an offset to refresh of 120 px, a pull at 119 px still shows the
            // pull hint and a pull at 120 px shows the release hint.
            boolean over = indicator.getCurrentPosY() >= indicator.getOffsetToRefresh();
            textView.setText(over ? "释放立即刷新" : "下拉刷新");
        }
    }
}
