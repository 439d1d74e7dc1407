/*
 * Shows a recommended book as a grid cell of title and cover, both read from a BookSummary value;
 * any other value type leaves the cell untouched. renderAdv binds the title and then the cover,
 * while resetAdv re-binds only the title and leaves the cover as last loaded.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;
import app.api.ApiClient;
import app.bookmodel.BookSummary;

public class RecommendGridViewHolder extends AdvBaseView {
    public RecommendGridViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    private ImageView iconView;
    private TextView titleView;

    @Override
    protected void initView(View itemView) {
        iconView=(ImageView)findViewById(R.id.item_book_search_recommend_grid_icon);
        titleView=(TextView) findViewById(R.id.item_book_search_recommend_grid_title);
    }

    @Override
    protected void renderAdv() {
        bindTitle();
        bindIcon();
    }

    private void bindTitle(){
        if(getAdvPos().getValue() instanceof BookSummary){
            BookSummary bookSummary=(BookSummary) getAdvPos().getValue();
            titleView.setText(bookSummary.getTitle());
        }
    }

    private void bindIcon(){
        if(getAdvPos().getValue() instanceof BookSummary){
            BookSummary bookSummary=(BookSummary) getAdvPos().getValue();
            // Without an image path no load starts, so the cell keeps its earlier cover.
            if(StringUtil.isNotEmpty(bookSummary.getImg())) {
                // The stored path goes through ApiClient.toGoodBooksUrl, and the BookSummary is
                // passed to the loader along with it.
                ImageLoaderUtil.displayBookSummaryImage(ApiClient.toGoodBooksUrl(bookSummary.getImg()),bookSummary,iconView);
            }
        }
    }

    @Override
    protected void resetAdv() {
        bindTitle();
    }

    @Override
    protected void onRecycle() {

    }


    @Override
    protected void releaseResources() {

    }
}
