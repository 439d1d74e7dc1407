/*
 * Extends ViewPager for cycling ad pages, with item tap reporting and proportional sizing. Each
 * constructor builds an accelerating FixedSpeedScroller and installs a touch listener that feeds a
 * GestureDetector. Confirmed single taps and double taps report the current page index to the
 * registered listener. setDuration injects the scroller, with its new duration, into ViewPager's
 * private scroller field by reflection. setViewPagerHeight sizes the pager to the display width
 * and scales its height by the image's aspect ratio.
 */
package com.core.sdk.ui;

import commonutil.DensityUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.core.sdk.core.Logger;
import com.core.sdk.ui.viewpager.FixedSpeedScroller;

import java.lang.reflect.Field;
import java.math.BigDecimal;

/**
 * 适合广告播放的Pager控件
 */

@SuppressLint("ClickableViewAccessibility")
public class AdvPager extends ViewPager {
	protected final String TAG = AdvPager.class.getSimpleName();

	/**
	 * Built in initScroller but unused by the pager until setDuration places it into ViewPager's
	 * own field.
	 */
	@SuppressWarnings("rawtypes")
	FixedSpeedScroller mScroller = null;

	@SuppressWarnings("unchecked")
	public AdvPager(Context context) {
		super(context);
		initScroller(context);
	}

	@SuppressWarnings("unchecked")
	public AdvPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller(context);
	}

	@SuppressWarnings("unchecked")
	private void initScroller(Context context) {
		try {
			mScroller = new FixedSpeedScroller(context, new AccelerateInterpolator());
		} catch (Exception e) {
			e.printStackTrace();
		}

		setup();
	}

	// 设置滚动速度
	public void setDuration(int duration) {
		try {
			// Reflection is needed because ViewPager keeps its scroller in a private field; any
			// failure is printed and the pager keeps its current scroller.
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			mScroller.setmDuration(duration);
			mField.set(this, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 根据实际图片的尺寸，按等比例调整viewPager尺寸
	public void setViewPagerHeight(int imageWidth, int imageHeight) {
		Display display = DensityUtil.getDisplay(getContext());
		ViewGroup.LayoutParams params = getLayoutParams();

		// For example, a 1080-pixel-wide display and a 640x300 image give 1080*300/640 = 506.25,
		// rounded half up to 506.
		double dHeight = display.getWidth() * imageHeight * 1.0 / imageWidth;
		BigDecimal bHeight = new BigDecimal(dHeight);
		bHeight = bHeight.setScale(0, BigDecimal.ROUND_HALF_UP);

		params.height = bHeight.intValue();
		params.width = display.getWidth();

		Logger.d(TAG, "initViewpagerHeight() viewPager.wxh=" + params.width + "x"
				+ params.height);

		setLayoutParams(params);
	}

	@SuppressWarnings("deprecation")
	private void setup() {
		final GestureDetector tapGestureDetector = new GestureDetector(
				getContext(), new TapGestureListener());
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Events reach the detector only while a listener is set, so taps are not tracked
				// otherwise.
				if (mOnItemClickListener != null) {
					tapGestureDetector.onTouchEvent(event);
				}
				// Returning false leaves the event to ViewPager, so swiping still works.
				return false;
			}
		});
	}

	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(getCurrentItem());
			}

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(getCurrentItem());
			}

			return true;
		}
	}

	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}
}
