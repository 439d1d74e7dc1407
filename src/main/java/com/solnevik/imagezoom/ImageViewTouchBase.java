/*
 * Shows a bitmap through an image matrix built from two parts. mBaseMatrix fits the rotated bitmap
 * to the view and is rebuilt for each new bitmap; mSuppMatrix gathers the user's zooms and pans.
 * Every change goes through getImageViewMatrix and setImageMatrix, and center then pulls the image
 * back over the view. A bitmap set before layout is parked in mOnLayoutRunnable and applied on the
 * next onLayout. Timed zooms and scrolls re-post themselves on mHandler until their duration has
 * passed.
 */
package com.solnevik.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片控件基类：位图先按控件大小适配（基础矩阵），
 * 手势的缩放与平移记在附加矩阵里，两者相乘后显示。
 */
public class ImageViewTouchBase extends ImageView {

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	/**
	 * Reused buffer for base times supplementary, so getImageViewMatrix returns the same object
	 * each time and the next call overwrites it.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	protected RotateBitmap mBitmapDisplayed;
	/**
	 * Upper bound for zoomTo, recomputed each time a bitmap is set.
	 */
	protected float mMaxZoom = 1f;
	protected Handler mHandler = new Handler();
	/** Set when a bitmap arrives before the view has a size; onLayout fits it then. */
	private Runnable mOnLayoutRunnable;

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		// The MATRIX scale type makes the view draw with the matrix given to setImageMatrix
		// instead of fitting the image itself.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			mOnLayoutRunnable = null;
			r.run();
		}
	}

	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		setImageRotateBitmapReset(new RotateBitmap(bitmap, rotation), reset);
	}

	public void setImageRotateBitmapReset(final RotateBitmap bitmap, final boolean reset) {
		// A width of 0 means the view has no layout yet, so the fitted scale would come out 0. The
		// call is replayed from onLayout instead, and a later call replaces a pending one.
		if (getWidth() <= 0) {
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageRotateBitmapReset(bitmap, reset);
				}
			};
			return;
		}
		// Goes through setImageDrawable, which a subclass may override.
		setImageBitmap(bitmap.getBitmap());
		mBitmapDisplayed = bitmap;
		getProperBaseMatrix(bitmap, mBaseMatrix);
		// Without reset, the user's zoom and pan carry over onto the new base fit.
		if (reset) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		mMaxZoom = maxZoom();
	}

	/** Fits the bitmap inside the view, centred, at most twice its own size. */
	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();
		// Example: a 400x300 bitmap in a 1000x500 view gives min(2.5 capped to 2, 1.67) = 1.67. It
		// is drawn about 667x500 and shifted about 167 px right.
		float scale = Math.min(Math.min(viewWidth / w, 2f), Math.min(viewHeight / h, 2f));
		// Rotation comes first, so the scale and centring work on the rotated width and height.
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** Four times the larger ratio of bitmap size to view size, never below 1. */
	protected float maxZoom() {
		if (mBitmapDisplayed == null || getWidth() <= 0 || getHeight() <= 0) {
			return 1f;
		}
		// A 2000x1000 bitmap in a 500x500 view gives ratios 4 and 2, so the max zoom is 16.
		float fw = (float) mBitmapDisplayed.getWidth() / getWidth();
		float fh = (float) mBitmapDisplayed.getHeight() / getHeight();
		return Math.max(1f, Math.max(fw, fh) * 4);
	}

	public float getMaxZoom() {
		return mMaxZoom;
	}

	/** The user's zoom on top of the fitted size; 1 when not zoomed. */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/** Called after each zoom step with the new scale. */
	protected void onZoom(float scale) {
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}
		// Posting the ratio of wanted to current scale makes the supplementary scale equal the
		// target; going from 2 to 3 posts 1.5. Only the upper bound is clamped here.
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
		onZoom(getScale());
	}

	/** Zooms about the view's centre over durationMs. */
	public void zoomTo(float scale, float durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		// The zoom is linear in time: each step sets oldScale plus the increment times the elapsed
		// ms, capped at durationMs, so the last step lands on the target.
		final float incrementPerMs = (scale - oldScale) / durationMs;
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				float currentMs = Math.min(durationMs, System.currentTimeMillis() - startTime);
				zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
				if (currentMs < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}

	public void scrollBy(float x, float y) {
		mSuppMatrix.postTranslate(x, y);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/** Pans by (distanceX, distanceY) over durationMs. */
	public void scrollBy(float distanceX, float distanceY, final double durationMs) {
		final float dx = distanceX;
		final float dy = distanceY;
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			// These hold the distance already applied, so each step scrolls only the difference
			// and the steps add up to the full distance.
			float oldX = 0;
			float oldY = 0;

			public void run() {
				double currentMs = Math.min(durationMs, System.currentTimeMillis() - startTime);
				float x = (float) (dx * currentMs / durationMs);
				float y = (float) (dy * currentMs / durationMs);
				scrollBy(x - oldX, y - oldY);
				oldX = x;
				oldY = y;
				if (currentMs < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}

	/** Keeps the image over the view: centred when smaller than it, edge to edge when larger. */
	protected void center(boolean horizontal, boolean vertical) {
		if (mBitmapDisplayed == null) {
			return;
		}
		RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
		getImageViewMatrix().mapRect(rect);
		float deltaX = 0;
		float deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			// A smaller image is centred: a 300-high image at top 50 in an 800 view moves by 250 -
			// 50 = 200. A larger one only has a gap at the top or bottom edge closed.
			if (rect.height() < viewHeight) {
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (rect.width() < viewWidth) {
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		// The matrix is set again only when a move is needed.
		if (deltaX != 0 || deltaY != 0) {
			mSuppMatrix.postTranslate(deltaX, deltaY);
			setImageMatrix(getImageViewMatrix());
		}
	}
}
