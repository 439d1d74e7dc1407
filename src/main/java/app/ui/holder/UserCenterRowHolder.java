/*
 * Fills a menu row from a MenuItem: its text, an optional right arrow, and a highlight colour when
 * the item is selected. The arrow and colour are set only on a full bind.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.MenuItem;
import com.yc.mxxs.R;

public class UserCenterRowHolder extends AdapterViewHolder<MenuItem, Void> {

    TextView titleView;
    ImageView arrowView;

    public UserCenterRowHolder(View rootView, Context ctx) {
        super(rootView, ctx);

    }

    @Override
    protected void onInitViews(View rootView) {
        titleView = find(R.id.item_user_center_row_tv);
        arrowView = find(R.id.item_user_center_row_arrow_right);
    }

    @Override
    protected void onBindItem() {
        MenuItem menuItem = getItem().getData();
        titleView.setText(menuItem.getText());
        if (menuItem.isShowArraw()) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
        // col_18B0F4 marks the selected item; every other item uses col_525252, and both branches
        // set a colour so reused rows reset.
        if (menuItem.isSelected()) {
            titleView.setTextColor(getMyContext().getResources().getColor(R.color.col_18B0F4));
        } else {
            titleView.setTextColor(getMyContext().getResources().getColor(R.color.col_525252));
        }
    }

    /**
     * A refresh updates only the text, so changes to selection or arrow need a full bind to
     * appear.
     */
    @Override
    protected void onRefreshView() {
        MenuItem menuItem = getItem().getData();
        titleView.setText(menuItem.getText());
    }

    @Override
    protected void onRecycleItem() {
    }

    /**
     * Only titleView is released; arrowView stays referenced.
     */
    @Override
    protected void onDestroy() {
        titleView = null;
    }

    @Override
    protected void onResetViews() {

    }

}
