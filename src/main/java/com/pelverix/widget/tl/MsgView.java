package com.pelverix.widget.tl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The unread badge of a tab: a round text with its own color and border.
 */
public class MsgView extends TextView {

    private int backgroundColor = 0xFFF95A59;
    private int strokeWidth;
    private int strokeColor = Color.WHITE;
    private boolean useDefaultBgStyle = true;

    public MsgView(Context context) {
        this(context, null);
    }

    public MsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = (int) (getResources().getDisplayMetrics().density + 0.5f);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(10);
        applyBgStyle();
    }

    /**
     * With false the badge keeps the background that is set on it.
     */
    public void setUseDefaultBgStyle(boolean useDefaultBgStyle) {
        this.useDefaultBgStyle = useDefaultBgStyle;
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        applyBgStyle();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        applyBgStyle();
    }

    private void applyBgStyle() {
        if (!useDefaultBgStyle) {
            return;
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(1000);
        bg.setStroke(strokeWidth, strokeColor);
        setBackgroundDrawable(bg);
    }
}
