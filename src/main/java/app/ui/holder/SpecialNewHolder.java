/*
 * Renders a series card from either SeriesInfo or BookSeries data, with a title, a description,
 * tag and order text, and up to three covers placed in the large, middle and small views in that
 * order. renderAdv and resetAdv both run bindItem. Covers load through loadBookCover, which uses a
 * book's cover URL, or through loadUrlCover, which converts a raw URL with ApiClient. Both loaders
 * share lastUrl to skip a repeated request. clearUnusedCovers then empties the slots past the
 * number loaded and resets lastUrl whenever fewer than three covers were used.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.Book;
import com.pelverix.model.SeriesInfo;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import java.util.List;

import app.api.ApiClient;
import app.bookmodel.BookSeries;
import commonutil.StringUtil;

public class SpecialNewHolder extends AdvBaseView {

    private ImageView smallCover;
    private ImageView middleCover;
    private ImageView largeCover;
    private TextView titleView;
    private TextView descView;
    private TextView authorView;
    private TextView tagView;
    private TextView orderView;
    /**
     * Holds the view id and cover URL of the last load requested, kept across bindings. A load is
     * skipped only when both the view and its URL equal this value.
     */
    private String lastUrl;


    public SpecialNewHolder(View itemView, Context context) {
        super(itemView, context);

    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void initView(View itemView) {
        middleCover = (ImageView) findViewById(R.id.item_book_special_new_middle_iv);
        smallCover = (ImageView) findViewById(R.id.item_book_special_new_small_iv);
        largeCover = (ImageView) findViewById(R.id.item_book_special_new_large_iv);
        titleView = (TextView) findViewById(R.id.item_book_special_new_title);
        descView = (TextView) findViewById(R.id.item_book_special_new_desc);
        authorView = (TextView) findViewById(R.id.item_book_special_new_author);
        tagView = (TextView) findViewById(R.id.item_book_special_new_category_tag);
        orderView = (TextView) findViewById(R.id.item_book_special_new_category_order);


        // The author view is hidden here, and bindItem never makes it visible.
        authorView.setVisibility(View.GONE);
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void renderAdv() {
        bindItem();
    }

    @Override
    protected void resetAdv() {
        bindItem();
    }


    private void bindItem() {

        Object item = getAdvPos().getData();
        // Null data returns before any view changes, so the previous binding stays on screen.
        if (item == null)
            return;

        if (item instanceof SeriesInfo) {
            SeriesInfo info = (SeriesInfo) item;
            String seriesName = info.getSeriesName();
            titleView.setText(seriesName);

            this.descView.setText(info.getSeriesDesc());

            // SeriesInfo has no tag. orderView's visibility is not set in this branch, so it keeps
            // whatever state the previous binding left.
            tagView.setVisibility(View.GONE);

            // The favourite count is followed by a fixed suffix. For example, a count of 12 gives
            // "12人收藏".
            String order = info.getFavouritedNum() + "人收藏";
            orderView.setText(order);
            List<Book> books = info.getBookInfos();
            if (books != null && books.size() > 0) {
                // At most three covers load. With two books only the large and middle views load;
                // the small view is cleared.
                int bookSize = 3;
                if (books.size() < bookSize)
                    bookSize = books.size();

                for (int i = 0; i < bookSize; i++) {
                    Book book = books.get(i);
                    if (i == 0) {
                        loadBookCover(book, largeCover);
                    }
                    if (i == 1) {
                        loadBookCover(book, middleCover);
                    }
                    if (i == 2) {
                        loadBookCover(book, smallCover);
                    }

                }
            }
            // The argument is the number of slots filled. For example, 5 books give 3 and nothing
            // is cleared. 1 book gives 1, which clears the middle and small views and resets
            // lastUrl. A null list gives 0 and clears all three views.
            clearUnusedCovers(books == null ? 0 : Math.min(books.size(), 3));
        } else if (item instanceof BookSeries) {
            BookSeries bookseSeries = (BookSeries) item;
            String seriesName = bookseSeries.getName();
            titleView.setText(seriesName);
            this.descView.setText(bookseSeries.getDesc());

            String tag = bookseSeries.getTag();
            // The tag view is shown only when the tag is non-empty, and it is hidden otherwise.
            if (StringUtil.isEmpty(tag)) {
                tagView.setVisibility(View.GONE);
            } else {
                tagView.setText(tag);
                tagView.setVisibility(View.VISIBLE);
            }
            String order = bookseSeries.getOrderDesc();
            // The order text likewise hides its view when it is empty.
            if (StringUtil.isEmpty(order)) {
                orderView.setVisibility(View.GONE);
            } else {
                orderView.setText(order);
                orderView.setVisibility(View.VISIBLE);
            }

            List<String> urls = bookseSeries.getUrls();

            // URLs fill the slots in the same large, middle, small order as the books, capped at
            // three.
            if (urls != null && urls.size() > 0) {
                int urlSize = 3;
                if (urls.size() < urlSize)
                    urlSize = urls.size();

                for (int i = 0; i < urlSize; i++) {
                    String imgUrl = urls.get(i);
                    if (i == 0) {
                        loadUrlCover(imgUrl, largeCover);
                    }
                    if (i == 1) {
                        loadUrlCover(imgUrl, middleCover);
                    }
                    if (i == 2) {
                        loadUrlCover(imgUrl, smallCover);
                    }

                }
            }
            // A null URL list clears all three covers, the same as an empty one.
            clearUnusedCovers(urls == null ? 0 : Math.min(urls.size(), 3));

        }
    }

    private void loadBookCover(Book item, ImageView coverView) {
        try {
            String goodBooksUrl = item
                    .getGenericBookCoverURL();
            // The key joins the view id and the URL, so the same URL in a different slot still
            // loads.
            String key = coverView.getId() + "|" + goodBooksUrl;
            if (StringUtil.isEmpty(lastUrl) || !lastUrl.equals(key)) {
                ImageLoaderUtil.displayBookCover(
                        goodBooksUrl,
                        item, coverView);
                // lastUrl is updated only after the display call returns without an exception.
                // After a failure the next bind tries the load again.
                lastUrl = key;
            }
        } catch (Exception e) {
            // Any exception while reading the URL, building the key or starting the load shows the
            // default drawable instead.
            coverView.setImageResource(R.drawable.ic_book_default);
        }
    }

    private void loadUrlCover(String url, ImageView coverView) {
        try {
            // The raw URL is converted before the key is built, so the comparison uses the
            // converted form.
            String newUrl=ApiClient.toGoodBooksUrl(url);
            String key = coverView.getId() + "|" + newUrl;
            if (StringUtil.isEmpty(lastUrl) || !lastUrl.equals(key)) {
                ImageLoaderUtil.displayDefaultImage(newUrl
                        ,url, coverView, R.drawable.ic_book_default);
                lastUrl = key;
            }
        } catch (Exception e) {
            coverView.setImageResource(R.drawable.ic_book_default);
        }
    }

    private void clearUnusedCovers(int used) {
        // Each threshold clears one slot. used = 0 clears all three views, and used = 2 clears
        // only the small one. lastUrl is reset whenever the small slot is cleared.
        if (used < 1) largeCover.setImageDrawable(null);
        if (used < 2) middleCover.setImageDrawable(null);
        if (used < 3) {
            smallCover.setImageDrawable(null);
            lastUrl = null;
        }
    }
}
