/*
 * An item holder that renders nothing: it only passes the view and context to ItemViewHolderV3,
 * and each of its four lifecycle hooks is empty.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.ah3.ItemViewHolderV3;

public class BlankHolder3 extends ItemViewHolderV3 {

    public BlankHolder3(View view, Context context) {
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
