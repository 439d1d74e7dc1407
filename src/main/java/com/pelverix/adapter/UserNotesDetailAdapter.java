/*
 * Shows BookNote items in one of two layouts, chosen per item by isCanScroll, while both layouts
 * are bound by the same NoteDetailHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.NoteDetailHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookNote;

import java.util.Set;

public class UserNotesDetailAdapter extends NewBaseViewAdapter {
    public UserNotesDetailAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookNote.class, R.layout.item_user_notes_detail_list);
        addViewType(BookNote.class, R.layout.item_user_notes_detail_list_b);
    }

    @Override
    protected AdvBaseView onCreateViewHolder(View itemView, Context context, int viewType, Object item) {
        // The same holder is created for both layouts; viewType and item are ignored.
        return new NoteDetailHolder(itemView,context);
    }

    @Override
    protected int getLayoutId(Object item, Set<Integer> layoutIDSet) {
        // A note with isCanScroll true gets item_user_notes_detail_list, and false gets the _b
        // variant. Anything that is not a BookNote also falls back to item_user_notes_detail_list,
        // so the base class choice is never consulted.
        if (item instanceof BookNote) {
            BookNote bookNote = (BookNote) item;
            if(bookNote.isCanScroll()){
                return R.layout.item_user_notes_detail_list;
            }
            return R.layout.item_user_notes_detail_list_b;
        }
        return R.layout.item_user_notes_detail_list;
    }

    @Override
    protected void onDestroy() {

    }
}
