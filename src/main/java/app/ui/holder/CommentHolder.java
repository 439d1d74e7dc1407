/*
 * Displays one comment with an avatar, nickname, relative time and an expandable body. It accepts
 * three data shapes: DiscussReply, PostReply and DiscussDetail.DiscussDetailType. renderAdv picks
 * a binder by runtime type; each binder fills the same views from that shape's author and the user
 * being replied to. The author's id is kept in userId for the avatar click, and clicks inside the
 * body come back through the OnHighlightTextListener callbacks.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.PersonHomePageActivityNew;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.DiscussDetail;
import com.pelverix.model.DiscussReply;
import com.pelverix.model.FriendIcon;
import com.pelverix.model.PostReply;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.TextHighlighter;
import com.pelverix.widget.ExpandableSpanTextView;
import com.yc.mxxs.R;

import app.api.ApiClient;
import commonutil.StringUtil;

public class CommentHolder extends AdvBaseView implements ExpandableSpanTextView.OnHighlightTextListener {

    private CircleImageView iconView;
    private TextView nameView, timeView;
    private ExpandableSpanTextView contentView;
    private String userId;
    /**
     * Read only in initView, so it must be set before the views are initialised to have any
     * effect.
     */
    private boolean darkTheme = false;
    /**
     * Read on every topic click, so changing it takes effect without rebinding.
     */
    private boolean linkEnabled = false;
    private TextHighlighter spanHelper = new TextHighlighter();

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public void setLinkEnabled(boolean linkEnabled) {
        this.linkEnabled = linkEnabled;
    }

    public CommentHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void resetAdv() {
    }

    @Override
    protected void initView(View parentView) {
        iconView = (CircleImageView) findViewById(R.id.layout_comment_banner_icon_id);
        nameView = (TextView) findViewById(R.id.layout_comment_banner_name_id);
        timeView = (TextView) findViewById(R.id.layout_comment_banner_extra_id);
        contentView = (ExpandableSpanTextView) findViewById(R.id.item_book_club_special_list_content);
        contentView.setExpandable(true);
        // The rating view in the shared banner layout is hidden for every comment.
        findViewById(R.id.layout_comment_banner_rating_id).setVisibility(View.GONE);
        // Dark colors are applied once, when the views are created; no later bind changes them
        // back.
        if (darkTheme) {
            spanHelper.setNightMode(darkTheme);
            iconView.setAlpha(0.22f);
            timeView.setTextColor(0xFF353C46);
            contentView.setBackgroundColor(0xFF101418);
            findViewById(R.id.layout_comment_banner_layout).setBackgroundColor(0xFF101418);
        }
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void renderAdv() {
        Object data = getAdvPos().getData();
        if (data == null) {
            return;
        }
        // Cleared first, so if the data matches none of the three types the time stays blank.
        timeView.setText("");
        contentView.setOnHighlightTextListener(this);
        if (data instanceof DiscussReply) {
            DiscussReply discussReply = (DiscussReply) data;
            bindPostComment(discussReply);
            // userId is a field that is assigned only in these three branches and read later, when
            // the avatar is clicked.
            userId = discussReply.getUser().getId();
        } else if (data instanceof PostReply) {
            PostReply postReply = (PostReply) data;
            bindFloorComment(postReply);
            userId = postReply.getUser().getId();
        } else if (data instanceof DiscussDetail.DiscussDetailType) {
            DiscussDetail.DiscussDetailType detail = (DiscussDetail.DiscussDetailType) data;
            bindReplyComment(detail);
            userId = detail.getReplyUser().getId();
        }
        // Without an author id, no click listener is attached during this bind.
        if (StringUtil.isEmpty(userId)) {
            return;
        }
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the userId field at click time. It opens the profile page
                // only when the A2 value from AppPreferences.getUmengConfig() is 1.
                if (AppPreferences.getUmengConfig().getA2() == 1) {
                    getContext().startActivity(PersonHomePageActivityNew.newIntent(getContext(), userId));
                }
            }
        });

    }

    @Override
    public void onUserClick(String topic, String userId) {
        // Both arguments are ignored; the click is forwarded to the bound position together with
        // the body view and this holder's position.
        getAdvPos().dispatchClick(contentView, position);
    }

    @Override
    public void onTextClick(String topic) {
        if (!linkEnabled || topic.startsWith("《")) {
            // The search term is the topic without its first and last characters, so "《Title》"
            // searches for "Title".
            this.getContext().startActivity(BookListActivity.searchIntent(getContext(), topic.substring(1, topic.length() - 1)));
        }
    }

    /**
     * Binds a PostReply: the author's nickname and avatar, the time from getAddTimeMills, and the
     * decoded intro with the floor user as the reply target.
     */
    private void bindFloorComment(PostReply postReply) {

        FriendIcon user = postReply.getUser();
        FriendIcon replyIcon = postReply.getFloorUser();

        String nickName = user.getNick();
        nameView.setText(nickName);
        TextHighlighter.setRelativeTime(postReply.getAddTimeMills(), timeView);
        // The decoded text is passed to TextHighlighter with the reply target's id and nickname,
        // and TextHighlighter writes the result into contentView.
        spanHelper.setDescription(StringUtil.decode(postReply.getIntro()), replyIcon.getId(), replyIcon.getNick(),
                contentView);
        String iconUrl = user.getIcon();
        // An empty avatar path shows the default icon and returns before any image load starts.
        if (StringUtil.isEmpty(iconUrl)) {
            iconView.setImageResource(R.drawable.ic_user_default);
            return;
        }
        // The stored path is turned into a full URL by ApiClient.toGoodBooksUrl before it is
        // loaded.
        ImageLoaderUtil.displayUserAvatarById(ApiClient.toGoodBooksUrl(iconUrl), user, iconView);
    }

    /**
     * Same steps as bindFloorComment, but for a DiscussReply, using getContent and getDateMills.
     */
    private void bindPostComment(DiscussReply discussReply) {
        FriendIcon user = discussReply.getUser();
        FriendIcon replyIcon = discussReply.getFloorUser();

        String nickName = user.getNick();
        nameView.setText(nickName);
        TextHighlighter.setRelativeTime(discussReply.getDateMills(), timeView);
        spanHelper.setDescription(StringUtil.decode(discussReply.getContent()), replyIcon.getId(), replyIcon.getNick(),
                contentView);
        String iconUrl = user.getIcon();
        if (StringUtil.isEmpty(iconUrl)) {
            iconView.setImageResource(R.drawable.ic_user_default);
            return;
        }
        ImageLoaderUtil.displayUserAvatarById(ApiClient.toGoodBooksUrl(iconUrl), user, iconView);
    }

    /**
     * Same steps for a discussion detail, where the author is getReplyUser and the reply target is
     * getFollowUser.
     */
    private void bindReplyComment(DiscussDetail.DiscussDetailType detail) {

        FriendIcon user = detail.getReplyUser();
        FriendIcon replyIcon = detail.getFollowUser();

        String nickName = user.getNick();
        nameView.setText(nickName);
        TextHighlighter.setRelativeTime(detail.getDateMills(), timeView);
        spanHelper.setDescription(StringUtil.decode(detail.getContent()), replyIcon.getId(), replyIcon.getNick(),
                contentView);
        String iconUrl = user.getIcon();
        if (StringUtil.isEmpty(iconUrl)) {
            iconView.setImageResource(R.drawable.ic_user_default);
            return;
        }
        ImageLoaderUtil.displayUserAvatarById(ApiClient.toGoodBooksUrl(iconUrl), user, iconView);
    }
}
