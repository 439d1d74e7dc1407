/*
 * Draws a reward progress track above the items of a RecyclerView. getItemOffsets reserves a left
 * margin and a top band for each item, plus a right margin on the last item, and onDraw draws in
 * that band. For each laid-out position it draws a circle above the item's center, a money label
 * above the circle, and line segments that join neighbouring circles. Segments and labels up to
 * lastFinishedIndex use activeColor and the rest use inactiveColor. setRewardItems must be called
 * before the first draw, because onDraw reads rewardItems by adapter position.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;

import recharge.RewardConfig;

import com.pelverix.util.ValueUtil;

import java.util.List;

public class RewardItemDecoration extends RecyclerView.ItemDecoration{

    /**
     * Gap before each item. The incoming track segment also reaches back across this gap, so
     * consecutive segments meet.
     */
    private int leftMargin;
    private int topOffset;

    private Paint linePaint;
    private Paint textPaint;

    /**
     * Distance from an item's top edge up to the track's center line. It lies inside the topOffset
     * band reserved in getItemOffsets.
     */
    private int lineOffsetY;
    private int textGap;
    private int circleRadius;

    private List<RewardConfig> rewardItems;

    private int activeColor = Color.parseColor("#FF9901");
    private int inactiveColor = Color.parseColor("#EDEDED");

    /**
     * Highest index whose reward is finished. Items at or before it are drawn active. It starts at
     * 0, so the first item is active even when nothing is finished.
     */
    private int lastFinishedIndex = 0;

    public RewardItemDecoration(Context context){
        leftMargin = DensityUtil.dip2px(context, 30f);
        lineOffsetY = DensityUtil.dip2px(context, 10f);
        topOffset = DensityUtil.dip2px(context, 31f);
        textGap = DensityUtil.dip2px(context, 4f);
        circleRadius = DensityUtil.dip2px(context, 5f);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(DensityUtil.dip2px(context, 3f));

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(DensityUtil.sp2px(context, 13f));
        textPaint.setColor(Color.parseColor("#FF9901"));
    }

    /**
     * Keeps the largest finished index. The field is never lowered, so later calls can only raise
     * it. Example: finished flags [true, true, false, true] give 3. The list must be non-null
     * because size() is called on it.
     */
    public void setRewardItems(List<RewardConfig> rewardItems){
        this.rewardItems = rewardItems;
        int size = rewardItems.size();
        for(int i = 0; i < size; i++){
            if(rewardItems.get(i).isFinished()){
                if(i > lastFinishedIndex){
                    lastFinishedIndex = i;
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        outRect.left = leftMargin;
        outRect.top = topOffset;

        // Only the last item gets a trailing margin, which gives the row the same gap at both
        // ends.
        if (position == parent.getAdapter().getItemCount() - 1) {
            outRect.right = leftMargin;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        // Walks every adapter position, not just the attached children. findViewByPosition returns
        // null for positions with no laid-out view, and those are skipped.
        int childCount = parent.getLayoutManager().getItemCount();

        for(int i = 0; i < childCount; i++){

            View child  = parent.getLayoutManager().findViewByPosition(i);
            if(child == null){
                continue;
            }

            // rewardItems is indexed by adapter position, so it needs at least as many entries as
            // the adapter has items.
            String moneyText = String.valueOf(rewardItems.get(i).getMoney()) + "元";
            if(!ValueUtil.isStringNotEmpty(moneyText)){
                return;
            }


            // Horizontal center of the item. Example: left 100 and right 300 give 200.
            int childMidX = (child.getLeft() + child.getRight()) >> 1;
            int midY = child.getTop() - lineOffsetY;


            if(lastFinishedIndex >= i){
                textPaint.setColor(activeColor);
            }else {
                textPaint.setColor(inactiveColor);
            }
            if(lastFinishedIndex >= i){
                linePaint.setColor(activeColor);
            }else {
                linePaint.setColor(inactiveColor);
            }

            // The first item gets no label and no incoming segment, only its circle and its
            // outgoing segment.
            if(i > 0){
                float textWidth = textPaint.measureText(moneyText);
                float x = childMidX - textWidth / 2;
                // The label's baseline sits textGap above the top of the circle.
                float y = midY - textGap - circleRadius;
                canvas.drawText(moneyText, x, y, textPaint);

                // Starts at the left edge of this item's margin gap, where the previous item's
                // outgoing segment ends at its right edge.
                float startX = child.getLeft() - leftMargin;
                canvas.drawLine(startX, midY, childMidX - circleRadius, midY, linePaint);
            }

            canvas.drawCircle(childMidX, midY, circleRadius, linePaint);

            // The outgoing segment takes the next item's status. Example: with lastFinishedIndex
            // 2, the segment from item 2 to item 3 is inactive.
            if(i < childCount - 1){
                if(lastFinishedIndex >= i + 1){
                    linePaint.setColor(activeColor);
                }else {
                    linePaint.setColor(inactiveColor);
                }
                canvas.drawLine(childMidX + circleRadius, midY, child.getRight(), midY, linePaint);
            }
        }
    }
}
