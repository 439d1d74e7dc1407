/*
 * Fills two text views with a TitleDescItem's title and description.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.pelverix.model.TitleDescItem;
import com.yc.mxxs.R;

public class HotBook09Holder extends BaseItemHolder<TitleDescItem> {

    TextView titleView, descView;

    @Override
    public void findViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.item_hot_09_tv);
        descView = (TextView) rootView.findViewById(R.id.item_hot_09_tv_right);
    }

    /**
     * All drawing happens here, not in the empty bindData; findViews must run first or both text
     * views are null.
     */
    @Override
    public void refresh() {
        TitleDescItem bookItem = getData();
        titleView.setText(bookItem.getTitle());
        descView.setText(bookItem.getDesc());
    }

    @Override
    public void bindData() {

    }
}
