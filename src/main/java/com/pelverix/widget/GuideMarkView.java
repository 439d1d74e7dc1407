/*
 * Dims the whole view except a circular hole, then draws a 65 dp white line straight down from the
 * hole's bottom. setView takes the target's window position plus caller offsets, and half the
 * target's larger side as the radius. The circle is centred one radius to the right of that
 * position, at the same height. onDraw draws nothing while the radius is 0.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * 新手引导中圈出来个view，其他都黑掉
 *
 */
public class GuideMarkView extends View {
    private Paint linePaint;
    private Paint mPaint;
    private PorterDuffXfermode porterDuffXfermode;
    private int radius;
    /**
     * Filled by setView with the target's window x and y, with the offsets added.
     */
    public int[] location = new int[2];
    private int dp_65;

    public GuideMarkView(Context context) {
        this(context, null);
    }

    public GuideMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        radius = 0;
        dp_65 = DensityUtil.dip2px(getContext(), 65);
        // Kept local because only linePaint's stroke width uses it.
        int dp_1 = DensityUtil.dip2px(getContext(), 1);
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
        setWillNotDraw(false);
        setClickable(true);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(dp_1);
    }

    /**
     * 这里要注意 里面的圆一定要是完全透明的，否则无法挖空
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius == 0)
            return;
        //离屏缓存
        int layerId = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        //先画整个区域
        mPaint.setColor(Color.parseColor("#80000000"));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        //再画镂空区域
        mPaint.setColor(Color.WHITE);
        mPaint.setXfermode(porterDuffXfermode);
        // The centre x is the adjusted left plus the radius, and the centre y is the adjusted top
        // itself.
        canvas.drawCircle(location[0] + radius, location[1], radius, mPaint);
        //清除Xfermode
        mPaint.setXfermode(null);
        canvas.restoreToCount(layerId);
        // Starts at the circle's lowest point and runs 65 dp down.
        canvas.drawLine(location[0] + radius, location[1] + radius, location[0] + radius, location[1] + radius + dp_65, linePaint);
    }


    public void setView(View targetView, int offsetX, int offsetY) {
        // Window coordinates are drawn directly, so the offsets must cover any gap between the
        // window origin and this view.
        targetView.getLocationInWindow(location);
        location[0] += offsetX;
        location[1] += offsetY;

        radius = (Math.max(targetView.getWidth(), targetView.getHeight())) / 2;
        postInvalidate();
    }


    public int getRadius(){
        return radius;
    }
}
