/*
 * Button whose background is built when it is constructed, from RoundAttributes read out of its
 * XML attributes and default style. Every constructor ends in init, so ViewBackgroundHelper
 * applies the background whichever way the view is created.
 */
package com.pelverix.widget.roundwidget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.pelverix.util.ViewBackgroundHelper;

/**
 * 圆角按钮
 */
public class RoundButton extends AppCompatButton {
    public RoundButton(Context context) {
        super(context);
        this.init(context, null, 0);
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0);
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    /**
     * The one-argument constructor passes null attrs and style 0, so in that case obtain gets no
     * XML values to read.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        RoundAttributes roundAttributes = RoundAttributes.obtain(context, attrs, defStyleAttr);
        ViewBackgroundHelper.apply(this, roundAttributes);
    }
}
