/*
 * A shared abstract parent that adds nothing and passes the item view and context up to
 * AdvBaseViewHolder.
 */
package com.pelverix.cartoon;

import android.content.Context;
import android.view.View;

import com.pelverix.base2.AdvBaseViewHolder;

/**
 * 漫画列表项的holder：页面（PagerViewHolder）和购买widget（BuyViewHolder）
 */
public abstract class CartoonViewHolder extends AdvBaseViewHolder {

    public CartoonViewHolder(View itemView, Context context) {
        super(itemView, context);
    }
}
