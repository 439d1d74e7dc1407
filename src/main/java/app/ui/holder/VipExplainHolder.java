/*
 * Fills one VIP benefit explanation row with the benefit's title, description and image. Views are
 * found once in onInitViews and filled only in onBindItem; refresh, reset, recycle and destroy do
 * nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.VipBenefit;
import com.yc.mxxs.R;

/** vip说明 */
public class VipExplainHolder extends AdapterViewHolder<VipBenefit,Void> {

    private TextView titleView;

    private TextView descView;

    private ImageView imageView;

    public VipExplainHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void onInitViews(View convertView) {
        titleView = (TextView) find(R.id.item_vip_explain_title);
        descView = (TextView) find(R.id.item_vip_explain_desc);
        imageView = (ImageView) find(R.id.item_vip_explain_image);
    }

    @Override
    protected void onBindItem() {
        VipBenefit vipBenefit=getItem().getData();
        // A null benefit leaves all three views unchanged.
        if(vipBenefit!=null)
        {
            titleView.setText(vipBenefit.getTitle());
            descView.setText(vipBenefit.getDesc());
            // getImgId is passed straight to setImageResource, so it must be a drawable resource
            // id.
            imageView.setImageResource(vipBenefit.getImgId());
        }
    }

    @Override
    protected void onRefreshView() {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {

    }
}
