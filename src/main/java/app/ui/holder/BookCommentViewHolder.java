/*
 * Binds one BookReview to a list row: onInitViews finds the user, rating, content and date views,
 * onBindItem fills them from the item's data, and onRefreshView rebinds the same way.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelverix.model.BookReview;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

/**
 * 书评: who wrote it, the rating, the text and the date.
 */
public class BookCommentViewHolder extends AdapterViewHolder<BookReview, Void> {

    private TextView userView, contentView, dateView;
    private RatingBar ratingBar;

    public BookCommentViewHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void onInitViews(View root) {
        userView = find(R.id.item_book_comments_user);
        ratingBar = find(R.id.item_book_comments_rating);
        contentView = find(R.id.item_book_comments_content);
        dateView = find(R.id.item_book_comments_date);
    }

    @Override
    protected void onBindItem() {
        // Uses the view fields set in onInitViews, so it depends on that having run for this
        // holder.
        BookReview review = item.getData();
        userView.setText(review.getBookCommentsByUserID());
        ratingBar.setRating(review.getBookRating());
        contentView.setText(review.getBookComments());
        dateView.setText(review.getBookCommentsDate());
    }

    @Override
    protected void onRefreshView() {
        // Refreshing repeats the full bind, so every view is rewritten from the current data.
        onBindItem();
    }

    /**
     * Nothing is released on recycle, reset or destroy; the views keep their last text until the
     * next bind.
     */
    @Override
    protected void onRecycleItem() {
    }

    @Override
    protected void onResetViews() {
    }

    @Override
    protected void onDestroy() {
    }
}
