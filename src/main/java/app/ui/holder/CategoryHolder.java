/*
 * Shows the name of a PreferenceHeaderItem in a single text row; other data leaves the text
 * unchanged, and the reset, release and destroy hooks do nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.PreferenceHeaderItem;
import com.yc.mxxs.R;

public class CategoryHolder extends AdvBaseViewHolder {

    TextView nameView;

    public CategoryHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View root) {
        nameView = (TextView) findViewById(R.id.cat_name);
    }

    @Override
    protected void renderAdv() {
        Object obj = getAdvPos().getData();
        // The instanceof test also rejects null data, so an empty position renders nothing.
        if (obj instanceof PreferenceHeaderItem) {
            PreferenceHeaderItem headerItem = (PreferenceHeaderItem) obj;
            nameView.setText(headerItem.getName());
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
