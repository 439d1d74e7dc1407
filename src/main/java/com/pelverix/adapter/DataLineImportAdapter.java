/*
 * Shows TitleCard entries with the item_data_line layout. Every row view is bound by a
 * DataLineHolder, whatever resId or object is passed in, and destroy has nothing to release.
 */
package com.pelverix.adapter;

import app.ui.holder.DataLineHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.TitleCard;

public class DataLineImportAdapter extends NewBaseViewAdapter {

    public DataLineImportAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(TitleCard.class, R.layout.item_data_line);
    }

    @Override
    protected AdvBaseView createHolder(View itemView, Context context, int resId, Object obj) {
        return new DataLineHolder(itemView, context);
    }

    @Override
    protected void onDestroy() {

    }
}
