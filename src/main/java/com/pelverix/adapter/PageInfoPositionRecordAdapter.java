/*
 * Lists BookNote rows, picking one of three layouts for each note and applying the theme to every
 * freshly inflated row. onInitViewType registers BookNote once per layout so all three are known,
 * getItemLayoutId chooses among them from the note's item type, and createItemView binds every
 * layout through NoteItemHolder. getView wraps the base call so that the theme is applied only to
 * new views.
 */
package com.pelverix.adapter;

import app.ui.holder.NoteItemHolder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookNote;

import java.util.Set;

import com.pelverix.core.ThemeManager;

public class PageInfoPositionRecordAdapter extends NewBaseViewAdapter {
    public PageInfoPositionRecordAdapter(Context context) {
        super(context);
    }

    @Override
    protected AdvBaseView createItemView(View convertView, Context context, int position, Object obj) {
        return new NoteItemHolder(convertView, context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookNote.class, R.layout.item_note);
        addViewType(BookNote.class, R.layout.item_note_b);
        addViewType(BookNote.class, R.layout.item_note_l);
    }

    @Override
    protected void onDestroy() {

    }

    /**
     * Type 0 gives item_note, 1 gives item_note_b and 2 gives item_note_l. Any other type, and any
     * model that is not a BookNote, falls back to item_note; a note of type 5, for example,
     * renders with item_note.
     */
    @Override
    protected int getItemLayoutId(Object modal, Set<Integer> ui_id) {
        if (modal instanceof BookNote) {
            BookNote bn = (BookNote) modal;
            if (bn.getItemType() == 0) {
                return R.layout.item_note;
            } else if (bn.getItemType() == 1) {
                return R.layout.item_note_b;
            } else if (bn.getItemType() == 2) {
                return R.layout.item_note_l;
            }
        }
        return R.layout.item_note;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This must be read before the super call, which returns a view even when convertView is
        // null. Only views inflated on this call are themed; recycled ones were themed when they
        // were first created here.
        boolean isNewView = convertView == null;
        View view = super.getView(position, convertView, parent);
        if (isNewView) {
            ThemeManager.getInstance().applyTheme(view);
        }
        return view;
    }

}
