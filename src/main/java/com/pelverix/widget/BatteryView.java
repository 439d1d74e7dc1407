/*
 * Draws a battery icon: an outlined body, a filled level bar whose width follows mPower, and a
 * small terminal on the right edge. On every draw the colour is chosen from the day or night
 * colour by ReaderStyle.isNightMode, so after a mode switch the view must be redrawn. setPower
 * stores the level and invalidates.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelverix.R;
import com.pelverix.core.ReaderStyle;

public class BatteryView extends View {

    /**
     * Level as a percentage. setPower clamps it below at 0 only.
     */
    private int mPower=100;

    /**
     * One dp in pixels, set in init. The terminal's size is derived from it.
     */
    private int dp1=0;

    private int drawColorNew=Color.WHITE;

    private int color_day=Color.parseColor("#a4a39f");
    private int color_night=Color.parseColor("#2b2b2b");

    /**
     * The Rects are reused by every onDraw, so no new ones are made while drawing.
     */
    Rect rect=new Rect(0,0,0,0);
    Rect terminalRect=new Rect(0,0,0,0);
    Rect levelRect=new Rect(0,0,0,0);
    Paint paint =null;
    Paint fillPaint=null;

    public BatteryView(Context context) {
        super(context);
        init(context,null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs){
        dp1= DensityUtil.dip2px(context,1);
        try{
            // If reading the attributes fails, the field initialisers' colours remain.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BatteryView, 0, 0);
            color_day = a.getColor(R.styleable.BatteryView_battery_day_color, Color.parseColor("#a4a39f"));
            color_night = a.getColor(R.styleable.BatteryView_battery_night_color, Color.parseColor("#2b2b2b"));
            a.recycle();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width=canvas.getWidth();
        int height=canvas.getHeight();
        // The terminal is 2dp wide and 4dp tall. With dp1 = 3 it is 6 px by 12 px and centred
        // vertically on the right edge.
        int rightWidth=dp1*2;
        int rightWidthTop=rightWidth*2;
        int borderSize=3;

        if(paint ==null){
            paint =new Paint();
        }
        drawColorNew=ReaderStyle.isNightMode()?color_night:color_day;
        paint.setColor(drawColorNew);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        rect.left=0;
        rect.top=0;
        // The outline covers the full height and the width less the terminal.
        rect.right=0+(width-rightWidth);
        rect.bottom=0+height;

        canvas.drawRect(rect,paint);

        float percent = mPower/100f;
        if(fillPaint==null){
            fillPaint=new Paint(paint);
        }
        fillPaint.setStyle(Paint.Style.FILL);
        // fillPaint is a copy of paint, so its color is synced again after the day or night choice.
        fillPaint.setColor(paint.getColor());
        if(percent>=0.0f){

            // Example: width 100, dp1 3, power 50 gives 0.5 * 97 = 48. The cap is 100 - 6 - 3 =
            // 91, so the bar spans 3..48. At power 100 the value 97 is capped to 91, which keeps
            // the bar inside the outline.
            int rightPointX = 0+(int) (percent * (width-borderSize));

            int drawRight=rightPointX>0+(width-rightWidth-borderSize)?0+(width-rightWidth-borderSize):rightPointX;

            levelRect.left=borderSize;
            levelRect.top=borderSize;
            levelRect.right=drawRight;
            // Gives bottom = height - borderSize, the same inset as the top.
            levelRect.bottom=borderSize+height-borderSize*2;

            canvas.drawRect(levelRect, fillPaint);
        }

        terminalRect.left=0+width-rightWidth;
        terminalRect.top=0+height/2-rightWidthTop/2;
        terminalRect.right=terminalRect.left+rightWidth;
        terminalRect.bottom=terminalRect.top+rightWidthTop;
        if(fillPaint!=null)canvas.drawRect(terminalRect,fillPaint);

    }


    /**
     * 设置进度0-100
     * @param power 0-100
     */
    public void setPower(int power){
        // Values above 100 are kept; onDraw caps the bar width instead.
        this.mPower=power;
        if(mPower<0){
            mPower=0;
        }
        invalidate();
    }

}
