/*
 * Shows the text of a SearchKeyword as the title of a list row. Data of any other type leaves the
 * previous text in place.
 */
package app.ui.holder;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.SearchKeyword;
import com.yc.mxxs.R;

public class GlobalTitleHolder extends AdvBaseViewHolder {

    private AppCompatTextView titleView;

    public GlobalTitleHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View itemView) {
        titleView = (AppCompatTextView)findViewById(R.id.item_global_list_title_tv);
    }

    @Override
    protected void renderAdv() {
        // Only SearchKeyword data sets the text, so a recycled holder bound to other data keeps
        // its old title.
        if(getAdvPos().getData() instanceof SearchKeyword){
            SearchKeyword keyword = (SearchKeyword) getAdvPos().getData();
            titleView.setText(keyword.getStr());
        }
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void releaseResources() {
        // releaseResources runs renderAdv again, which sets the title from the current data once
        // more.
        renderAdv();
    }


}
