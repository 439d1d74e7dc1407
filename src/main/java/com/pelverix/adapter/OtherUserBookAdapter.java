/*
 * Shows another user's BookSummary list in item_other_user_bf_layout rows, each bound by an
 * OtherUserBookHolder that carries the constructor's userIndex. The latest view for each position
 * is kept in viewCache until onDestroy clears it.
 */
package com.pelverix.adapter;

import app.ui.holder.OtherUserBookHolder;
import app.bookmodel.BookSummary;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;

public class OtherUserBookAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {

    /**
     * Passed unchanged to every holder when it is created.
     */
    private int userIndex = 0;


    public OtherUserBookAdapter(Context context,int userIndex) {
        super(context);
        this.userIndex=userIndex;
    }

    @Override
    protected void registerViewTypes() {
        registerViewType(BookSummary.class,R.layout.item_other_user_bf_layout);
    }

    @Override
    protected AdvBaseViewHolder createViewHolder(View itemView, Context context, int viewType) {
        return new OtherUserBookHolder(itemView,context,userIndex);
    }

    /**
     * Keyed by adapter position; binding the same position again overwrites the stored view.
     */
    private SparseArray<View> viewCache = new SparseArray<View>();

    @Override
    protected void cacheView(AdvBaseViewHolder holder, int position) {
        viewCache.put(position, holder.getView());
    }

    @Override
    protected void onDestroy() {
        viewCache.clear();
    }

}
