/*
 * Lists BookSummary entries in item_private_library_layout rows, each bound by a
 * PrivateLibraryHolder that receives the editable flag given to the constructor.
 */
package com.pelverix.adapter;

import app.ui.holder.PrivateLibraryHolder;
import app.bookmodel.BookSummary;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;

/**
 * 私有书库Adapter
 */
public class PrivateLibraryAdapter extends NewRecyclerViewAdapter {

    /**
     * Set only in the constructor and copied into each holder when it is created.
     */
    private boolean editable=false;

    public PrivateLibraryAdapter(Context context,boolean editable) {
        super(context);
        this.editable=editable;
    }

    @Override
    protected void registerViewTypes() {
        registerViewType(BookSummary.class,R.layout.item_private_library_layout);
    }

    @Override
    protected AdvBaseViewHolder createViewHolder(View itemView, Context context, int viewType) {
        return new PrivateLibraryHolder(itemView,context,editable);
    }

    @Override
    protected void onDestroy() {

    }
}
