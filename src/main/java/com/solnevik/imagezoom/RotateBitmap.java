/*
 * Pairs a bitmap with a rotation angle. It reports the width, height and matrix of the bitmap
 * turned upright, which ImageViewTouchBase uses to build its fit.
 */
package com.solnevik.imagezoom;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 带旋转角度的位图：ImageViewTouchBase 按角度把位图摆正后再缩放。
 */
public class RotateBitmap {

	private Bitmap mBitmap;
	private int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		// The remainder keeps its sign, so -90 stays -90 and 450 becomes 90.
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getRotation() {
		return mRotation;
	}

	private boolean isOrientationChanged() {
		// Only whole quarter turns matter: 90 and 270 swap width and height, 0 and 180 do not. For
		// 270, 270/90 = 3 is odd.
		return (mRotation / 90) % 2 != 0;
	}

	/** Width after rotation. */
	public int getWidth() {
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	/** Height after rotation. */
	public int getHeight() {
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}

	/** Rotates the bitmap about its centre and moves it back to the origin. */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mRotation != 0) {
			int cx = mBitmap.getWidth() / 2;
			int cy = mBitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(mRotation);
			// Moving the centre to half the rotated size puts the turned bitmap back at the
			// origin. A 400x200 bitmap at 90 ends up covering 0..200 by 0..400.
			matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		}
		return matrix;
	}
}
