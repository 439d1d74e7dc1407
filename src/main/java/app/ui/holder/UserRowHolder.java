/*
 * Shows a FontOption's label in a row with the right arrow hidden. onRefreshView simply binds
 * again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.FontOption;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

public class UserRowHolder extends AdapterViewHolder<FontOption, Void> {

    TextView labelView;
    ImageView arrowView;

    public UserRowHolder(View parentView, Context context) {
        super(parentView, context);
    }

    @Override
    protected void onInitViews(View parentView) {
        labelView=(TextView) find(R.id.item_user_center_row_tv);
        arrowView=(ImageView) find(R.id.item_user_center_row_arrow_right);
    }

    @Override
    protected void onBindItem() {
        FontOption item=getItem().getData();
        labelView.setText(item.getLabel());
        // The arrow is hidden on every bind, so these rows never show it, whatever the layout
        // sets.
        arrowView.setVisibility(View.GONE);
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        onBindItem();
    }

    @Override
    protected void onDestroy() {
        labelView=null;
    }
}
