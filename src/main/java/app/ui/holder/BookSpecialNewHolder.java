/*
 * Renders a book series card from the item at the current adv position, which may be a SeriesInfo
 * or a BookSeries. renderAdv and resetAdv both call bindSeries. It fills the title and
 * description, then either the favourite count or the series tag and order text, and then up to
 * three cover images placed large, middle and small in list order. SeriesInfo covers come from
 * each Book through loadCover, and BookSeries covers are plain URL strings loaded through loadUrl.
 * Any other item type leaves every view unchanged.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.pelverix.model.SeriesInfo;
import app.bookmodel.BookSeries;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import app.api.ApiClient;
import commonutil.StringUtil;

import java.util.List;

public class BookSpecialNewHolder extends ShelfTimeHolder {
    private TextView titleView;
    private TextView descView;

    private ImageView largeImage;
    private ImageView smallImage;
    private ImageView middleImage;

    private TextView authorView;

    private TextView tagView;

    private TextView orderView;

    public BookSpecialNewHolder(View view, Context context) {
        super(view, context);
    }

    @Override
    protected void initView(View view) {
        middleImage=findViewById(R.id.item_book_special_new_middle_iv);
        smallImage=findViewById(R.id.item_book_special_new_small_iv);
        largeImage=findViewById(R.id.item_book_special_new_large_iv);
        titleView=findViewById(R.id.item_book_special_new_title);
        descView=findViewById(R.id.item_book_special_new_desc);
        authorView=findViewById(R.id.item_book_special_new_author);
        tagView=findViewById(R.id.item_book_special_new_category_tag);
        orderView=findViewById(R.id.item_book_special_new_category_order);
        // The author line is hidden once here and no bind shows it again, so this card never
        // displays an author.
        authorView.setVisibility(View.GONE);
    }

    @Override
    protected void renderAdv() {
        bindSeries();
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void resetAdv() {
        bindSeries();
    }

    @Override
    protected void onDestroy() {

    }


    private void bindSeries() {
        Object object = getAdvPos().getItem();
        if (object instanceof SeriesInfo) {
            SeriesInfo seriesInfo = (SeriesInfo) object;
            titleView.setText(seriesInfo.getSeriesName());
            descView.setText(seriesInfo.getSeriesDesc());
            // The count is joined with the text 人收藏, so a favourite count of 12 gives "12人收藏". The
            // view is made visible on every bind because a BookSeries bind may have hidden it
            // earlier.
            String orderDesc = seriesInfo.getFavouritedNum() + "人收藏";
            orderView.setText(orderDesc);
            orderView.setVisibility(View.VISIBLE);
            List<Book> itemInfos = seriesInfo.getBookInfos();
            if (itemInfos != null && itemInfos.size() > 0) {
                // At most three covers are shown: 5 books give a loopCount of 3, and 2 books give
                // 2. With fewer than three items, the later image views are not set in this bind
                // and keep what they showed before.
                int loopCount = 3;
                if (itemInfos.size() < 3) {
                    loopCount = itemInfos.size();
                }
                Book item;
                for (int i = 0; i < loopCount; i++) {
                    item = itemInfos.get(i);
                    if (i == 0) {
                        loadCover(item, largeImage);
                    }
                    if (i == 1) {
                        loadCover(item, middleImage);
                    }
                    if (i == 2) {
                        loadCover(item, smallImage);
                    }
                }
            }
            // SeriesInfo has no tag, so the tag is hidden here to clear one that an earlier
            // BookSeries bind may have left visible.
            tagView.setVisibility(View.GONE);
        } else if (object instanceof BookSeries) {
            BookSeries bookSeries = (BookSeries) object;
            titleView.setText(bookSeries.getName());
            descView.setText(bookSeries.getDesc());
            String tag = bookSeries.getTag();
            // The tag and the order text each show only when non-empty and are hidden otherwise,
            // so a recycled card does not keep the previous series' values.
            if (StringUtil.isEmpty(tag)) {
                tagView.setVisibility(View.GONE);
            } else {
                tagView.setText(tag);
                tagView.setVisibility(View.VISIBLE);
            }
            String orderDesc = bookSeries.getOrderDesc();
            if (StringUtil.isEmpty(orderDesc)) {
                orderView.setVisibility(View.GONE);
            } else {
                orderView.setText(orderDesc);
                orderView.setVisibility(View.VISIBLE);
            }
            List<String> list = bookSeries.getUrls();
            if (list != null && list.size() > 0) {
                int loopCount = 3;
                if (list.size() < 3) {
                    loopCount = list.size();
                }
                String url;
                for (int i = 0; i < loopCount; i++) {
                    url = list.get(i);
                    if (i == 0) {
                        loadUrl(url, largeImage);
                    }
                    if (i == 1) {
                        loadUrl(url, middleImage);
                    }
                    if (i == 2) {
                        loadUrl(url, smallImage);
                    }
                }
            }
        }
    }

    /**
     * Any exception while reading the cover URL or starting the load puts the default book cover
     * on that view.
     */
    private void loadCover(Book item,ImageView imgView){
        try {
            String url = item.getGenericBookCoverURL();
            ImageLoaderUtil.displayBookCover(url, item, imgView);
        } catch (Exception e) {
            imgView.setImageResource(R.drawable.ic_book_default);
        }
    }

    /**
     * The raw url goes to displayDefaultImage alongside the converted one. On an exception the
     * default book cover is set directly.
     */
    private void loadUrl(String url,ImageView imgView){
        try {
            String fullUrl = ApiClient.toGoodBooksUrl(url);
            // The full URL is loaded into the view on every bind.
            ImageLoaderUtil.displayDefaultImage(fullUrl, url, imgView, R.drawable.ic_book_default);
        } catch (Exception e) {
            imgView.setImageResource(R.drawable.ic_book_default);
        }
    }

}
