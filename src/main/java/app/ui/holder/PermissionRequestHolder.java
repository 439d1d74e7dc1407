/*
 * Shows the text of a SearchKeyword in a single title view; null data or data of any other type
 * leaves the title unchanged.
 */
package app.ui.holder;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.SearchKeyword;
import com.yc.mxxs.R;

public class PermissionRequestHolder extends AdvBaseViewHolder {

    private AppCompatTextView titleText;

    public PermissionRequestHolder(View itemView, Context context) {
        super(itemView, context);

    }

    @Override
    protected void initView(View root) {
        this.titleText = (AppCompatTextView) findViewById(R.id.item_permission_request_title_tv);
    }

    @Override
    protected void renderAdv() {
        Object object=getAdvPos().getData();
        if(object instanceof SearchKeyword){
            SearchKeyword searchKeyword = (SearchKeyword) (getAdvPos().getData());
            titleText.setText(searchKeyword.getStr());
        }
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {
        // Releasing renders the current keyword again instead of freeing anything, so the title is
        // refreshed from the position's data.
        renderAdv();
    }

    @Override
    protected void onDestroy() {

    }
}
