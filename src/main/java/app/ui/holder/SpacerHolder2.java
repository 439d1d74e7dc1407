/*
 * Takes up a list row with only its layout; every hook, from bindViews to onDetach, is empty, so
 * nothing is ever bound or refreshed.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

public class SpacerHolder2 extends BaseRecyclerHolder {

    public SpacerHolder2(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View rootView) {

    }

    @Override
    protected void refresh() {

    }

    @Override
    protected void onDetach() {

    }

    @Override
    protected void refreshTitles() {

    }

}
