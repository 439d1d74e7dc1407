package com.pelverix.widget.cardview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One card of a StackCardsView, with the directions it may be dragged and dismissed in
 * (StackCardsView.SWIPE_LEFT | SWIPE_RIGHT | SWIPE_UP | SWIPE_DOWN).
 */
public abstract class BaseCardItem {

    protected Context mContext;
    public int swipeDir = StackCardsView.SWIPE_ALL;
    public int dismissDir = StackCardsView.SWIPE_ALL;
    public boolean fastDismissAllowed = true;
    public int maxRotation = 8;

    public BaseCardItem(Context context) {
        this.mContext = context;
    }

    public abstract View getView(View cacheView, ViewGroup parent);
}
