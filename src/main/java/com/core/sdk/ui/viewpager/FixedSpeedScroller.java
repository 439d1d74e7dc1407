/*
 * Scroller that ignores any duration passed to startScroll and scrolls for mDuration milliseconds
 * instead. That is 1500 unless setmDuration changes it.
 */
package com.core.sdk.ui.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 以固定时长翻页的Scroller
 */
public class FixedSpeedScroller extends Scroller {

	private int mDuration = 1500;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The caller's duration is dropped here, so a 250ms request still takes mDuration.
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	public void setmDuration(int duration) {
		this.mDuration = duration;
	}
}
