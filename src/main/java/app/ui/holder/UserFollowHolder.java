/*
 * Shows a followed user's nickname and signature from a UserProfile. A full bind and a refresh
 * both write these two texts. The recycle, reset and empty-state hooks do nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.UserProfile;
import com.yc.mxxs.R;

public class UserFollowHolder extends AdapterViewHolder<UserProfile, Void> {
    private final String logTag = UserFollowHolder.class.getSimpleName();

    ImageView iconView;

    TextView nameView, signatureView;

    public UserFollowHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    @Override
    protected void onInitViews(View rootView) {
        iconView = find(R.id.iv_item_uf_list_icon);
        nameView = find(R.id.tv_item_uf_list_user_name);
        signatureView = find(R.id.tv_item_uf_list_signature);
    }

    /**
     * bindEmpty has no body, so a full bind does the same as a refresh.
     */
    @Override
    protected void onBindItem() {
        bindUserInfo();
        bindEmpty();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindUserInfo();
    }

    @Override
    protected void onDestroy() {
        onRecycleItem();
    }

    @Override
    protected void onResetViews() {

    }

    /**
     * Both texts come straight from the profile; a null value makes the TextView show empty text.
     */
    private void bindUserInfo() {
        nameView.setText(getItem().getData().getUserNickName());
        signatureView.setText(getItem().getData().getUserSignature());
    }

    private void bindEmpty() {

    }
}
