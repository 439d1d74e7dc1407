/*
 * Draws a dashed line from the top-left corner over a white fill: down the left edge when
 * lineStyle is 0, the default, or along the top when it is 1. The colour comes from lineColor and
 * defaults to black. The dashes and the 1dp-range stroke are set once in init.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.pelverix.R;

public class DashLineView extends View {

	private Paint mPaint;
	private PathEffect pathEffect;
	private Path mPath;
	private int lineStyle=0;

	public DashLineView(Context context) {
		this(context, null);
	}

	public DashLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DashLineView);
		int color = a.getColor(R.styleable.DashLineView_lineColor,
				Color.BLACK);
		this.lineStyle=a.getInt(R.styleable.DashLineView_lineStyle,0);
		a.recycle();
		init(context, color);
	}

	void init(Context context, int color) {
		int dp=DensityUtil.dip2px(context,2);
		mPath = new Path();
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(color);
		mPaint.setAntiAlias(true);
		// Integer division, so dp 3 gives a stroke of 1 px.
		mPaint.setStrokeWidth(dp / 2);
		// Dashes and gaps are each 2dp, and the phase shifts the pattern's start by one dash
		// length.
		pathEffect = new DashPathEffect(new float[] { dp, dp, dp, dp }, dp);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        // Paints over any background set in the layout.
        canvas.drawColor(Color.WHITE);
		try{
			mPath.moveTo(0, 0);
			float endP = getHeight();

			// Any value other than 1 gives the vertical line.
			if(this.lineStyle==1){
				float mwidth= getWidth();
				mPath.lineTo(mwidth,0);
			}else{
				mPath.lineTo(0, endP);
			}

			mPaint.setPathEffect(pathEffect);

			canvas.drawPath(mPath, mPaint);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

}
