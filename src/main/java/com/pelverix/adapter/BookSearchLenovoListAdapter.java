/*
 * Drives a search list that mixes six kinds of rows: Book, BookSearchLenovoActItem,
 * PlaceholderModel, Divider, SearchKeyword and BookSearchLenovoLookAllItem. initViewTypes
 * registers each model class to its own layout, and createHolder then picks the holder from the
 * row's object. The two methods must change together: a new row type needs a layout here and a
 * branch in createHolder, or it falls through to the keyword holder.
 */
package com.pelverix.adapter;

import app.ui.holder.LenovoActTitleViewHolder;
import app.ui.holder.LenovoBookViewHolder;
import app.ui.holder.LenovoViewHolder;
import app.ui.holder.LookAllViewHolder;
import app.ui.holder.PlaceholderViewHolder;
import app.ui.holder.SpacerViewHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.Book;
import com.pelverix.model.BookSearchLenovoActItem;
import com.pelverix.model.BookSearchLenovoLookAllItem;
import com.pelverix.model.Divider;
import com.pelverix.model.PlaceholderModel;
import com.pelverix.model.SearchKeyword;

public class BookSearchLenovoListAdapter extends NewBaseViewAdapter {

    public BookSearchLenovoListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(Book.class, R.layout.item_book_search_lenovo_book);
        addViewType(BookSearchLenovoActItem.class, R.layout.item_book_search_lenovo_act);
        addViewType(PlaceholderModel.class, R.layout.item_hot_5);
        addViewType(Divider.class, R.layout.item_hot_7);
        addViewType(SearchKeyword.class, R.layout.item_book_search_lenovo);
        addViewType(BookSearchLenovoLookAllItem.class, R.layout.item_book_search_lenovo_look_all);
    }

    @Override
    protected AdvBaseView createHolder(View itemView, Context context, int resId, Object obj) {
        // The holder is chosen by the row's object, not by resId. The names cross over here:
        // PlaceholderModel (item_hot_5) gets a SpacerViewHolder, while Divider (item_hot_7) gets a
        // PlaceholderViewHolder. Any unmatched object, SearchKeyword included, ends in the
        // LenovoViewHolder branch.
        if (obj instanceof Book) {
            return new LenovoBookViewHolder(itemView, context);
        } else if (obj instanceof BookSearchLenovoActItem) {
            return new LenovoActTitleViewHolder(itemView, context);
        } else if (obj instanceof BookSearchLenovoLookAllItem) {
            return new LookAllViewHolder(itemView, context);
        } else if (obj instanceof PlaceholderModel) {
            return new SpacerViewHolder(itemView, context);
        } else if (obj instanceof Divider) {
            return new PlaceholderViewHolder(itemView, context);
        } else {
            return new LenovoViewHolder(itemView, context);
        }
    }

    @Override
    protected void onDestroy() {

    }
}
