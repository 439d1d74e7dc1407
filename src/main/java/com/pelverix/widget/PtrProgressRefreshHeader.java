package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh header of the short-essay lists; it shows the same words as
 * PtrRefreshHeader.
 */
public class PtrProgressRefreshHeader extends PtrRefreshHeader {

    public PtrProgressRefreshHeader(Context context) {
        super(context);
    }

    public PtrProgressRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
