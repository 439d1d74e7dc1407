/*
 * Shows a centred label that the pull-to-refresh frame updates through the PtrUIHandler callbacks.
 * Reset and prepare show the pull prompt, begin shows refreshing, and complete shows done. While a
 * finger holds the frame in the prepare state, the label switches between the pull and release
 * prompts. It shows the release prompt once the pulled distance reaches the frame's refresh
 * offset.
 */
package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh header that tells in words where the pull stands: pull, release, refreshing,
 * done.
 */
public class PtrRefreshHeader extends FrameLayout implements PtrUIHandler {

    protected final TextView stateView;

    public PtrRefreshHeader(Context context) {
        this(context, null);
    }

    public PtrRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        stateView = new TextView(context);
        stateView.setTextColor(0xff676767);
        // 16dp of top and bottom padding around the label sets the header's height.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        stateView.setPadding(0, padding, 0, padding);
        addView(stateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        stateView.setText("下拉刷新");
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        stateView.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        stateView.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        stateView.setText("正在刷新...");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        stateView.setText("刷新完成");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status,
                                   PtrIndicator indicator) {
        // Only while touched and before refresh starts; after release, the begin and complete
        // callbacks set the text.
        if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            boolean past = indicator.getCurrentPosY() >= indicator.getOffsetToRefresh();
            stateView.setText(past ? "释放刷新" : "下拉刷新");
        }
    }
}
