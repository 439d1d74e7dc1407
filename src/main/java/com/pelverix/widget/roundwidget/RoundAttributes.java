package com.pelverix.widget.roundwidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

/**
 * The rounded background of the round widgets: a fill whose ends are half circles, with a
 * color that follows the view's state.
 */
public class RoundAttributes extends GradientDrawable {

    private static final int DEFAULT_BG = 0xFFF2F2F2;

    public static RoundAttributes obtain(Context context, AttributeSet attrs, int defStyleAttr) {
        RoundAttributes drawable = new RoundAttributes();
        drawable.setBgColor(ColorStateList.valueOf(DEFAULT_BG));
        return drawable;
    }

    public void setBgColor(ColorStateList color) {
        setColor(color);
    }

    @Override
    protected void onBoundsChange(Rect r) {
        super.onBoundsChange(r);
        setCornerRadius(Math.min(r.width(), r.height()) / 2f);
    }
}
