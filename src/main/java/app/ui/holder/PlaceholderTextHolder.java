/*
 * Shows a search keyword's text in a single title view and renders it again the same way on reset.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.SearchKeyword;
import com.yc.mxxs.R;

public class PlaceholderTextHolder extends AdvBaseView {

    private TextView titleTv;

    public PlaceholderTextHolder(View originView,Context context) {
        super(originView, context);
    }

    @Override
    protected void initView(View originView) {
        titleTv=(TextView)findViewById(R.id.item_ph_title_tv);
    }

    @Override
    protected void renderAdv() {
        // Only SearchKeyword data is bound; instanceof is false for null, and any other data
        // leaves the previous title unchanged.
        if(getAdvPos().getData() instanceof SearchKeyword) {
            SearchKeyword keyword = (SearchKeyword) getAdvPos().getData();
            if(keyword == null) return;
            titleTv.setText(keyword.getStr());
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
