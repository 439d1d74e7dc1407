/*
 * Fills a text-only hot-book row with the book's title, its author prefixed with "作者：" (author)
 * and its description. Binding and refreshing both run bindContent, and the other lifecycle hooks
 * bind nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

public class BookHotStyle01Holder extends AdapterViewHolder<Book,Void> {

    TextView titleView;

    TextView authorView;
    TextView descView;

    private final String TAG=BookHotStyle01Holder.class.getSimpleName();

    public BookHotStyle01Holder(View parentLayout, Context context) {
        super(parentLayout, context);
    }

    @Override
    protected void onInitViews(View parentLayout) {
        titleView = find(R.id.item_book_hot_style_01_layout_title);
        authorView = find(R.id.item_book_hot_style_01_layout_author);
        descView=find(R.id.item_book_hot_style_01_layout_desc);
    }
    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onBindItem() {
        bindContent();
    }

    @Override
    protected void onRefreshView() {
        bindContent();
    }

    @Override
    protected void onResetViews() {

    }


    @Override
    protected void onDestroy() {
        onRecycleItem();
    }

    private void bindContent(){
        // Reads the Book from the item on every call, so a refresh shows any fields changed since
        // the last bind; the item must hold a non-null Book.
        Book book=getItem().getData();
        titleView.setText(book.getBookTitle());
        authorView.setText("作者："+book.getBookAuthor());
        descView.setText(book.getBookDesc());
    }

}
