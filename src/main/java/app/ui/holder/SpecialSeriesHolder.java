/*
 * Shows a SeriesInfo card with its title and either one series image or up to three book covers in
 * a child row. onInitViews looks up the views and sizes the content area to the screen width minus
 * 10dp on each side, with the height at 3/7 of that width. onBindItem binds both the title and the
 * covers, while onRefreshView rebinds only the title.
 */
package app.ui.holder;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.pelverix.model.SeriesInfo;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import java.util.List;

import viewholder.AdapterViewHolder;
import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.StringUtil;

public class SpecialSeriesHolder extends AdapterViewHolder<SeriesInfo, Void> {

    ImageView coverView;
    ImageView subCover1;
    ImageView subCover2;
    ImageView subCover3;
    TextView titleView;
    LinearLayout contentLayout;
    LinearLayout childLayout;

    public SpecialSeriesHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View root) {
        coverView = (ImageView) find(R.id.item_book_list_iv);
        titleView = (TextView) find(R.id.item_book_list_title);
        subCover1 = (ImageView) find(R.id.item_book_list_iv_1);
        subCover2 = (ImageView) find(R.id.item_book_list_iv_2);
        subCover3 = (ImageView) find(R.id.item_book_list_iv_3);
        contentLayout = (LinearLayout) find(R.id.item_book_special_list_content_layout);
        childLayout = (LinearLayout) find(R.id.item_book_special_list_content_layout_child);

        Display display = DensityUtil.getDisplay(getMyContext());
        // For example, a 1080px-wide screen at density 3 has 10dp = 30px, so the width is 1080 -
        // 60 = 1020. The height is 1020 * 3 / 7 = 437 after integer division.
        int width = display.getWidth() - (DensityUtil.dip2px(getMyContext(), 10)) * 2;
        int height = width * 3 / 7;
        BitmapUtils.setLayoutParamsByPX(contentLayout, width, height);
    }

    @Override
    protected void onBindItem() {
        bindTitle();
        bindCovers();
    }

    @Override
    protected void onRefreshView() {
        bindTitle();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {
        // After onDestroy the cover and title views are null, so a later bindTitle or bindCovers
        // would throw NullPointerException.
        onRecycleItem();
        coverView = null;
        titleView = null;
    }

    private void bindTitle() {
        SeriesInfo item = getItem().getData();
        titleView.setText(item.getSeriesName());
    }

    private void bindCovers() {
        SeriesInfo item = getItem().getData();
        // The generic URL is computed with argument 1 before the check, but only the single-image
        // branch uses it.
        String genericUrlReal = item.getGenericImageURL(1);
        // An empty image URL selects the three-slot layout. Otherwise the single cover is shown
        // from getGenericImageURL(1), not from getImageUrl.
        if (StringUtil.isEmpty(item.getImageUrl())) {
            coverView.setVisibility(View.GONE);
            childLayout.setVisibility(View.VISIBLE);
            List<Book> books = item.getBookInfos();
            ImageView[] list = new ImageView[]{subCover1, subCover2, subCover3};
            // All three slots are cleared first, so a reused holder never shows covers left from
            // an earlier series.
            for (ImageView slot : list) {
                slot.setImageDrawable(null);
            }
            if (books != null && books.size() > 0) {
                int count = 0;
                // Books without a cover URL are skipped and don't use a slot. For example, books
                // [no url, A, B] put A in subCover1 and B in subCover2. Unfilled slots are left
                // empty.
                for (Book book : books) {
                    String genericUrl = book.getGenericBookCoverURL();
                    if (StringUtil.isEmpty(genericUrl)) {
                        continue;
                    }

                    if (count < 3) {
                        ImageLoaderUtil.displayBookCover(genericUrl,
                                book, list[count]);
                    }
                    // count advances only for books that have a URL, and the loop stops after the
                    // third cover is placed.
                    count++;
                    if (count >= 3) {
                        break;
                    }
                }
            }
        } else {
            coverView.setVisibility(View.VISIBLE);
            childLayout.setVisibility(View.GONE);
            ImageLoaderUtil.displaySeriesImage(genericUrlReal, item,
                    coverView);
        }
    }
}
