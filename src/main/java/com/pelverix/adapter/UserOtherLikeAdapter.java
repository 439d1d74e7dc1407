/*
 * Shows BookSummary items in item_book_everybody_look_list rows; onCreateViewHolder hands off to
 * createHolder, which returns an EveryoneLookHolder.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.EveryoneLookHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;

public class UserOtherLikeAdapter extends NewRecyclerViewAdapter {
    public UserOtherLikeAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {

        this.addViewType(BookSummary.class, R.layout.item_book_everybody_look_list);
    }

    @Override
    protected AdvBaseViewHolder onCreateViewHolder(View convertView, Context context, int layoutID) {
       // Delegating lets a subclass override createHolder to return another EveryoneLookHolder
       // subtype.
       return createHolder(convertView, context, layoutID);

    }

    @Override
    protected void onDestroy() {

    }
    /**
     * layoutID is unused because only one layout is registered.
     */
    protected EveryoneLookHolder createHolder(View convertView, Context context, int layoutID) {
        return new EveryoneLookHolder(convertView, context);
    }
}
