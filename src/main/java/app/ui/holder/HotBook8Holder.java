/*
 * Text-only book row with title, author and the first description piece; refresh draws everything
 * and bindData does nothing.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.yc.mxxs.R;

public class HotBook8Holder extends BaseItemHolder<Book> {
    TextView titleView, authorView, descView;

    @Override
    public void findViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.item_hot_8_title);
        authorView = (TextView) rootView.findViewById(R.id.item_hot_8_author);
        descView = (TextView) rootView.findViewById(R.id.item_hot_8_desc);
    }

    @Override
    public void refresh() {
        // findViews must have run first; this row has no cover, tag or category.
        Book book =getData();

        titleView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        // Only descs[0] is shown, and any later pieces are dropped.
        String[] descs =book.splitBookDesc();
        // With no description pieces, descView is cleared.
        if (descs != null && descs.length > 0) {
            descView.setText(descs[0]);
        } else {
            descView.setText("");
        }
    }

    @Override
    public void bindData() {

    }
}
