/*
 * Supplies an AdvBaseViewHolder whose init, reset, render, release and destroy hooks are all
 * empty, so the row shows only its inflated layout and never reads the bound data.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.base2.AdvBaseViewHolder;

public class BlankTextHolder extends AdvBaseViewHolder {

    public BlankTextHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {

    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void renderAdv() {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onDestroy() {

    }
}
