/*
 * Shows BookGroupInfo entries in one of three layouts, chosen per item from its item type, and
 * binds every layout with the same BookMarkHolder. All three registrations share one class, so the
 * layout is decided in getItemLayoutId rather than by class. getView themes each row view once,
 * when it is first inflated.
 */
package com.pelverix.adapter;

import app.ui.holder.BookMarkHolder;
import com.pelverix.core.ThemeManager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookGroupInfo;

import java.util.Set;

public class BookmarkAdapter extends NewBaseViewAdapter {

    public BookmarkAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(BookGroupInfo.class, R.layout.item_book_mark);
        addViewType(BookGroupInfo.class, R.layout.item_book_mark_b);
        addViewType(BookGroupInfo.class, R.layout.item_book_mark_l);
    }

    /**
     * Maps itemType 1 to item_book_mark_b, 0 to item_book_mark and 2 to item_book_mark_l. Any
     * other type, such as 5, and any non-BookGroupInfo object fall back to item_book_mark.
     */
    @Override
    protected int getItemLayoutId(Object obj, Set<Integer> loadedItemIds) {
        if (obj instanceof BookGroupInfo) {
            BookGroupInfo book = (BookGroupInfo) obj;
            if (book.getItemType() == 1) {
                return R.layout.item_book_mark_b;
            } else if (book.getItemType() == 0) {
                return R.layout.item_book_mark;
            } else if(book.getItemType()==2){
                return R.layout.item_book_mark_l;
            }
        }
        return R.layout.item_book_mark;
    }

    @Override
    protected AdvBaseView createHolder(View itemView, Context context, int resId, Object obj) {

        return new BookMarkHolder(itemView, context);
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Captured before calling super so it shows whether this call inflates a new row. Only new
        // rows get the theme, because a recycled convertView was themed when this method first
        // created it.
        boolean isConvertViewNull = (convertView == null);
        View v = super.getView(position, convertView, viewGroup);
        //新创建的视图需要应用主题
        if (isConvertViewNull) {
            ThemeManager.getInstance().applyTheme(v);
        }
        return v;
    }
}
