/*
 * Shows one UserInfo2 as a round avatar, a nickname and a gold count. onInitViews looks up the
 * three views once, and onBindItem fills them from the item's data. The refresh, reset, recycle
 * and destroy hooks are empty.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import app.api.ApiClient;
import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;

/**
 *
 * 登录历史holder
 *
 */
public class LoginHistoryHolder extends AdapterViewHolder<UserInfo2, Void> {

    public LoginHistoryHolder(View itemView, Context context) {
        super(itemView, context);
    }

    private CircleImageView iconView;
    private TextView nameView, goldView;

    @Override
    protected void onInitViews(View view) {
        iconView = (CircleImageView) find(R.id.item_login_history_icon);
        nameView = (TextView) find(R.id.item_login_history_userName);
        goldView = (TextView) find(R.id.item_login_history_money);
    }

    @Override
    protected void onRefreshView() {

    }

    @Override
    protected void onResetViews() {
    }

    @Override
    protected void onBindItem() {
        UserInfo2 userInfo2 = getItem().getData();
        nameView.setText(userInfo2.getNickName());
        // The cast to int drops any fraction, so 12.7 would show as 12, and the number is followed
        // by a fixed suffix string.
        goldView.setText((int) userInfo2.getAndroidGoldNum() + "金币");

        // With an empty icon URL nothing is loaded, and iconView is cleared.
        if (StringUtil.isNotEmpty(userInfo2.getUserIconURL())) {
            // The stored icon URL goes through ApiClient.toGoodBooksUrl before loading, and the
            // user object is passed along to displayUserIcon.
            ImageLoaderUtil.displayUserIcon(ApiClient.toGoodBooksUrl(userInfo2.getUserIconURL()), userInfo2, iconView);
        } else {
            iconView.setImageDrawable(null);
        }
    }

    @Override
    protected void onRecycleItem() {
    }

    @Override
    protected void onDestroy() {
    }

}
