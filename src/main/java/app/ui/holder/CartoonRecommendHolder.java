/*
 * Shows one recommended comic with its cover and title, taken from a BookSummary. When the image
 * path is empty, a default drawable is used. Otherwise the path is turned into a full URL through
 * ApiClient and handed to the image loader.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import app.api.ApiClient;
import app.bookmodel.BookSummary;

import commonutil.StringUtil;

/**
 * 漫画阅读推荐
 */
public class CartoonRecommendHolder extends AdvBaseViewHolder {

    private ImageView coverView;
    private TextView titleView;

    public CartoonRecommendHolder(View itemView, Context myContext) {
        super(itemView, myContext);
    }

    @Override
    protected void initView(View itemView) {
        this.coverView = (ImageView) findViewById(R.id.item_cartoon_recommend_recycler_img);
        this.titleView = (TextView) findViewById(R.id.item_cartoon_recommend_recycler_text);
    }

    @Override
    protected void renderAdv() {
        // A null item, or data that is not a BookSummary, leaves the cell unchanged.
        if (getAdvPos() == null) return;
        Object data = getAdvPos().getData();

        if (!(data instanceof BookSummary)) return;

        BookSummary bookSummary = (BookSummary) data;

        titleView.setText(bookSummary.getTitle());

        String img = bookSummary.getImg();

        // With an empty image path, the method sets the default cover and stops, so the recycled
        // view does not keep the previous book's cover.
        if (StringUtil.isEmpty(img)) {
            this.coverView.setImageResource(R.drawable.ic_book_default);
            return;
        }

        // Any exception from building the URL or starting the load is printed and swallowed. The
        // rest of the cell is already bound by then.
        try {

            ImageLoaderUtil.displayBookSummaryImage(ApiClient.toGoodBooksUrl(img), bookSummary, coverView);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onDestroy() {

    }

}
