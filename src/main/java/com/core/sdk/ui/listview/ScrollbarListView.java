/*
 * ListView that takes the full height of its content, for use inside a scrolling parent.
 */
package com.core.sdk.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在滚动容器中的ListView:按全部内容的高度测量
 */
public class ScrollbarListView extends ListView {

	public ScrollbarListView(Context context) {
		super(context);
	}

	public ScrollbarListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The given height spec is replaced with AT_MOST of a very large size, so the list
		// measures to the total height of its rows. The shift keeps that size within the size bits
		// of a measure spec.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
