/*
 * Conversation list with divider rows. Conversation and Divider are registered in that order, and
 * onCreateViewHolder picks the holder from its position argument.
 */
package com.pelverix.adapter;

import app.ui.holder.BlankTextHolder;
import app.ui.holder.PrivateLetterHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.im.domain.Conversation;
import com.pelverix.model.Divider;

public class PrivateLetterListAdapter extends NewRecyclerViewAdapter {

    @Override
    protected void onInitViewType() {
        addViewType(Conversation.class, R.layout.item_private_letter_layout);
        addViewType(Divider.class, R.layout.layout_1dp_divider);
    }

    @Override
    protected void onDestroy() {

    }

    public PrivateLetterListAdapter(Context context) {
        super(context);
    }

    @Override
    protected AdvBaseViewHolder onCreateViewHolder(View convertView, Context ctx, int position) {
        // 0 gives PrivateLetterHolder and 1 gives BlankTextHolder, matching the registration order
        // above.
        if(position==0){
            return new PrivateLetterHolder(convertView,ctx);
        }else if(position==1){
            return new BlankTextHolder(convertView,ctx);
        }
        // Any other value yields null; only two types are registered in onInitViewType.
        return null;
    }

}
