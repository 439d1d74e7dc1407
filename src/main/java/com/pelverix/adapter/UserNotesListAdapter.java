/*
 * Lists PageInfoPositionRecordDao.PageInfoSummary records as item_user_notes_list rows, each bound
 * by a NoteBookHolder with no per-item state.
 */
package com.pelverix.adapter;

import app.ui.holder.NoteBookHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.db.PageInfoPositionRecordDao;

import viewholder.AdapterViewHolder;

public class UserNotesListAdapter extends MyBaseAdapter<PageInfoPositionRecordDao.PageInfoSummary,Void> {

    public UserNotesListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(PageInfoPositionRecordDao.PageInfoSummary.class, R.layout.item_user_notes_list);
    }

    @Override
    protected AdapterViewHolder<PageInfoPositionRecordDao.PageInfoSummary, Void> onCreateViewHolder(View convertView, Context context) {
        // Only one layout is registered, so each row gets this holder.
        return new NoteBookHolder(convertView,context);
    }
}
