/*
 * Shows Card items in layout_sign_detail_active_item rows whose width is fixed at construction.
 * The width is the full parent width when fullWidth is true, and otherwise the screen width less
 * 36dp. createDetailHolder puts that width and a full height on each row view before wrapping it
 * in a SignActiveItemHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.SignActiveItemHolder;
import app.data.Card;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.ah3.RecyclerViewAdapter;

import commonutil.DensityUtil;

public class SignDetailAdapter extends RecyclerViewAdapter {

    /**
     * In pixels; -1 is ViewGroup.LayoutParams.MATCH_PARENT.
     */
    final int itemWidth;

    @Override
    protected ItemViewHolderV3 createViewHolder(View itemView, Context context, int viewType) {
        return createDetailHolder(itemView, context, viewType);
    }

    public SignDetailAdapter(Context context, boolean fullWidth) {
        super(context);
        if (fullWidth) {
            itemWidth = -1;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            DensityUtil.getDisplay(context).getMetrics(metrics);
            // For example, if 36dp converts to 108px on a 1080px-wide display, each row is 972px
            // wide.
            itemWidth = metrics.widthPixels - DensityUtil.dip2px(context, 36.0F);
        }

    }

    @Override
    protected void registerViewTypes() {
        registerViewType(Card.class, R.layout.layout_sign_detail_active_item);
    }

    protected SignActiveItemHolder createDetailHolder(View itemView, Context context, int viewType) {
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        // A view without layout params gets new ones; otherwise the existing params are changed in
        // place, and height -1 matches the parent.
        if (layoutParams == null) {
            itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, -1));
        } else {
            layoutParams.width = itemWidth;
            layoutParams.height = -1;
        }
        return new SignActiveItemHolder(itemView, context);
    }

    @Override
    protected void onDestroy() {

    }
}
