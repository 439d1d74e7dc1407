/*
 * A row holder whose view lookup, refresh and bind steps all do nothing.
 */
package app.ui.holder;

import android.view.View;

public class EmptyBookHolder extends BaseItemHolder {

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
