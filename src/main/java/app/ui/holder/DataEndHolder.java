/*
 * Shows the description of a DataEndInfo in one TextView: initView looks the view up once, and
 * renderAdv fills it only when the bound data is a DataEndInfo, doing nothing for any other data.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.DataEndInfo;
import com.yc.mxxs.R;

public class DataEndHolder extends AdvBaseViewHolder {

    TextView descView;

    public DataEndHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        descView = (TextView) findViewById(R.id.layout_data_end_desc_tv);
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void renderAdv() {
        if(getAdvPos().getData() instanceof DataEndInfo){
            DataEndInfo loadAll = (DataEndInfo) getAdvPos().getData();
            descView.setText(loadAll.getDesc());
        }
    }

    @Override
    protected void releaseResources() {
        // Re-applies the current data's description rather than freeing anything, so after this
        // call the text still matches the bound item.
        renderAdv();
    }

    @Override
    protected void onDestroy() {

    }
}
