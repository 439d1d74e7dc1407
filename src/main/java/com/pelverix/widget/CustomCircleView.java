/*
 * Draws a stroked circle of currentRadius at the view's centre, then either a cross, when
 * isDrawDel is set, or a face made of two dots and a lower arc. Colour, mode and radius come from
 * XML attributes or from setters that each invalidate. onDraw caps the radius at half the width
 * minus the stroke and writes the capped value back, so getCurrentRadius returns it after a draw.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.pelverix.R;

public class CustomCircleView extends android.view.View {

	private static final String TAG = CustomCircleView.class.getSimpleName();

	private Paint circlePaint;
	/**
	 * The cross lines stop this far inside the circle at each end.
	 */
	float delPadding=0;//删除图标的padding
	float strokeWidth=0;

	private RectF oval =null;


	/**
	 * 绘制删除书籍del
	 */
	private boolean isDrawDel = true;

	private int paintColor=Color.WHITE;
	private float currentRadius=0;

	public CustomCircleView(Context context) {
		this(context, null);
	}

    public CustomCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public CustomCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        if(attrs!=null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomCircleView, 0, 0);
            paintColor = typedArray.getColor(R.styleable.CustomCircleView_customcircle_paint_color, Color.WHITE);
            // Attribute value 1, the default, draws the cross; any other value draws the face.
            int dB = typedArray.getInt(R.styleable.CustomCircleView_customcircle_paint_cancel, 1);
            isDrawDel = dB == 1;
            currentRadius = typedArray.getDimensionPixelSize(R.styleable.CustomCircleView_customcircle_paint_radius, 0);
            typedArray.recycle();
        }


        // These are set after the attributes are read and are not configurable.
        delPadding= DensityUtil.dip2px(context,20);
		strokeWidth= DensityUtil.dip2px(context,2);
		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(paintColor);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Moves the origin to the centre, so every coordinate below is relative to it.
		canvas.translate(this.getWidth() / 2, this.getHeight() / 2);

		float r2=this.getWidth()/2-strokeWidth;

		// Example: width 100 and stroke 4 give r2 = 46, so a radius of 60 becomes 46 and stays at
		// that value.
		if(currentRadius>r2){
			currentRadius=r2;
		}

		circlePaint.setColor(paintColor);
		circlePaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(0, 0, currentRadius, this.circlePaint);
		// FILL makes the eye dots solid; drawLine still uses the stroke width.
		circlePaint.setStyle(Paint.Style.FILL);
		if (this.isDrawDel) {
			// Rotating by 45° turns the vertical and horizontal lines below into a cross.
			canvas.rotate(45);

			canvas.drawLine(0, -currentRadius+ delPadding, 0, currentRadius- delPadding, this.circlePaint);

			canvas.drawLine(-currentRadius+ delPadding, 0, currentRadius- delPadding, 0, this.circlePaint);

		} else {

			// The eyes sit a third of the radius up and to each side, each with the stroke width
			// as its radius.
			canvas.drawCircle(-currentRadius/3, -currentRadius/3, strokeWidth, this.circlePaint);
			canvas.drawCircle(currentRadius/3, -currentRadius/3, strokeWidth, this.circlePaint);

			circlePaint.setStyle(Paint.Style.STROKE);

			// Canvas y points down and the sweep runs clockwise, so 0 to 180 degrees passes
			// through the bottom and gives a mouth of half the radius below the centre.
			oval = new RectF(-currentRadius/2, -currentRadius/2, currentRadius/2, currentRadius/2);

			canvas.drawArc(oval, 0, 180, false, this.circlePaint);

		}
	}

	public void setDrawDel(boolean isDrawDel){
		this.isDrawDel=isDrawDel;
		invalidate();
	}

	public void setPaintColor(int paintColor) {
		this.paintColor = paintColor;
		invalidate();
	}

	public void setRadius(float r){
	    this.currentRadius=r;
	    invalidate();
    }

    public float getCurrentRadius() {
        return currentRadius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

}
