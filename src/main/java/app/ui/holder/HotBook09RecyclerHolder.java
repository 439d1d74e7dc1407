/*
 * Recycler version of the TitleDescItem row: bindViews looks up the two text views once, and
 * bindData fills them with the title and description read through the current ListItemModel
 * wrapper.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.model.TitleDescItem;
import com.yc.mxxs.R;

public class HotBook09RecyclerHolder extends BaseRecyclerHolder<TitleDescItem> {
    TextView titleView, descView;

    public HotBook09RecyclerHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View view) {
        findViews(view);
    }

    @Override
    protected void bindData() {
        fillText();
        clearState();
    }

    public void findViews(View rootView) {
        titleView = rootView.findViewById(R.id.item_hot_09_tv);
        descView = rootView.findViewById(R.id.item_hot_09_tv_right);
    }

    private void fillText() {
        // Read again through getItemData on every bind, so the row shows what the adapter item
        // holds at that moment.
        TitleDescItem bookItem = getItemData();
        titleView.setText(bookItem.getTitle());
        descView.setText(bookItem.getDesc());
    }

    private void clearState() {
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void onRelease() {

    }
}
