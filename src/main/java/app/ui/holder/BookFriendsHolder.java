/*
 * Shows one entry in a friends list, with an avatar, a display name and up to two action buttons
 * whose meaning depends on a list mode fixed at construction. Mode 2 uses a single left button
 * whose role follows the per-user relation from IMHelper. Mode 1 shows accept and decline for an
 * invitation, and any other mode hides both buttons. bindRelationButtons stores an integer tag on
 * the left button, and onClick reads that tag to choose between opening a chat, sending a friend
 * request and accepting an invitation. Each IMHelper call reports back through a callback whose
 * success path switches to the UI thread before touching views and then asks the row to refresh.
 */
package app.ui.holder;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.im.ChatActivity;
import com.pelverix.im.FriendRequestCallback;
import com.pelverix.im.IMHelper;
import com.pelverix.im.domain.IMUser;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.StringUtil;

public class BookFriendsHolder extends AdvBaseView implements View.OnClickListener {
    private CircleImageView avatarView;
    private AppCompatTextView nameView;
    private AppCompatTextView leftButton;
    private AppCompatTextView rightButton;
    /**
     * The list mode is set in the constructor and never changes; initView and bindRelationButtons
     * read it, and onClick depends on it through the tags those methods set.
     */
    private final int relation;

    public BookFriendsHolder(View parentLayout, Context context,int relation) {
        super(parentLayout, context);
        this.relation=relation;
    }

    @Override
    protected void initView(View parentView) {
        this.avatarView=(CircleImageView) findViewById(R.id.item_my_friends_recycler_icon);
        this.nameView=(AppCompatTextView) findViewById(R.id.item_my_friends_recycler_text);
        this.leftButton=(AppCompatTextView) findViewById(R.id.item_my_friends_recycler_right_btn);
        this.rightButton=(AppCompatTextView) findViewById(R.id.item_my_friends_recycler_right_btn2);

        // Sets the initial visibility once per view. In mode 2, bindRelationButtons may still hide
        // the left button for a given user.
        if(this.relation==2){
            this.leftButton.setVisibility(View.VISIBLE);
            this.rightButton.setVisibility(View.INVISIBLE);
        }else if(this.relation==1){
            this.leftButton.setVisibility(View.VISIBLE);
            this.rightButton.setVisibility(View.VISIBLE);
        }else{
            this.leftButton.setVisibility(View.INVISIBLE);
            this.rightButton.setVisibility(View.INVISIBLE);
        }

        this.leftButton.setOnClickListener(this);
        this.rightButton.setOnClickListener(this);
    }

    @Override
    protected void renderAdv() {
        Object data=getAdvPos().getData();
        // Rows whose data is not an IMUser are left as they were.
        if(!(data instanceof IMUser)){
            return;
        }
        IMUser imUser=(IMUser)data;
        this.nameView.setText(imUser.getDisplayName());
        String imgURL=imUser.getAvatar();
        // A missing URL and a loader exception both show the default avatar.
        if(StringUtil.isEmpty(imgURL)){
            this.avatarView.setImageResource(R.drawable.ic_user_default);
        }else {
            try {
                ImageLoaderUtil.displayImageWithDefault(imgURL, this.avatarView);
            }catch (Exception e){
                this.avatarView.setImageResource(R.drawable.ic_user_default);
            }
        }
        bindRelationButtons(imUser);
    }

    @Override
    protected void resetAdv() {
        // Reset rebinds only the buttons; the name and avatar keep what renderAdv set.
        Object data=getAdvPos().getData();
        if(!(data instanceof IMUser)){
            return;
        }
        IMUser imUser=(IMUser)data;
        bindRelationButtons(imUser);
    }

