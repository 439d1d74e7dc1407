/*
 * Adds nothing to EmptyRecyclerHolder; it only forwards its constructor arguments.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

public class EmptyRecyclerChildHolder extends EmptyRecyclerHolder {

    public EmptyRecyclerChildHolder(View itemView, Context context) {
        super(itemView, context);
    }
}
