/*
 * Shows BookTag items in a RecyclerView adapter typed to AdvBaseViewHolder. Each tag uses the
 * item_book_search_artifact_tag layout and is bound by a SearchTagHolder, whatever resId is passed
 * in.
 */
package com.pelverix.adapter;

import app.ui.holder.SearchTagHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.BookTag;

public class BookTagsAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {

    public BookTagsAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(BookTag.class, R.layout.item_book_search_artifact_tag);
    }

    @Override
    protected AdvBaseViewHolder createHolder(View itemView, Context context, int resId) {
        return new SearchTagHolder(itemView, context);
    }

    @Override
    protected void onDestroy() {

    }
}
