/*
 * Shows a book's cover, title and author when the bound data is a BookSummary. Any other data
 * leaves the row unchanged. The cover path is turned into a full URL and loaded through
 * ImageLoaderUtil.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import app.api.ApiClient;
import app.bookmodel.BookSummary;

public class EverybodyLookHolder extends AdvBaseView {
    private ImageView coverView;
    private TextView titleView;
    private TextView authorView;

    public EverybodyLookHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void resetAdv() {
    }

    @Override
    protected void initView(View parentView) {
        coverView = (ImageView) findViewById(R.id.item_book_everybody_look_list_iv);
        titleView = (TextView) findViewById(R.id.item_book_everybody_look_list_title);
        authorView = (TextView) findViewById(R.id.item_book_everybody_look_list_author);
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void renderAdv() {
        // Guards the cast below, so a non-BookSummary item returns without touching any view.
        if (!(getAdvPos().getData() instanceof BookSummary)) {
            return;
        }
        BookSummary book = (BookSummary) getAdvPos().getData();
        titleView.setText(book.getTitle());
        authorView.setText(book.getAuthor());

        String imgUrl = null;
        try {
            // A conversion error is caught and leaves imgUrl null, which the blank check below
            // treats like a missing image.
            imgUrl = ApiClient.toGoodBooksUrl(book.getImg());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or whitespace-only URL skips the loader, so no request is made and the cover view
        // keeps its current image.
        if (imgUrl == null || imgUrl.trim().length() == 0)
            return;
        ImageLoaderUtil.displayBookSummaryImage(imgUrl, book, coverView);
    }
}