    @Override
    public void onClick(View v) {
        if(v==this.leftButton){
            Integer tagWrap=(Integer)this.leftButton.getTag();
            // A null tag marks the pending state set by bindRelationButtons, so clicks on it do
            // nothing.
            if (tagWrap==null) {
                return;
            }
            Object data=getAdvPos().getData();
            if(!(data instanceof IMUser)){
                return;
            }
            IMUser imUser=(IMUser)data;
            // Tag 1 opens a chat with this user's username.
            if(tagWrap.intValue()==1){//发私信
                getContext().startActivity(ChatActivity.createIntent(getContext(),imUser.getUsername()));
            }else if(tagWrap.intValue()==2){//加好友
                IMHelper.getInstance().addContact2(imUser.getUsername(),null, new FriendRequestCallback() {
                    @Override
                    public void onSuccess() {
                        // Views are only touched when the context is a SupperActivity, because
                        // runOnUiThread is called on it. In any other context a success changes
                        // nothing on screen.
                        if(getContext() instanceof SupperActivity){
                            SupperActivity activity=(SupperActivity)getContext();
                            activity.runOnUiThread(new UITask() {
                                @Override
                                public void run() {
                                    leftButton.setText("申请中");
                                    leftButton.setTextColor(0xff9d9d9d);
                                    leftButton.setBackgroundDrawable(null);
                                    getAdvPos().notifyItemChanged(leftButton,getPosition());
                                }
                            });
                        }
                    }

                    // Failures are ignored, and the button keeps its current look.
                    @Override
                    public void onError(Exception e) {

                    }
                });
            }else if(tagWrap.intValue()==3){//接受好友申请
                IMHelper.getInstance().acceptInvitation2(imUser.getUsername(), new FriendRequestCallback() {
                    @Override
                    public void onSuccess() {
                        if(getContext() instanceof SupperActivity){
                            SupperActivity activity=(SupperActivity)getContext();
                            activity.runOnUiThread(new UITask() {
                                @Override
                                public void run() {
                                    getAdvPos().notifyItemChanged(leftButton,getPosition());
                                    Logger.e("BookFriendsHolder","Accept");
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        }else if(v==this.rightButton){
            // The right button does not read its tag and always declines this user's invitation.
            Object data=getAdvPos().getData();
            if(!(data instanceof IMUser)){
                return;
            }
            IMUser imUser=(IMUser)data;
            IMHelper.getInstance().declineInvitation2(imUser.getUsername(), new FriendRequestCallback() {
                @Override
                public void onSuccess() {
                    if(getContext() instanceof SupperActivity){
                        SupperActivity activity=(SupperActivity)getContext();
                        activity.runOnUiThread(new UITask() {
                            @Override
                            public void run() {
                                getAdvPos().notifyItemChanged(rightButton,getPosition());
                                Logger.e("BookFriendsHolder","Decline");
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }

    /**
     * In mode 2 the per-user status decides the left button: -1 hides it, 1 shows pending grey
     * with no background and clears the tag, 2 offers a message (tag 1), and anything else offers
     * add-friend (tag 2). In mode 1 both buttons get tag 3.
     */
    private void bindRelationButtons(IMUser model) {
        if(this.relation==2){
            int status = IMHelper.getInstance().getRelation(model.getUsername());
            // The button is made visible first so a view reused from a row with status -1 does not
            // stay hidden.
            leftButton.setVisibility(View.VISIBLE);
            if (status==-1) {
                leftButton.setVisibility(View.INVISIBLE);
            } else if (status==1) {//申请中
                leftButton.setTag(null);
                leftButton.setText("申请中");
                leftButton.setTextColor(0xff9d9d9d);
                leftButton.setBackgroundDrawable(null);
            } else if (status==2) {
                leftButton.setText("发私信");
                leftButton.setTextColor(0xff529bff);
                leftButton.setBackgroundResource(R.drawable.sh_book_friends_btn_bg);
                leftButton.setTag(1);
            } else {
                leftButton.setText("+好友");
                leftButton.setTextColor(0xff529bff);
                leftButton.setBackgroundResource(R.drawable.sh_book_friends_btn_bg);
                leftButton.setTag(2);
            }
        }else if(this.relation==1){
            // Visibility is not set here; in mode 1, initView already showed both buttons.
            leftButton.setTextColor(0xff529bff);
            leftButton.setBackgroundResource(R.drawable.sh_book_friends_btn_bg);
            rightButton.setTextColor(0xfff59739);
            rightButton.setBackgroundResource(R.drawable.sh_book_friends_btn_bg2);
            leftButton.setText("接受");
            rightButton.setText("拒绝");
            leftButton.setTag(3);
            rightButton.setTag(3);
        }else{
            // Other modes hide both buttons again on every bind.
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);
        }

    }
}
