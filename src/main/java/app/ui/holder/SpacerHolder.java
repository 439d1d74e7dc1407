/*
 * Item holder with empty refresh, view lookup and binding, so its view is left as it is.
 */
package app.ui.holder;

import android.view.View;

public class SpacerHolder extends BaseItemHolder {
    @Override
    public void refresh() {

    }

    @Override
    public void findViews(View root) {

    }

    @Override
    public void bindData() {

    }
}
