/*
 * Displays TagBook entries in a RecyclerView. onInitViewType ties TagBook to the
 * item_hobby_choice_recycler layout, onCreateHolder wraps each row in a HobbyChoiceHolder, and
 * onDestroy has nothing to release.
 */
package com.pelverix.adapter;

import app.ui.holder.HobbyChoiceHolder;
import app.data.TagBook;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;

public class HobbyChoiceAdapter extends NewRecyclerViewAdapter {


    public HobbyChoiceAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        add(TagBook.class, R.layout.item_hobby_choice_recycler);
    }

    @Override
    protected AdvBaseViewHolder onCreateHolder(View convertView, Context context, int viewType) {
        return new HobbyChoiceHolder(convertView, context);
    }

    @Override
    protected void onDestroy() {

    }
}
