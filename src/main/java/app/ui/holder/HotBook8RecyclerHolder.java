/*
 * Recycler version of the text-only book row: bindViews caches the title, author and description
 * views, and bindData fills them from the Book read through getItemData, then runs clearState,
 * which does nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.yc.mxxs.R;

public class HotBook8RecyclerHolder extends BaseRecyclerHolder<Book> {
    TextView titleView, authorView, descView;

    public HotBook8RecyclerHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View view) {
        findViews(view);
    }

    @Override
    protected void bindData() {
        fillText();
        clearState();
    }

    public void findViews(View rootView) {
        titleView = rootView.findViewById(R.id.item_hot_8_title);
        authorView = rootView.findViewById(R.id.item_hot_8_author);
        descView = rootView.findViewById(R.id.item_hot_8_desc);
    }


    private void fillText() {
        // Read again from the adapter item on each bind, so nothing is kept between binds.
        Book book = getItemData();

        titleView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        // Only the first piece is shown, and any later pieces are dropped.
        String[] descs = book.splitBookDesc();
        // With no description pieces, descView is cleared.
        if (descs != null && descs.length > 0) {
            descView.setText(descs[0]);
        } else {
            descView.setText("");
        }
    }

    private void clearState() {
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void onRelease() {

    }
}
