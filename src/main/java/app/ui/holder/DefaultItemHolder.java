/*
 * A row holder that only forwards its constructor to EmptyRecyclerHolder.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

public class DefaultItemHolder extends EmptyRecyclerHolder {
    public DefaultItemHolder(View itemView, Context context) {
        super(itemView, context);
    }
}
