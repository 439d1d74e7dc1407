/*
 * Dims the whole view except a circular hole over a target view. It rings the hole with a dashed
 * white circle, draws an arrow bitmap below the hole's left side, and spreads a star bitmap across
 * and above it. setView sets the circle's centre and radius from the target, and onDraw draws
 * nothing while the radius is 0. The centre and radius are kept across recreation in a Bundle.
 * Both bitmaps are decoded at construction and recycled when the view leaves its window.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.pelverix.R;

/**
 * 新手引导中圈出来个view，其他都黑掉
 *
 */
public class GuideArrowsMarkView extends View {
    private Paint mPaint;
    private PorterDuffXfermode porterDuffXfermode;
    private int radius;
    private int centerX,centerY;
    /**
     * Pixel sizes of 1, 8 and 23 dp, used for the ring gap, the star offset and the arrow box.
     */
    private int dp_1,dp_8;

    private int dp_23;

    private PathEffect pathEffect;

    public GuideArrowsMarkView(Context context) {
        this(context, null);
    }

    public GuideArrowsMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideArrowsMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Bitmap arrowsImg,starImg;

    private Rect tmpRect;

    private void init() {
        radius = 0;
        dp_1 = DensityUtil.dip2px(getContext(), 1);
        dp_8 = DensityUtil.dip2px(getContext(), 8);
        dp_23 = DensityUtil.dip2px(getContext(), 23);
        // XOR clears pixels where the opaque circle meets the opaque dim fill, which is what cuts
        // the hole.
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
        setClickable(true);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Dashes of 10 px with 5 px gaps, starting 10 px into the pattern.
        pathEffect=new DashPathEffect(new float[]{10,5}, 10);
        arrowsImg=BitmapFactory.decodeResource(getResources(), R.drawable.ic_shelf_guide_record_arrows);
        starImg=BitmapFactory.decodeResource(getResources(), R.drawable.ic_shelf_feature_guide_stars);
        tmpRect=new Rect();
    }


    private static final String STATE_PARENT = "superState";
    private static final String STATE_CENTERX = "centerX";
    private static final String STATE_CENTERY = "centerY";
    private static final String STATE_RADIUS = "radius";
    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent state is nested under its own key so it can be handed back on restore.
        Bundle state = new Bundle();
        state.putParcelable(STATE_PARENT, super.onSaveInstanceState());
        state.putInt(STATE_RADIUS, radius);
        state.putInt(STATE_CENTERX, centerX);
        state.putInt(STATE_CENTERY, centerY);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            radius = bundle.getInt(STATE_RADIUS);
            centerX = bundle.getInt(STATE_CENTERX);
            centerY = bundle.getInt(STATE_CENTERY);
            // The parent's state is unwrapped before calling super, which expects the state it
            // saved rather than this Bundle.
            state = bundle.getParcelable(STATE_PARENT);
        }
        super.onRestoreInstanceState(state);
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
        mPaint.setStyle(Paint.Style.FILL);
        // The dash effect left on the shared paint by the previous draw's ring is cleared so the
        // dim fill is solid.
        mPaint.setPathEffect(null);
        mPaint.setColor(Color.parseColor("#80000000"));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        //再画镂空区域
        mPaint.setColor(Color.WHITE);
        mPaint.setXfermode(porterDuffXfermode);
        canvas.drawCircle(centerX, centerY, radius, mPaint);
        //清除Xfermode
        mPaint.setXfermode(null);
        // Restoring composites the layer, hole included, onto the canvas; the ring and bitmaps are
        // drawn after this so the XOR does not touch them.
        canvas.restoreToCount(layerId);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(pathEffect);
        mPaint.setStrokeWidth(dp_1);
        mPaint.setColor(Color.WHITE);
        // The ring sits 2 dp outside the hole, because shifting dp_1 left once doubles it.
        canvas.drawCircle(centerX, centerY, radius+(dp_1<<1), mPaint);

        int x0=centerX-radius;

        int y0=centerY+radius+(dp_1<<1);

        // The arrow box is 22 dp wide and 23 dp tall, with its right edge at the hole's left edge
        // and its top level with the ring's bottom.
        tmpRect.set(x0-dp_23+dp_1,y0,x0,y0+dp_23);
        canvas.drawBitmap(arrowsImg, null, tmpRect,mPaint);


        // Scale that makes the star 4.5 radii wide: a radius of 40 and a 360 px wide bitmap give
        // 0.5.
        float ratio= (radius*4.5f)/starImg.getWidth();

        // The bottom keeps the bitmap's aspect ratio: a 200 px tall bitmap at 0.5 gives a box 100
        // px tall, starting 8 dp above the hole's top.
        int t=(int)(centerY-radius-dp_8+(ratio*starImg.getHeight()));

        // The box runs from 2.5 radii left of centre to 2 radii right, 4.5 radii in all, so it
        // leans to the left.
        tmpRect.set((int)(centerX-radius*2.5f),centerY-radius-dp_8,centerX+radius*2,t);

        canvas.drawBitmap(starImg, null, tmpRect,mPaint);


    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each bitmap is set to null after recycling, and the check stops it from being recycled
        // twice.
        if(arrowsImg!=null&&!arrowsImg.isRecycled()){
            arrowsImg.recycle();
            arrowsImg=null;
        }

        if(starImg!=null&&!starImg.isRecycled()){
            starImg.recycle();
            starImg=null;
        }
    }

    public void setView(View targetView) {
        // Half of the target's larger side plus a 6 dp margin, so the hole covers the target with
        // room to spare.
        radius = Math.max(targetView.getWidth(), targetView.getHeight()) / 2+DensityUtil.dip2px(getContext(),6);
        Rect globalRect = new Rect();
        // The centre comes from the target's visible area in global coordinates and is drawn as-is
        // in this view, so the two line up only if this view's origin matches.
        targetView.getGlobalVisibleRect(globalRect);
        centerX = globalRect.centerX();
        centerY = globalRect.centerY();
        postInvalidate();
    }

    public int getRadius(){
        return radius;
    }

    /**
     * Lies 3 dp below the arrow's bottom, which is 25 dp past the hole's edge, giving radius + 28
     * dp below the centre.
     */
    public int getBottomLine(){
        return (centerY+radius+dp_23+(dp_1*5));
    }
}
