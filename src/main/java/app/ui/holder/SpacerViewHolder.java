/*
 * Occupies a list position without showing content. All five lifecycle hooks are empty, so nothing
 * is bound, reset or released for the attached value.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.base2.AdvBaseView;

public class SpacerViewHolder extends AdvBaseView {


    public SpacerViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void renderAdv() {

    }

    @Override
    protected void initView(View itemView) {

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
