/*
 * Shows one VIP permission as a round icon with a title, outlined in orange when its
 * ToggleStateHolder is enabled and white otherwise. A bind sets title, border and icon; a refresh
 * redoes only the title and border, so a change of the toggle state can be shown without setting
 * the image again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.model.VipBenefit;
import com.yc.mxxs.R;

public class VipPermissionHolder extends AdapterViewHolder<VipBenefit,ToggleStateHolder> {

    CircleImageView avatarView;

    TextView titleView;

    private final String tag = VipPermissionHolder.class.getSimpleName();

    public VipPermissionHolder(View inflateView, Context context) {
        super(inflateView, context);
    }

    @Override
    protected void onResetViews() {
    }

    @Override
    protected void onInitViews(View convertView) {
        avatarView = (CircleImageView) find(R.id.item_vip_permisson_iv);
        titleView = (TextView) find(R.id.item_vip_permisson_tv);
    }

    @Override
    protected void onBindItem() {
        bindTitle();

        bindImage();
    }

    @Override
    protected void onRefreshView() {
        bindTitle();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {
        // Leaves both view references null, so bindTitle and bindImage would fail if called
        // afterwards.
        onRecycleItem();
        avatarView = null;
        titleView = null;
    }

    private void bindTitle(){
        VipBenefit bookCategory= getItem().getData();
        titleView.setText(bookCategory.getTitle());
        ToggleStateHolder bookCategoryState=getItem().getState();
        // A missing state counts as disabled and gets the white border.
        if(bookCategoryState!=null&& bookCategoryState.getEnabled()){
            avatarView.setBorderColor(getMyContext().getResources().getColor(R.color.col_orange));
        }else {
            avatarView.setBorderColor(getMyContext().getResources().getColor(R.color.white));
        }
    }

    //绑定图片
    private void bindImage() {
        VipBenefit bookCategory = getItem().getData();
        avatarView.setImageResource(bookCategory.getImgId());
    }

}
