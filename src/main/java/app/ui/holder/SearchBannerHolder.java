/*
 * Binds one search-result row whose data is a QueryItem: a description, a read count and a rounded
 * cover image, plus a read-origin button whose click is passed on to the row's item click
 * listener. renderAdv fills both the text and the cover, while resetAdv refreshes only the text,
 * so the cover from the last full render stays in place. Rows whose data is not a QueryItem are
 * left untouched.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.QueryItem;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.widget.RoundImageView;
import com.yc.mxxs.R;
import commonutil.DensityUtil;
import commonutil.StringUtil;
import app.api.ApiClient;

public class SearchBannerHolder extends AdvBaseView implements View.OnClickListener {

    private RoundImageView coverImage;

    private TextView descView;

    private TextView readNumView;

    private TextView readOriginButton;

    public SearchBannerHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        coverImage = (RoundImageView) findViewById(R.id.item_book_search_banner_iv);
        descView = (TextView) findViewById(R.id.item_book_search_banner_desc);
        readNumView = (TextView) findViewById(R.id.item_book_search_banner_read_num);
        readOriginButton = (TextView) findViewById(R.id.item_book_search_banner_read_ori);
        // The holder handles the click itself; onClick compares the source against this button, so
        // only this view triggers the listener.
        readOriginButton.setOnClickListener(this);
    }

    @Override
    protected void renderAdv() {
        bindReadInfo();
        bindCover();
    }

    private void bindReadInfo() {
        if(getAdvPos().getData() instanceof QueryItem){
            QueryItem queryItem= (QueryItem) getAdvPos().getData();
            descView.setText(queryItem.getDesc());
            int readNum=queryItem.getReadNum();
            // Counts below 10000 are shown as a plain integer, e.g. 9999 gives "9999人阅读".
            if(readNum>=10000){
                readNumView.setText(formatReadCount(readNum));
            }else{
                readNumView.setText(String.format("%d人阅读",readNum));
            }
        }
    }

    // counts from 10000 on are shown in units of ten thousand
    private String formatReadCount(int readCount){
        // The count is divided by 10000f and rounded to one decimal: 12345 gives "1.2W人阅读", and
        // 99999 rounds up to "10.0W人阅读".
        return String.format("%.1fW人阅读",readCount/10000f);
    }

    private void bindCover() {
        if (getAdvPos().getData() instanceof QueryItem) {
            // The 8dp corner radius is converted to pixels for the current screen density before
            // it is applied.
            coverImage.setBorderRadius(DensityUtil.dip2px(getContext(), 8));
            QueryItem queryItem = (QueryItem) getAdvPos().getData();
            String url = queryItem.getImg();
            if (StringUtil.isEmpty(url)) {
                coverImage.setImageDrawable(null);
                return;
            }
            ImageLoaderUtil.displayImage(ApiClient.toGoodBooksUrl(url), coverImage);
        }
    }

    @Override
    protected void resetAdv() {
        bindReadInfo();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onClick(View v) {
        if (v == readOriginButton) {
            if(getAdvPos().getItemClickListener()!=null){
                // Passes the inherited row position so the listener knows which row's button was
                // clicked.
                getAdvPos().getItemClickListener().onItemClick(getAdvPos(),v,position);
            }
        }
    }
}
