/*
 * ScrollView that reports each scroll-position change, with the old and new offsets, to one
 * optional listener registered through setOnScrollChangeListener.
 */
package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class XScrollView extends ScrollView {
    private ScrollChangeListener mOnScrollChangeListener;

    public XScrollView(Context context) {
        super(context);
    }

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        this.mOnScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Forwarded after the superclass handles the change; with no listener set the callback is
        // skipped, and setting a new listener replaces the old one.
        if (this.mOnScrollChangeListener != null) {
            this.mOnScrollChangeListener.onScrolled(x, y, oldx, oldy);
        }
    }

    public interface ScrollChangeListener {
        void onScrolled(int x, int y, int oldx, int oldy);
    }
}
