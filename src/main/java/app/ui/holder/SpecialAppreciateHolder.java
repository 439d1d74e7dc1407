/*
 * Renders one reward-giver row from either a BookReward or a GoldRankUser: name, gold amount with
 * a leading plus, and avatar. renderAdv and resetAdv both run bindAppreciate. It sets the text and
 * then always calls bindAvatar, which loads the icon and installs a click listener that opens that
 * user's home page.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.activity.PersonHomePageActivityNew;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookReward;
import com.pelverix.model.GoldRankUser;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import app.api.ApiClient;
import commonutil.StringUtil;

public class SpecialAppreciateHolder extends AdvBaseView {

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView goldView;

    public SpecialAppreciateHolder(View view, Context context) {
        super(view, context);
    }

    @Override
    protected void initView(View view) {
        avatarView = findViewById(R.id.item_special_appreciate_words);
        nameView = findViewById(R.id.item_special_appreciate_name);
        goldView = findViewById(R.id.item_special_appreciate_goldNum);
    }

    @Override
    protected void renderAdv() {
        bindAppreciate();
    }

    @Override
    protected void resetAdv() {
        bindAppreciate();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }

    private void bindAppreciate(){
        Object object = getAdvPos().getItem();
        if (object instanceof BookReward){
            BookReward bookReward = (BookReward) object;
            nameView.setText(bookReward.getName());
            // A reward number of 20 shows as "+20". Other item types leave the name and amount
            // unchanged.
            goldView.setText("+" + bookReward.getNum());
        }else if (object instanceof GoldRankUser){
            GoldRankUser goldRankUser = (GoldRankUser) object;
            nameView.setText(goldRankUser.getNickName());
            goldView.setText("+" + goldRankUser.getGoldNum());
        }
        bindAvatar();
    }

    private void bindAvatar(){
        // Both values start empty, so an item of any other type gets the default avatar and a tap
        // that opens nothing.
        String iconUrl = "";
        String userId = "";
        Object object = getAdvPos().getItem();
        if (object instanceof BookReward){
            BookReward bookReward = (BookReward) object;
            iconUrl = bookReward.getIcon();
            userId = bookReward.getId();
        }else if (object instanceof GoldRankUser){
            GoldRankUser goldRankUser = (GoldRankUser) object;
            iconUrl = goldRankUser.getUserIconUrl();
            userId = goldRankUser.getUserID();
        }
        // An empty URL or a loader exception sets the default user avatar.
        if (StringUtil.isNotEmpty(iconUrl)){
            try {
                String url = ApiClient.toGoodBooksUrl(iconUrl);
                ImageLoaderUtil.displayDefaultImage(url,url,avatarView,R.drawable.ic_user_default);
            } catch (Exception e) {
                avatarView.setImageResource(R.drawable.ic_user_default);
            }
        }else {
            avatarView.setImageResource(R.drawable.ic_user_default);
        }
        // The user id is captured at bind time and the listener is replaced on every bind, so a
        // tap opens the user from the latest bind. Navigation also needs getA2() on the
        // AppPreferences config to equal 1.
        final String clickUserId = userId;
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPreferences.getUmengConfig().getA2() == 1 && StringUtil.isNotEmpty(clickUserId)) {
                    getContext().startActivity(PersonHomePageActivityNew.newIntent(getContext(), clickUserId));
                }
            }
        });
    }

}
