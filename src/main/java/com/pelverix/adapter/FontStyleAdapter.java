/*
 * Shows FontOption entries as common rows: FontOption is registered with the item_common_row
 * layout, and a UserRowHolder binds each row. The Void state type means items carry no extra
 * per-item state, and onDestory does nothing.
 */
package com.pelverix.adapter;

import app.ui.holder.UserRowHolder;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.FontOption;

public class FontStyleAdapter extends MyBaseAdapter<FontOption, Void> {


    public FontStyleAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(FontOption.class, R.layout.item_common_row);
    }

    @Override
    protected AdapterViewHolder<FontOption, Void> onCreateViewHolder(View convertView, Context context) {
        return new UserRowHolder(convertView, context);
    }

    @Override
    protected void onDestory() {

    }
}
