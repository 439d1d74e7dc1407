package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shown on a comic page whose image failed to load; a tap loads it again.
 */
public class ReloadCartoonView extends TextView {

    public ReloadCartoonView(Context context) {
        this(context, null);
    }

    public ReloadCartoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText("加载失败，点击重新加载");
        setTextColor(0xFF999999);
        int p = (int) (24 * getResources().getDisplayMetrics().density);
        setPadding(p, p, p, p);
        setClickable(true);
    }
}
