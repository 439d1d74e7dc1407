/*
 * Shows one skin choice in a RecyclerView list. The description is drawn with the skin's text
 * colour and background, and a check icon marks whether the skin is applied. A tap on either view
 * ends up reporting a state change for this item's position.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.ah3.RecyclerViewHolder;

import com.pelverix.model.SkinItem;
import com.yc.mxxs.R;

public class SkinToggleHolder extends RecyclerViewHolder<SkinItem,Void> implements View.OnClickListener{
    private TextView desc;
    private ImageView applyIcon;

    public SkinToggleHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void onInitViews(View root) {
        desc = find(R.id.item_toggle_skin_recycler_effect);
        applyIcon = find(R.id.item_toggle_skin_recycler_apply);
    }

    @Override
    protected void onBindItem() {
        bindSkin();
    }

    @Override
    protected void onRefreshView() {
        bindSkin();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {

    }

    private void bindSkin(){
        SkinItem skinInfo = getItem().getData();
        // Null data returns early, so a reused row keeps the previous skin's look.
        if(skinInfo==null)return;
        desc.setText(skinInfo.getDesc());
        desc.setTextColor(skinInfo.getTextColor());
        // The icon is picked from isApply on every bind, so a refresh after the applied skin
        // changes also updates the checkmark.
        if(skinInfo.isApply()){
            applyIcon.setImageResource(R.drawable.cb_checked);
        }else {
            applyIcon.setImageResource(R.drawable.cb_normal);
        }
        desc.setBackgroundDrawable(skinInfo.getSkin());
        // Listeners are set again on each bind. This is harmless, because the holder itself is the
        // only listener.
        desc.setOnClickListener(this);
        applyIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v==desc){
            // A tap on the description is turned into a tap on the icon, so both views follow the
            // same path.
            applyIcon.performClick();
        }else if(v==applyIcon){
            // The item is told its state changed, with the row's root view and its current layout
            // position.
            getItem().notifyStateChanged(getRootView(),getLayoutPosition());
        }
    }

    @Override
    public void onScroll(ViewGroup parent, int firstVisibleItem, int visibleItemCount, int categoryCount) {

    }

    @Override
    public void onScrollStateChanged(ViewGroup parent, int scrollState) {

    }

}
