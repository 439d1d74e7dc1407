/*
 * Gives an AdvBaseView holder with empty render, init, recycle, reset and release hooks, so the
 * row keeps exactly the layout it was inflated with and ignores its bound data.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.base2.AdvBaseView;

public class BlankRowHolder extends AdvBaseView {

    public BlankRowHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void renderAdv() {

    }

    @Override
    protected void initView(View convertView) {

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
