/*
 * A recycler holder whose view binding, data binding, recycle and release steps are all empty, so
 * it draws nothing from its item.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

public class EmptyRecyclerHolder extends BaseRecyclerHolder {

    public EmptyRecyclerHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindData() {

    }

    @Override
    protected void bindViews(View view) {

    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void onRelease() {

    }
}
