/*
 * Fills a book row with its title, author and a description taken from the intro text, or from the
 * book's split description when the intro is empty.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.yc.mxxs.R;

import commonutil.StringUtil;

public class BookItemHolder extends BaseItemHolder<Book> {

    TextView titleView;

    TextView authorView;

    TextView descView;

    @Override
    public void findViews(View itemView) {
        // findViews must run before refresh, because refresh writes to these three views without
        // checking them for null.
        titleView = (TextView) itemView.findViewById(R.id.item_hot_1_title);
        authorView = (TextView) itemView.findViewById(R.id.item_hot_1_author);
        descView = (TextView) itemView.findViewById(R.id.item_hot_1_desc);
    }

    @Override
    public void bindData() {

    }

    @Override
    public void refresh() {
        // refresh needs a bound Book, because getData is used without a null check and a null book
        // fails here.
        Book book = getData();
        titleView.setText(book.getBookTitle());
        String author = book.getBookAuthor();

        authorView.setText(author);

        String desc = book.getBookIntre();
        if (StringUtil.isNotEmpty(desc)) {
            descView.setText(desc);
        } else {
            // With no intro, the first part of splitBookDesc is shown. If that is null or empty,
            // the description is cleared.
            String[] splitStr = book.splitBookDesc();
            if (splitStr != null && splitStr.length > 0) {
                descView.setText(splitStr[0]);
            } else {
                descView.setText("");
            }
        }
    }
}
