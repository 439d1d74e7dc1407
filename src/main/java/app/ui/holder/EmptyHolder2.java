/*
 * An item holder whose find, bind and refresh steps all do nothing, so its layout shows unchanged.
 */
package app.ui.holder;

import android.view.View;

public class EmptyHolder2 extends BaseItemHolder{


    @Override
    public void refresh() {

    }

    @Override
    public void findViews(View parentView) {

    }

    @Override
    public void bindData() {

    }
}
