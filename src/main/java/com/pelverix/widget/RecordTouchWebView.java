package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that remembers where it was last touched, so a long-press popup can open there.
 */
public class RecordTouchWebView extends WebView {

    private int touchX;
    private int touchY;

    public RecordTouchWebView(Context context) {
        super(context);
    }

    public RecordTouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = (int) ev.getRawX();
            touchY = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /** x of the last touch down, on the screen */
    public int getTouchX() {
        return touchX;
    }

    /** y of the last touch down, on the screen */
    public int getTouchY() {
        return touchY;
    }
}
