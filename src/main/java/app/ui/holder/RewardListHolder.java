/*
 * Shows one prize winner as a row: the winner's nickname and a line built from a fixed prefix plus
 * the prize name. Binding and refreshing both run bindData.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.LuckyUser;
import com.yc.mxxs.R;

public class RewardListHolder extends AdapterViewHolder<LuckyUser, Void> {
   private final String TAG=RewardListHolder.class.getSimpleName();
    TextView nameText;
    TextView describeText;

    public RewardListHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void onInitViews(View root) {
        nameText=find(R.id.tv_item_tc_reward_list_user_name);
        describeText=find(R.id.tv_item_tc_reward_list_describe);
    }

    @Override
    protected void onBindItem() {
        bindData();
    }

    @Override
    protected void onRefreshView() {
        bindData();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {
        // onDestroy only repeats onRecycleItem, which has no body.
        onRecycleItem();
    }
    private void bindData(){
        LuckyUser luckyUser=getItem().getData();
        // Null data returns early, so a reused row keeps the previous winner's text.
        if(luckyUser==null)return;
        nameText.setText(luckyUser.getNickName());
        describeText.setText("抽奖获得"+luckyUser.getPrizeName());
    }
}
