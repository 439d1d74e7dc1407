package com.pelverix.widget.jf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates every plain TextView of a layout as an FCustomTextView, so that its text is shown in
 * traditional characters where the region asks for them.
 */
public class InflaterFactory implements LayoutInflater.Factory {

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if ("TextView".equals(name)) {
            return new FCustomTextView(context, attrs);
        }
        return null;
    }
}
