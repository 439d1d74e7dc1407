/*
 * Binds a Book's title and description into the two text views of a hot-list item. Views are
 * looked up once in onInitViews and filled on bind; a refresh does nothing, so the text changes
 * only when an item is bound again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.Book;
import com.yc.mxxs.R;

public class BookHotHolder extends AdapterViewHolder<Book,Void> {

    TextView titleView;

    TextView descView;

    public BookHotHolder(View inflateView, Context context) {
        super(inflateView, context);
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onInitViews(View convertView) {
        titleView=(TextView) find(R.id.item_book_hot_style_2_layout_2_title);
        descView=(TextView) find(R.id.item_book_hot_style_2_layout_2_desc);
    }

    @Override
    protected void onBindItem() {
       bindBook();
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
    private void bindBook(){
        // Expects the item to carry a non-null Book.
        Book book=getItem().getData();
        titleView.setText(book.getBookTitle());
        descView.setText(book.getBookDesc());
    }

}
