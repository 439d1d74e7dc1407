package com.pelverix.im;

import android.content.Context;
import android.util.AttributeSet;

import com.pelverix.cartoon.CartoonPager;

/**
 * The zoomable image of the big-image viewer; pinch, double tap and drag as on a comic page.
 */
public class PhotoView extends CartoonPager {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
