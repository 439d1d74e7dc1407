/*
 * AdvBaseView subclass whose overrides are all empty, so it renders nothing, keeps no state and
 * only hands the view and context to the AdvBaseView constructor.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.base2.AdvBaseView;

public class BlankHolder2 extends AdvBaseView {

    public BlankHolder2(View originView, Context context) {
        super(originView, context);
    }

    @Override
    protected void renderAdv() {
    }

    @Override
    protected void initView(View originView) {

    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {

    }

}
