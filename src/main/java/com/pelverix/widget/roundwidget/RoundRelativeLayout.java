/*
 * RelativeLayout that builds its background from RoundAttributes while it is being constructed.
 * All three constructors hand their arguments to init, which passes the parsed attributes to
 * ViewBackgroundHelper.apply.
 */
package com.pelverix.widget.roundwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelverix.util.ViewBackgroundHelper;

/**
 * 圆角布局
 */
public class RoundRelativeLayout extends RelativeLayout {
    public RoundRelativeLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Runs once per instance, after the super constructor has processed the same attrs and style.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        RoundAttributes roundAttributes = RoundAttributes.obtain(context, attrs, defStyleAttr);
        ViewBackgroundHelper.apply(this, roundAttributes);
    }
}
