/*
 * ImageView that clips its image to the largest circle centred in the view. When the border width
 * is above zero it draws a stroked circle on top, white unless setBorderColor changes it.
 */
package com.core.sdk.ui.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像:图片裁成圆形,可带描边
 */
public class CircleImageView extends ImageView {

	private final Path clip = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 0 means no border is drawn.
	 */
	private int borderWidth = 0;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int width) {
		this.borderWidth = width;
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
		// Save and restore keep the clip to the image alone, so the border drawn afterwards is not
		// clipped.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			// The radius is inset by half the stroke so the whole stroke lies inside the circle.
			// For a 100px view with width 4 the radius is 48 and the stroke spans 46 to 50.
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - borderWidth / 2f, borderPaint);
		}
	}
}
