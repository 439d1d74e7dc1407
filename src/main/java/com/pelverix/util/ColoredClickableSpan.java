/*
 * A clickable text span that passes clicks to an optional listener and draws the link in its own
 * color, without an underline.
 */
package com.pelverix.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ColoredClickableSpan extends ClickableSpan {

    View.OnClickListener clickListener;
    int color;

    public ColoredClickableSpan(int color) {
        this.color = color;
    }

    public ColoredClickableSpan(){

    }
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // A color of 0, which the no-arg constructor leaves in place, means the paint's own link
        // color is used instead.
        if(color==0){
            ds.setColor(ds.linkColor);
        }else{
            ds.setColor(color);
        }
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a click does nothing.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
