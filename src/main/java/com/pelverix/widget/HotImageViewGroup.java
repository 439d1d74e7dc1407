package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.core.sdk.core.Logger;

/**
 * Positions up to three children by index. The first is vertically centred at the left edge, the
 * second is vertically centred right after the first, and the third is horizontally centred at the
 * top. Any further child is placed at the top-left corner. Every layout pass logs the group and
 * child sizes at error level.
 */
public class HotImageViewGroup extends ViewGroup {

    private final String TAG = "HotImageViewGroup";

    public HotImageViewGroup(Context context) {
        super(context);
    }

    public HotImageViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HotImageViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each non-gone child is measured against the group's specs less padding; the group's own
        // size comes from View's default measuring and does not depend on the children.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        Logger.e(TAG, "group.width=" + getMeasuredWidth() + ",group.height="
                + getMeasuredHeight());
        int count = getChildCount();
        for (int k = 0; k < count; k++) {
            View child = getChildAt(k);
            // The start values reset for every child; child 1's left is taken from child 0's
            // width.
            int childLeft = 0;
            int childTop = 0;
            if (k == 0) {
                childTop = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
                childLeft = 0;
            } else if (k == 1) {
                childTop = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
                // The second child starts where the first ends, using the first child's measured
                // width with no gap.
                childLeft = getChildAt(0).getMeasuredWidth();
            } else if (k == 2) {
                childTop = 0;
                // The third child is pinned to the top and centred horizontally.
                childLeft = (getMeasuredWidth() - child.getMeasuredWidth()) / 2;
            }
            // Children after index 2 keep the reset values and are placed at (0, 0).
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            Logger.e(TAG, "left=" + childLeft + ",top=" + childTop + ",width=" + child.getMeasuredWidth() + ",height=" + child.getMeasuredHeight());
        }
    }
}
