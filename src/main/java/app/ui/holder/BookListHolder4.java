/*
 * Fills a Book row with a cover, title, author, description and a five-star rating. A full bind
 * draws the text and then loads the cover. A refresh redraws only the text, so the cover keeps the
 * last loaded image. Destroy drops the cover view reference.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.NumberUtil;

public class BookListHolder4 extends AdapterViewHolder<Book, Void> {
    private final String logTag = BookListHolder4.class.getSimpleName();

    ImageView coverView;

    RatingBar ratingBar;

    TextView nameView, authorView, describeView;

    public BookListHolder4(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    @Override
    protected void onInitViews(View rootView) {
        coverView = find(R.id.item_uc_list_book_icon);
        ratingBar = find(R.id.item_uc_list_book_level);
        nameView = find(R.id.item_uc_list_book_name);
        authorView = find(R.id.item_uc_list_book_author);
        describeView = find(R.id.item_uc_list_book_describe);
    }

    @Override
    protected void onBindItem() {
        bindText();
        bindCover();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindText();
    }

    @Override
    protected void onDestroy() {
        onRecycleItem();
        coverView = null;
    }

    @Override
    protected void onResetViews() {

    }

    private void bindText() {
        Book book = getItem().getData();
        if (book == null)
            return;
        nameView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        describeView.setText(book.getBookDesc());

        // The star count is fixed at 5 on every bind. Any exception while rating is logged, and
        // the bar keeps its earlier value.
        try {
            ratingBar.setNumStars(5);
            // The 1f factor makes the halving a float division, so an average of 7 becomes 3.5
            // stars, kept to one decimal by NumberUtil.formatNumber.
            float star = NumberUtil.formatNumber(book.getBookAverageRating() * 1f / 2, 1);
            ratingBar.setRating(star);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindCover() {
        Book book = getItem().getData();
        try {
            // A null book or a failing URL lookup is caught and shows the default cover.
            ImageLoaderUtil.displayBookCover(book.getGenericBookCoverURL(), book, coverView);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the lookup or the load falls back to the bundled default cover.
            coverView.setImageResource(R.drawable.ic_book_default);
        }
    }
}
