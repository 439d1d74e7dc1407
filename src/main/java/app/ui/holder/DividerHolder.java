/*
 * Holds an empty divider row with no binding: every lifecycle hook does nothing, and resetAdv only
 * calls renderAdv, which is also empty.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.base2.AdvBaseView;

public class DividerHolder extends AdvBaseView {

    public DividerHolder(View parent,Context context) {
        super(parent,context);
    }

    @Override
    protected void initView(View convertView) {

    }

    @Override
    protected void renderAdv() {

    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }
}
