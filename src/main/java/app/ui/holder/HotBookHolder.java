/*
 * Fills a book's title, author and description into three text views of a recycler row. findViews
 * looks up the views and refresh fills them from the current item; bindData and onRecycle do
 * nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.yc.mxxs.R;
import commonutil.StringUtil;

public class HotBookHolder extends BaseRecyclerHolder<Book> {

    TextView titleView, authorView, descView;

    public HotBookHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void findViews(View parentView) {
        bindViews(parentView);
    }

    @Override
    protected void refresh() {
        bindInfo();
    }

    public void bindViews(View parentView) {
        titleView = (TextView) parentView.findViewById(R.id.item_hot_1_title);
        authorView = (TextView) parentView.findViewById(R.id.item_hot_1_author);
        descView = (TextView) parentView.findViewById(R.id.item_hot_1_desc);
    }

    private void bindInfo() {
        Book book = getItemData();
        // Title and author are written exactly as the book returns them, with no empty check,
        // unlike the description below.
        titleView.setText(book.getBookTitle());
        String author = book.getBookAuthor();
        authorView.setText(author);
        String desc = book.getBookIntre();
        // Prefers the intro text and falls back to the first piece of splitBookDesc(). If both are
        // empty, descView is cleared.
        if (StringUtil.isNotEmpty(desc))  {
            descView.setText(desc);
        } else {
            String[] descSshorts = book.splitBookDesc();
            // A null or empty array is checked before indexing, so it reaches the clearing branch
            // instead of failing.
            if (descSshorts != null && descSshorts.length > 0) {
                descView.setText(descSshorts[0]);
            } else {
                descView.setText("");
            }
        }
    }

    @Override
    protected void bindData() {
    }

    @Override
    protected void onRecycle() {

    }
}
