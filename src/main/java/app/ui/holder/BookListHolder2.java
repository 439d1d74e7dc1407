/*
 * Binds a Book to a list row: title, description and author text, up to two category labels, and a
 * cover image. A full bind runs the text pass and then the cover pass, while a refresh repeats
 * only the text pass, so the cover load is not started again. Both passes read the book from the
 * item the base holder currently supplies.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import commonutil.DensityUtil;
import commonutil.StringUtil;
import com.yc.mxxs.R;

public class BookListHolder2 extends AdapterViewHolder<Book, Void> {

    private final String tag = BookListHolder2.class.getSimpleName();
    private ImageView coverView;

    private TextView titleView;

    private TextView descView;

    private TextView authorView;

    private TextView categoryView;

    private TextView category2View;

    /**
     * Pixel size for 80dp, shared by every instance; it stays zero until the first cover bind
     * converts it and is only recomputed while it is still zero.
     */
    private static int coverSize;

    public BookListHolder2(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View root) {
        this.coverView = (ImageView) this.find(R.id.item_pr_list_iv);
        this.titleView = (TextView) this.find(R.id.item_pr_list_title);
        this.descView = (TextView) this.find(R.id.item_pr_list_desc);
        this.authorView = (TextView) this.find(R.id.item_pr_list_author);
        this.categoryView = (TextView) this.find(R.id.item_pr_list_category);
        this.category2View = (TextView) this.find(R.id.item_pr_list_category2);

    }

    @Override
    protected void onBindItem() {
        bindBook();
        bindCover();
    }

    @Override
    protected void onRefreshView() {
        bindBook();
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {
        this.onRecycleItem();
    }

    private void bindBook() {
        // A missing book returns before any view is touched, so the row keeps whatever text it
        // already showed.
        Book book = this.getItem().getData();
        if (book == null) {
            return;
        }
        String title = book.getBookTitle();
        titleView.setText(title);
        descView.setText(book.getBookDesc());
        authorView.setText(book.getBookAuthor());
        String category2 = book.getFirstTagFromTags();
        String categoryName=book.getCategoryName();
        if (StringUtil.isEmpty(categoryName)) {
            categoryView.setVisibility(View.GONE);
        } else {
            categoryView.setText(categoryName);
            categoryView.setVisibility(View.VISIBLE);
        }

        // The second label is the book's first tag. It is hidden when empty or when it equals the
        // category name, so a book whose first tag matches its category shows only one label.
        if (StringUtil.isEmpty(category2) || category2.equals(categoryName)) {
            category2View.setVisibility(View.GONE);
        } else {
            category2View.setText(category2);
            category2View.setVisibility(View.VISIBLE);
        }
    }

    private void bindCover() {
        if (coverSize == 0) {
            coverSize = DensityUtil.dip2px(getMyContext(), 80);
        }

        Book book = ((Book) this.getItem().getData());
        // The default image is set first so a reused row never keeps the previous book's cover; a
        // null or blank URL leaves only this placeholder.
        coverView.setImageResource(R.drawable.ic_book_default);
        if (book.getBookCoverURL() != null && book.getBookCoverURL().trim().length() != 0) {

            String coverURL = null;
            // If building the generic URL throws, the error is printed and coverURL stays null,
            // and that null is still handed to the image loader.
            try {
                coverURL = book.getGenericBookCoverURL();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ImageLoaderUtil.displayBookCover(coverURL, book, coverView);
        }
    }
}
