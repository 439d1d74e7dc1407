package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * 开关按钮: an on/off button whose checked state the settings rows and auto-buy switches read.
 */
public class MyToggleButton extends ToggleButton {

    public MyToggleButton(Context context) {
        super(context);
    }

    public MyToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextOn("开");
        setTextOff("关");
        setChecked(isChecked());
    }
}
