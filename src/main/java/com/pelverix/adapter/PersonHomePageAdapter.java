/*
 * Renders a person's home page on BaseRecyclerViewAdapter, with header positions,
 * item_person_home_page rows and a footer built from the base class's footer view. getItemViewType
 * marks the footer 1 and data rows 0. createHolder builds a PersonHomePageHolder for either type
 * and flags the footer one. Both bindBaseHolder and onBindViewHolder go through bindHolder, which
 * skips the footer and moves positions past the headers before loading data.
 */
package com.pelverix.adapter;

import app.ui.holder.PersonHomePageHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.adapterv1.BaseRecyclerViewAdapter;
import com.pelverix.adapterv1.BaseViewHolder;

public class PersonHomePageAdapter extends BaseRecyclerViewAdapter {

    /**
     * Given to every holder, including the footer holder.
     */
    private int userId = 0;

    @Override
    public void bindBaseHolder(BaseViewHolder holder, int position) {
        // The cast holds only for holders made by createHolder; header holders never reach here
        // through onBindViewHolder.
        bindHolder((PersonHomePageHolder) holder, position);
    }

    @Override
    protected BaseViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header positions are left to the base class and get no data binding here.
        if (position < getHeaderCount()) {
            return;
        }
        bindHolder((PersonHomePageHolder) holder, position);
    }

    public PersonHomePageAdapter(Context context, int userId) {
        super(context);
        this.userId = userId;
    }

    protected PersonHomePageHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Inflated without attaching to the parent, so the parent's layout params apply while
            // RecyclerView adds the row itself.
            return new PersonHomePageHolder(inflater.inflate(R.layout.item_person_home_page, parent, false), getContext(), userId);
        } else if (viewType == 1) {
            // The footer reuses the base class's footer view instead of inflating a layout.
            PersonHomePageHolder holder = new PersonHomePageHolder(getFooterView(),getContext() , userId);
            holder.setFooter(true);
            return holder;
        }
        return null;
    }

    public void bindHolder(PersonHomePageHolder holder, int position) {
        // The footer row carries no data item.
        if (isFooterPosition(position)) {
            return;
        }
        super.bindBaseHolder(holder, position);
        int headerCount = getHeaderCount();
        // Positions are shifted past the headers: with 2 headers, position 5 reads data item 3.
        position = headerCount > 0 ? position - headerCount : position;
        holder.setData(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Headers keep the base types; otherwise 1 for the footer position and 0 for everything else.
        if (position < getHeaderCount()) {
            return super.getItemViewType(position);
        }
        return isFooterPosition(position) ? 1 : 0;
    }
}
