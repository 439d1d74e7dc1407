/*
 * Fills a list slot with no content: the view and context go to ItemViewHolderV3, and every
 * lifecycle hook, bindData included, does nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.ah3.ItemViewHolderV3;

public class SignPlaceholderHolder extends ItemViewHolderV3 {

    public SignPlaceholderHolder(View view, Context context) {
        super(view, context);
    }

    @Override
    protected void initView(View view) {

    }

    @Override
    protected void bindData() {

    }

    @Override
    protected void onRecycled() {

    }

    @Override
    protected void refreshData() {

    }
}
