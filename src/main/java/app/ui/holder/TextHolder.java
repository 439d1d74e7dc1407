/*
 * Sets text on a row whose root view is itself the TextView, using the string from a model object
 * that shares this class's simple name, hence the fully qualified type.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.ah3.ItemViewHolderV3;

public class TextHolder extends ItemViewHolderV3 {

    private TextView textView;

    public TextHolder(View view, Context context) {
        super(view, context);
        // The cast happens here, not in initView. A root view that is not a TextView throws
        // ClassCastException.
        textView = (TextView) view;
    }

    @Override
    protected void initView(View view) {

    }

    @Override
    protected void bindData() {
        Object data = getEntry().getData();
        if (data instanceof com.pelverix.model.TextHolder) {
            com.pelverix.model.TextHolder holder = (com.pelverix.model.TextHolder) data;
            textView.setText(holder.getStr());
        }
    }

    @Override
    protected void onRecycled() {

    }

    @Override
    protected void refreshData() {

    }
}
