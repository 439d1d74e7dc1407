/*
 * Renders one row of a friend-recommended book list: the book cover, title and popularity count,
 * plus the recommending user's avatar, nickname and a friend-status button. renderAdv binds the
 * images and then the text from the row's BookRankItem, and releaseResources binds the text again;
 * data of any other type leaves the views untouched. The three public static helpers each ask
 * IMHelper for the user's relation and map it to the button's label, background and text color.
 * Clicks on the button, the avatar or the nickname are passed to the row's click listener with an
 * action code.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.im.IMHelper;
import com.pelverix.model.BookRankItem;
import com.pelverix.model.FriendIcon;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import java.util.Locale;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import commonutil.DensityUtil;
import commonutil.StringUtil;

public class BookFriendRecommendHolder extends AdvBaseViewHolder implements View.OnClickListener {

    private ImageView coverView;
    private TextView titleView;
    private TextView popularityView;
    private CircleImageView userIconView;
    private TextView nickView;
    private TextView statusView;

    public BookFriendRecommendHolder(View itemView,Context context) {
        super(itemView,context);
    }

    @Override
    protected void initView(View parentView) {
        coverView=findViewById(R.id.item_book_friend_recommend_list_iv);
        titleView=findViewById(R.id.item_book_friend_recommend_list_title);
        popularityView=findViewById(R.id.item_book_friend_recommend_list_popularity);
        userIconView=(CircleImageView) findViewById(R.id.item_book_friend_recommend_list_user_icon);
        // The avatar and the nickname send the same action code, so a receiver can only tell them
        // apart by the view passed along.
        userIconView.setOnClickListener(this);
        nickView=findViewById(R.id.item_book_friend_recommend_list_nick_name);
        nickView.setOnClickListener(this);
        statusView=findViewById(R.id.item_book_friend_recommend_list_status);
        statusView.setOnClickListener(this);
    }

    @Override
    protected void renderAdv() {
        bindImages();
        bindInfo();
    }

    @Override
    protected void resetAdv() {

    }

    /**
     * 渲染图片
     */
    private void bindImages(){
        if(!(getAdvPos().getData() instanceof BookRankItem)){
            return;
        }
        BookRankItem rankItem=(BookRankItem) getAdvPos().getData();
        BookSummary book=rankItem.getBook();
        // A null book throws inside this block and, like any loader failure, falls back to the
        // default cover.
        try {
            ImageLoaderUtil.displayBookSummaryImage(ApiClient.toGoodBooksUrl(book.getImg()), book, coverView);
        }catch (Exception e){
            this.coverView.setImageResource(R.drawable.ic_book_default);
        }

        FriendIcon user=rankItem.getUser();
        // The default is set first so a reused row never keeps the previous user's avatar when the
        // new user has no icon.
        this.userIconView.setImageResource(R.drawable.ic_user_default);
        if(user!=null && StringUtil.isNotEmpty(user.getIcon())){
            ImageLoaderUtil.displayPubImageRes(user.getIcon(),this.userIconView,R.drawable.ic_user_default);
        }
    }

    /**
     * 渲染文本内容
     */
    private void bindInfo(){
        if(!(getAdvPos().getData() instanceof BookRankItem)){
            return;
        }
        BookRankItem rankItem=(BookRankItem) getAdvPos().getData();
        if(rankItem==null){
            return;
        }

        BookSummary book=rankItem.getBook();
        if(book!=null){
            this.titleView.setText(book.getTitle());
        }

        int hits=rankItem.getHits();
        // Formats with the device locale, e.g. 1234 hits gives "1234人气" (popularity).
        String popularityStr=String.format(Locale.getDefault(),"%d人气",hits);
        this.popularityView.setText(popularityStr);

        FriendIcon user=rankItem.getUser();

        if(user!=null){
            String nickStr=user.getNick();
            // Nicknames longer than six characters are cut, e.g. "abcdefgh" becomes "abcdef...".
            if(nickStr.length()>6){
                nickStr=nickStr.substring(0,6)+"...";
            }
            this.nickView.setText(nickStr);
            int relation=0;
            // A user without an id counts as relation 0, which keeps the button visible with the
            // add-friend look.
            if (StringUtil.isEmpty(user.getId())) {
                relation = 0;
            } else {
                relation = IMHelper.getInstance().getRelation(user.getId());
            }
            // Visibility is reset before the check so a reused row that was hidden earlier can
            // show the button again.
            statusView.setVisibility(View.VISIBLE);

            // Relation 2, which the helpers label as an existing friend, and relation -1 hide the
            // button.
            if(relation==2 || relation==-1){
                statusView.setVisibility(View.GONE);
            }

            // Each helper queries the relation again rather than reusing the local value.
            this.statusView.setText(getFriendButtonText(user.getId()));
            this.statusView.setBackgroundDrawable(createButtonBackground(user.getId(),getContext()));
            this.statusView.setTextColor(getFriendButtonTextColor(user.getId()));
        }else{
            // With no user the nickname is cleared and the button hidden, so a reused row shows
            // nothing from its last item.
            this.nickView.setText("");
            statusView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are dropped. Code 1 means the status button; code 2 means the
        // avatar or the nickname.
        if(getAdvPos().getClickListener()==null){
            return;
        }
        if(v==this.statusView){
            getAdvPos().getClickListener().onItemClick(getAdvPos(),v,getViewType(),1);
        }else if(v==this.userIconView || v==this.nickView){
            getAdvPos().getClickListener().onItemClick(getAdvPos(),v,getViewType(),2);
        }
    }

    @Override
    protected void releaseResources() {
         bindInfo();
    }

    @Override
    protected void onDestroy() {

    }

    /**
     * An empty id, or any relation other than 1 or 2, gives "+ 好友" (add friend); 1 gives "申请中..."
     * (pending); 2 gives "删除好友" (delete friend).
     */
    public static String getFriendButtonText(String userName) {
        if (StringUtil.isEmpty(userName)) {
            return "+ 好友";
        }

        int relation = IMHelper.getInstance().getRelation(userName);

        if (relation == 1) {
            return "申请中...";
        } else if (relation == 2) {
            return "删除好友";
        } else {
            return "+ 好友";
        }
    }

    /**
     * Returns null, which clears the button background, for an empty id and for relations 1 and 2.
     * Otherwise it builds a white rectangle with a 1dp 0xff529bff stroke and 4dp corners, both
     * converted to pixels for the screen density.
     */
    public static GradientDrawable createButtonBackground(String userName, Context context) {
        if (StringUtil.isEmpty(userName)) {
            return null;
        }

        int relation = IMHelper.getInstance().getRelation(userName);

        if (relation == 1 || relation == 2) {
            return null;
        } else {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xffffffff);
            drawable.setStroke(DensityUtil.dip2px(context, 1), 0xff529bff);
            drawable.setCornerRadius(DensityUtil.dip2px(context, 4));
            return drawable;
        }
    }

    /**
     * Gives 0xff529bff for an empty id or any relation other than 1 and 2, grey 0xff9d9d9d for 1
     * and red for 2, matching the labels from getFriendButtonText.
     */
    public static int getFriendButtonTextColor(String userName) {
        if (StringUtil.isEmpty(userName)) {
            return 0xff529bff;
        }

        int relation = IMHelper.getInstance().getRelation(userName);

        if (relation == 1) {
            return 0xff9d9d9d;
        } else if (relation == 2) {
            return 0xffff0000;
        } else {
            return 0xff529bff;
        }
    }
}
