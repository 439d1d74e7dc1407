package com.pelverix.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Gives a view the background built from its attributes.
 */
public class ViewBackgroundHelper {

    public static void apply(View view, Drawable background) {
        view.setBackground(background);
    }
}
