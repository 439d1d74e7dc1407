/*
 * Holds a row for the item adapter without binding any data. refreshItem delegates to bindItem,
 * and bindItem, initViews and onItemRecycle are all empty.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.ah3.ItemViewHolderV3;

public class TagViewHolder extends ItemViewHolderV3 {
    private final String tag = TagViewHolder.class.getSimpleName();


    public TagViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initViews(View convertView) {

    }


    @Override
    protected void refreshItem() {
        bindItem();
    }

    @Override
    protected void bindItem() {

    }

    @Override
    protected void onItemRecycle() {

    }
}
