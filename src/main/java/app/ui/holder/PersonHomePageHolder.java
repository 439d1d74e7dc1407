/*
 * Shows a book cover and title in a cell whose cover size is fixed at construction. initViews
 * sizes the cover once from the given width; a bind sets the title and starts the cover load,
 * while a refresh resets only the title. A null item or book makes the bind return early.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.adapterv1.BaseViewHolder;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import commonutil.BitmapUtils;
import com.yc.mxxs.R;

public class PersonHomePageHolder extends BaseViewHolder<Book, Void> {

    ImageView coverView;

    TextView titleView;

    private final int coverWidth;

    private final String tag = PersonHomePageHolder.class.getSimpleName();

    public PersonHomePageHolder(View itemView, Context context, int coverWidth) {
        super(itemView, context);
        this.coverWidth = coverWidth;
    }

    @Override
    protected void initViews(View root) {
        this.coverView = (ImageView) this.findView(R.id.item_person_home_page_iv);
        this.titleView = (TextView) this.findView(R.id.item_person_home_page_title_and_author);
        // Height is 1.3 times the width, rounded: a width of 100 pixels gives a 130 pixel tall
        // cover.
        int coverHeight = Math.round(coverWidth * 1.3f);
        BitmapUtils.setLayoutParamsByPX(coverView, coverWidth, coverHeight);
    }

    @Override
    protected void bindItem() {
        if (this.getItem() == null || this.getItem().getData() == null) {
            return;
        }
        this.bindTitle();
        this.bindCover();
    }

    @Override
    protected void resetViews() {

    }

    @Override
    protected void recycleItem() {

    }

    @Override
    protected void refreshView() {
        // refreshView has no null check, so the item and its book must be present when it runs.
        bindTitle();
    }

    @Override
    protected void destroyViews() {

    }

    private void bindTitle() {
        Book data = this.getItem().getData();
        titleView.setText(data.getBookTitle());
    }

    private void bindCover() {
        Book data = this.getItem().getData();
        // The default image is set before the load so a reused cell shows it until the loader
        // replaces it.
        coverView.setImageResource(R.drawable.ic_book_default);
        ImageLoaderUtil.displayBookCover(data.getBookCoverURL(), data, coverView);
    }
}
