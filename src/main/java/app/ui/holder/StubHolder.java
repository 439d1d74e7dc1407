/*
 * Holds a list row's layout without any behaviour: bindViews, refresh, refreshTitles and onDetach
 * all do nothing, so the row stays as inflated.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

public class StubHolder extends BaseRecyclerHolder {


    public StubHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View rootView) {

    }

    @Override
    protected void refresh() {

    }


    @Override
    protected void refreshTitles() {
    }

    @Override
    protected void onDetach() {

    }

}
