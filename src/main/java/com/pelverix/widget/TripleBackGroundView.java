/*
 * Draws a round badge: an outer filled circle, a middle filled circle over it, and an optional
 * drawable centred in a square of side twice the inner radius. The radii, colours and drawable
 * come from XML attributes at construction, and the view always measures as a square twice the
 * outer radius.
 */
package com.pelverix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelverix.R;

public class TripleBackGroundView extends View
{
    private Paint mPaint;

    private float innerRadius;
    private float outRadius;
    private float middleRadius;

    private int middleColor;
    private int outerColor;

    private Drawable mDrawable;

    public float getOutRadius()
    {
        return outRadius;
    }

    public void setOutRadius(float outRadius)
    {
        // The measured size depends on outRadius, so this requests a layout pass as well as a
        // redraw.
        this.outRadius = outRadius;
        invalidate();
        requestLayout();
    }

    public float getMiddleRadius()
    {
        return middleRadius;
    }

    public void setMiddleRadius(float middleRadius)
    {
        // The size does not depend on the middle radius, so only a redraw is needed.
        this.middleRadius = middleRadius;
        invalidate();
    }

    Rect drawableBounds;

    public TripleBackGroundView(Context context)
    {
        this(context, null);
    }

    public TripleBackGroundView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TripleBackGroundView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.TripleBackGroundView);
        // Attributes are read by index; missing radii default to 0 px and missing colours to blue.
        innerRadius = typedArray.getDimensionPixelSize(1,
                0);
        outRadius = typedArray.getDimensionPixelSize(6,
                0);
        middleRadius = typedArray.getDimensionPixelSize(4,
                0);

        middleColor = typedArray.getColor(3,
                Color.BLUE);
        outerColor = typedArray.getColor(5,
                Color.BLUE);
        mDrawable = typedArray.getDrawable(2);
        typedArray.recycle();

    }

    private void init()
    {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        drawableBounds = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent's measure specs are ignored; for example, outRadius 40.5 gives 81 by 81 px,
        // because the cast truncates.
        int outSize = (int) (outRadius * 2);
        setMeasuredDimension(outSize, outSize);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Shifting right by one halves the size, so an 81 px width puts the centre at 40.
        int centerX = getMeasuredWidth() >> 1;
        int centerY = getMeasuredHeight() >> 1;
        mPaint.setColor(outerColor);
        canvas.drawCircle(centerX, centerY, outRadius, mPaint);
        // The middle circle is drawn after the outer one so it covers it, leaving only a ring of
        // the outer colour.
        mPaint.setColor(middleColor);
        canvas.drawCircle(centerX, centerY, middleRadius, mPaint);
        int innerSize = (int) innerRadius;
        // With innerRadius 12 and the centre at 40, the drawable bounds run from 28 to 52 on each
        // axis.
        drawableBounds.set(centerX - innerSize, centerY - innerSize, centerX + innerSize, centerY + innerSize);
        if (mDrawable != null)
        {
            mDrawable.setBounds(drawableBounds);
            mDrawable.draw(canvas);
        }
    }
}
