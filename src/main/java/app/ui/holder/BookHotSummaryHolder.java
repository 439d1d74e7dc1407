/*
 * Binds a BookSummary's title, author and description into the three text views of a hot-list
 * item, using the same title and description view ids as the Book version plus an author view.
 * Views are found once in onInitViews; only onBindItem fills them, and a refresh leaves them
 * unchanged.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import app.bookmodel.BookSummary;
import com.yc.mxxs.R;

public class BookHotSummaryHolder extends AdapterViewHolder<BookSummary, Void> {

    TextView titleView;

    TextView authorView;

    TextView descView;

    public BookHotSummaryHolder(View inflateView, Context context) {
        super(inflateView, context);
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onInitViews(View convertView) {
        titleView = (TextView) find(R.id.item_book_hot_style_2_layout_2_title);
        authorView = (TextView) find(R.id.item_book_hot_style_2_layout_2_author);
        descView = (TextView) find(R.id.item_book_hot_style_2_layout_2_desc);
    }

    @Override
    protected void onBindItem() {
        bindSummary();
    }

    @Override
    protected void onRefreshView() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {

    }

    //绑定书籍
    private void bindSummary() {
        // Expects the item to carry a non-null BookSummary; the strings are set as returned.
        BookSummary bookSummary = getItem().getData();
        titleView.setText(bookSummary.getTitle());
        authorView.setText(bookSummary.getAuthor());
        descView.setText(bookSummary.getDesc());
    }

}
