/*
 * Shows one share option in a grid or list row: an icon from the item's drawable resource id and
 * its label. Refreshing re-runs the full bind, since there is no other state to update.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.ShareItem;
import com.yc.mxxs.R;

public class TodayShareHolder extends AdapterViewHolder<ShareItem, Void> {
    ImageView icon;
    TextView text;

    public TodayShareHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void onInitViews(View root) {
        icon=find(R.id.item_tc_share_iv);
        text=find(R.id.item_tc_share_tv);
    }

    @Override
    protected void onBindItem() {
        ShareItem item=getItem().getData();
        // getImgId must be a drawable resource id, because it goes straight to setImageResource.
        icon.setImageResource(item.getImgId());
        text.setText(item.getText());
    }

    @Override
    protected void onRefreshView() {
        onBindItem();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {
        // Only the text view reference is dropped on destroy; the icon reference stays.
        text=null;
    }
}
