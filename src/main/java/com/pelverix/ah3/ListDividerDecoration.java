/*
 * Draws a solid bar under each row of a vertical RecyclerView. getItemOffsets reserves the bar's
 * height under each child, and onDraw paints into that same gap, inset by the list's padding and
 * the given side padding.
 */
package com.pelverix.ah3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 纵向列表各项之间的分隔线:颜色、高度和左右留白;最后一项下面是否画由setDrawLastDivider决定
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;
    private final int paddingLeft;
    private final int paddingRight;
    private boolean drawLastDivider = true;

    public ListDividerDecoration(int color, int height, int paddingLeft, int paddingRight) {
        paint.setColor(color);
        this.height = height;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
    }

    public void setDrawLastDivider(boolean drawLastDivider) {
        this.drawLastDivider = drawLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 5 items and height 2, positions 0–3 get 2 px below them. Position 4 gets 2 px only
        // when drawLastDivider is true, and 0 otherwise.
        outRect.set(0, 0, 0, drawLastDivider || position < state.getItemCount() - 1 ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + paddingLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - paddingRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // This uses the same test as getItemOffsets, so no bar is painted where no space was
            // reserved.
            if (!drawLastDivider && parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) {
                continue;
            }
            // The bar starts below the child's bottom margin, so it fills the reserved gap instead
            // of covering the margin.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
