/*
 * Shows message-center entries as a list of Advert models, each drawn with item_msg_center_list by
 * a MessageItemHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.MessageItemHolder;

import viewholder.AdapterViewHolder;
import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Advert;

public class MessageCenterListAdapter extends MyBaseAdapter<Advert, Void> {

    public MessageCenterListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(Advert.class, R.layout.item_msg_center_list);

    }


    @Override
    protected AdapterViewHolder<Advert, Void> onCreateViewHolder(View layoutView, Context layoutContext) {
        // The only registered view type, so each row gets a MessageItemHolder.
        return new MessageItemHolder(layoutView,layoutContext);
    }


    /**
     * Nothing to release when the adapter is torn down.
     */
    @Override
    protected void onDestory() {

    }
}
