/*
 * Binds items to item_toggle_skin_recycler_view rows by overriding RecyclerView's create and bind
 * callbacks directly. Both callbacks are routed through createHolder and bindHolder, which work
 * only with SkinToggleHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.SkinToggleHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.ah3.RecyclerViewAdapter;

import com.pelverix.R;

public class ToggleSkinAdapter extends RecyclerViewAdapter {
    public ToggleSkinAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder gets every holder from createHolder.
        bindHolder((SkinToggleHolder) holder, position);
    }

    public SkinToggleHolder createHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; viewGroup still supplies
        // the layout params.
        View view = inflater.inflate(R.layout.item_toggle_skin_recycler_view, viewGroup, false);
        SkinToggleHolder holder = new SkinToggleHolder(view, this.getCtx());
        holder.initViews();
        return holder;
    }

    public void bindHolder(SkinToggleHolder holder, int position) {
        holder.setItem(getItem(position));
    }
}
