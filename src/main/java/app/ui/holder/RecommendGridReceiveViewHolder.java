/*
 * Shows a recommended book cell with a title and cover from a BookSummary, plus a receive button
 * whose visibility is fixed by the grid type given at construction. The holder is its own click
 * listener, so a tap on the button is forwarded, together with getPosition(), to the item click
 * listener of the bound position. resetAdv re-renders both title and cover.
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

public class RecommendGridReceiveViewHolder extends AdvBaseView implements View.OnClickListener {


    public RecommendGridReceiveViewHolder(View itemView, Context context,int gridType) {
        super(itemView, context);
        // Stored for initView, which sets the button's visibility from it.
        this.gridType=gridType;
    }

        private int gridType;

        private ImageView iconView;
        private TextView titleView;
        private TextView receiveButton;
        @Override
        protected void initView(View itemView) {
            iconView=(ImageView)findViewById(R.id.item_book_search_recommend_grid_icon2);
            titleView=(TextView) findViewById(R.id.item_book_search_recommend_grid_title2);
            receiveButton=(TextView) findViewById(R.id.item_book_search_recommend_grid_receive);
            // The listener is attached once, at view lookup rather than per bind, so a click reads
            // whichever position is bound at that moment.
            receiveButton.setOnClickListener(this);
            // the receive button is only shown for grid type 1
            if(gridType==1){
                receiveButton.setVisibility(View.VISIBLE);
            }else{
                receiveButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if(v==receiveButton){
                // If the bound position has no listener, the tap does nothing.
                if(getAdvPos().getOnItemClickListener()!=null) {
                    getAdvPos().getOnItemClickListener().onItemClick(getAdvPos(), v, getPosition());
                }
            }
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
                // An empty image path starts no load, so the view keeps whatever image it already
                // holds.
                if(StringUtil.isNotEmpty(bookSummary.getImg())) {
                    ImageLoaderUtil.displayBookSummaryImage(ApiClient.toGoodBooksUrl(bookSummary.getImg()),bookSummary,iconView);
                }
            }
        }

        @Override
        protected void resetAdv() {
            renderAdv();
        }

        @Override
        protected void onRecycle() {

        }
        @Override
        protected void releaseResources() {

        }
}
