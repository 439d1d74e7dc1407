/*
 * Movement method for TextViews with link spans. Link taps are handled by LinkMovementMethod. A
 * touch-up that no link consumes is passed to the parent ViewGroup's performClick, so taps on
 * plain text still trigger the parent's click handling. One shared instance is created lazily.
 */
package com.pelverix.task;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

public class LinkClickMovementMethod extends LinkMovementMethod{

    private static LinkClickMovementMethod instance;

    /**
     * Creates the instance on first call and returns the same object after that.
     */
    public static LinkClickMovementMethod getInstance() {
        if (instance == null)
            instance = new LinkClickMovementMethod();
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        boolean result = super.onTouchEvent(widget, buffer, event);
        // If link is not clicked and MotionEvent is up then performClick of its parent
        if (!result && event.getAction() == MotionEvent.ACTION_UP) {
            ViewParent parent = widget.getParent();
            // Only a ViewGroup parent is clicked. Otherwise the original unhandled result is
            // returned.
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                result = group.performClick();
            }
        }
        return result;
    }
}
