/*
 * A recycler row holder that only forwards its constructor to EmptyRecyclerHolder.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

public class HotItemHolder extends EmptyRecyclerHolder {
    public HotItemHolder(View itemView, Context context) {
        super(itemView, context);
    }
}
