/*
 * Item holder whose refresh, view lookup and binding all do nothing.
 */
package app.ui.holder;

import android.view.View;

public class BlankHolder extends BaseItemHolder {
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
