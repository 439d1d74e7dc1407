/*
 * Shows BookRecommend items in item_today_read_layout rows; holder creation goes through
 * createHolder, which returns a TodayReadHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.TodayReadHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.ah3.RecyclerViewAdapter;
import com.pelverix.model.BookRecommend;

public class TodayReadingAdapter extends RecyclerViewAdapter {

    public TodayReadingAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        this.addViewType(BookRecommend.class, R.layout.item_today_read_layout);
    }

    @Override
    protected ItemViewHolderV3 onCreateViewHolder(View convertView, Context context, int layoutID) {
        // Delegating here lets a subclass override createHolder to supply a TodayReadHolder
        // subtype without touching this override.
        return createHolder(convertView, context, layoutID);
    }

    @Override
    protected void onDestroy() {

    }

    /**
     * layoutID is unused because a single layout is registered.
     */
    protected TodayReadHolder createHolder(View convertView, Context context, int layoutID) {
        return new TodayReadHolder(convertView, context);
    }
}
