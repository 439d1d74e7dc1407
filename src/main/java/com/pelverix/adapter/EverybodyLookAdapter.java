/*
 * Binds BookSummary items to rows in a view-based list. onInitViewType registers BookSummary with
 * the item_book_end_list layout, and createView wraps each row view in an EverybodyLookHolder
 * whatever the view type or data. onDestroy releases nothing.
 */
package com.pelverix.adapter;

import app.ui.holder.EverybodyLookHolder;
import app.bookmodel.BookSummary;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;

public class EverybodyLookAdapter extends NewBaseViewAdapter {

    public EverybodyLookAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onInitViewType() {
        add(BookSummary.class, R.layout.item_book_end_list);
    }

    @Override
    protected AdvBaseView createView(View convertView, Context context, int viewType, Object data) {
        return new EverybodyLookHolder(convertView, context);
    }
}
