/*
 * Shows SignedAmountRecord entries in a RecyclerView using the item_my_gold_beans_balance layout.
 * onCreateHolder returns a GoldBeansHolder whatever the view type, since only one type is
 * registered, and onDestroy does nothing.
 */
package com.pelverix.adapter;

import app.ui.holder.GoldBeansHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.SignedAmountRecord;

public class GoldBeansBalanceAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {


    public GoldBeansBalanceAdapter(Context context) {
        super(context);
    }


    @Override
    protected void onInitViewType() {
        add(SignedAmountRecord.class,R.layout.item_my_gold_beans_balance);
    }

    @Override
    protected AdvBaseViewHolder onCreateHolder(View convertView, Context context, int viewType) {
        return new GoldBeansHolder(convertView, context);
    }

    @Override
    protected void onDestroy() {

    }
}
