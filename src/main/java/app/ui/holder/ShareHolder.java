/*
 * Shows one share option as a row with an icon from the item's drawable resource id and its label
 * text. Refreshing simply runs the bind again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.ShareItem;
import com.yc.mxxs.R;

public class ShareHolder extends AdapterViewHolder<ShareItem, Void> {
    ImageView icon;
    TextView text;

    public ShareHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void onInitViews(View root) {
        icon = find(R.id.item_share_iv);
        text = find(R.id.item_share_tv);
    }

    @Override
    protected void onBindItem() {
        ShareItem shareItem = getItem().getData();
        // getImgId must be a drawable resource id, because it goes straight to setImageResource.
        icon.setImageResource(shareItem.getImgId());
        text.setText(shareItem.getText());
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
        // Only the text view reference is released here; the icon reference is kept.
        text = null;
    }

}
