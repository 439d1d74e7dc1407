/*
 * A row holder whose findViews, refresh and bindData are all empty.
 */
package app.ui.holder;

import android.view.View;

public class EmptyPlainHolder extends BaseItemHolder {

    @Override
    public void refresh() {

    }

    @Override
    public void findViews(View rootView) {

    }

    @Override
    public void bindData() {

    }
}
