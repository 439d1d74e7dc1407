/*
 * Adds nothing to EmptyRecyclerHolder; its constructor only passes the item view and context up.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

public class PlainContextHolder extends EmptyRecyclerHolder {
    public PlainContextHolder(View itemView, Context context) {
        super(itemView, context);
    }
}
