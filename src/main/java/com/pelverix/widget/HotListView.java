package com.pelverix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the hot and free-limit pages: a ListView with headers, footers and banners.
 */
public class HotListView extends ListView {

    public HotListView(Context context) {
        super(context);
    }

    public HotListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
