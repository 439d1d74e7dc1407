/*
 * Binds a comment row whose item is either a BookClubComment or a ForumPost: nickname, rating or
 * signature, like and reply counts, relative time, quoted content and avatar. renderAdv fills both
 * the text and the avatar, while resetAdv refreshes only the text and leaves the avatar as last
 * set. Collapsed content goes through spanHelper, and taps on highlighted text come back through
 * OnHighlightTextListener, where they start a book search.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.PersonHomePageActivityNew;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookClubComment;
import com.pelverix.model.ForumPost;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.TextHighlighter;
import com.pelverix.widget.ExpandableSpanTextView;
import com.yc.mxxs.R;
import commonutil.NumberUtil;
import commonutil.StringUtil;
import app.api.ApiClient;

/**
 * 评论
 */
public class CommentHolder3 extends AdvBaseView implements ExpandableSpanTextView.OnHighlightTextListener{


    private CircleImageView iconView;//头像
    private TextView nameView;//昵称
    private TextView signView;//签名
    private RatingBar ratingBar;//评级
    private TextView contentView;//评论内容
    private TextView dateView;//时间
    private TextView goodView;//点赞
    private TextView replyView;//评论数

    /**
     * Read once in the constructor; it is true only when getOpenDiskGuaHao() on the AppPreferences
     * config equals 1. onTextClick uses it to decide which highlights start a search.
     */
    private boolean guaHaoEnabled = true;//是否启用挂号功能
    /**
     * This flag is read only inside bindComment, so setExpanded must be called before the row is
     * rendered or reset to take effect.
     */
    private boolean expanded = false;//评论是否展开

    private TextHighlighter spanHelper = new TextHighlighter();

    public CommentHolder3(View view, Context context) {
        super(view, context);
        this.guaHaoEnabled = AppPreferences.getUmengConfig().getOpenDiskGuaHao() == 1;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void initView(View view) {
        iconView = findViewById(R.id.layout_comment_banner_icon_id);
        nameView = findViewById(R.id.layout_comment_banner_name_id);
        signView = findViewById(R.id.layout_comment_banner_sign_id);
        ratingBar = findViewById(R.id.layout_comment_banner_rating_id);
        contentView = findViewById(R.id.layout_comment_text_id);
        dateView = findViewById(R.id.item_bcc_frag_list_date);
        goodView = findViewById(R.id.item_bcc_frag_list_well);
        replyView = findViewById(R.id.item_bcc_frag_list_comment);

        // Disabling the rating bar makes it display-only, so the user cannot change the stars.
        ratingBar.setEnabled(false);
        //设置span监听
        if (contentView instanceof ExpandableSpanTextView) {
            ((ExpandableSpanTextView) contentView).setOnHighlightTextListener(this);
        }
        //头像点击事件
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read at tap time, so the tap uses the row's current item. For other
                // item types userId stays null and nothing opens. The home page also needs getA2()
                // on the config to equal 1.
                String userId = null;
                Object data = getAdvPos().getItem();
                if (data instanceof BookClubComment) {
                    userId = ((BookClubComment) data).getUser().getId();
                }else if(data instanceof ForumPost){
                    userId = ((ForumPost)data).getUser().getId();
                }
                if (StringUtil.isNotEmpty(userId) && AppPreferences.getUmengConfig().getA2() == 1) {
                    getContext().startActivity(PersonHomePageActivityNew.newIntent(getContext(), userId));
                }
            }
        });
    }

    @Override
    protected void renderAdv() {
        bindComment();//绑定评论
        bindAvatar();//绑定头像
    }

    @Override
    protected void resetAdv() {
        bindComment();//绑定评论
    }

    /**
     * 绑定评论
     */
    private void bindComment() {
        Object object = getAdvPos().getItem();
        if (object instanceof BookClubComment){
            ratingBar.setVisibility(View.VISIBLE);
            signView.setVisibility(View.GONE);
            BookClubComment comment = (BookClubComment) object;
            UserInfo2 user = comment.getUser();
            nameView.setText(user.getNick());
            //评级
            float rating = NumberUtil.formatNumber(comment.getRanking() / 2f, 1);
            if (rating < 0) {
                ratingBar.setRating(0);
            } else {
                ratingBar.setRating(rating);
            }
            goodView.setText("点赞 " + comment.getRank());
            replyView.setText("评论 " + comment.getReply());
            TextHighlighter.setRelativeTime(comment.getDateMills(), dateView);
            // Expanded content is set as plain text. Collapsed content goes through
            // spanHelper.setDescription, which writes it into contentView with its highlights.
            if (expanded) {
                String content = comment.getContent();
                content = "“ " + StringUtil.decode(content) + " ”";
                contentView.setText(content);
            } else {
                String content = comment.getContent();
                content = "“ " + StringUtil.decode(content + " ”");
                spanHelper.setDescription(content, null, null, contentView);
            }
        } else if (object instanceof ForumPost){
            // INVISIBLE, unlike GONE, keeps the rating bar's space in the layout for posts, which
            // carry no rating.
            ratingBar.setVisibility(View.INVISIBLE);
            ForumPost forumPost = (ForumPost) object;
            UserInfo2 user = forumPost.getUser();
            nameView.setText(user.getNick());
            goodView.setText("点赞 " + forumPost.getPraiseCount());
            replyView.setText("评论 " + forumPost.getReplyCount());
            TextHighlighter.setRelativeTime(forumPost.getAddTimeMills(), dateView);
            String content = "“ " + StringUtil.decode(forumPost.getIntro()) + " ”";
            spanHelper.setDescription(content, null, null, contentView);
            String intro = user.getIntro();
            // The signature shows only for a non-empty user intro; otherwise it is hidden so a
            // recycled row does not keep an old one.
            if (StringUtil.isNotEmpty(intro)){
                signView.setVisibility(View.VISIBLE);
                signView.setText(intro);
            }else {
                signView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 绑定头像
     */
    private void bindAvatar() {
        String icon = null;
        Object object = getAdvPos().getItem();
        if (object instanceof BookClubComment) {
            BookClubComment comment = (BookClubComment) object;
            icon = comment.getUser().getIcon();
        }else if(object instanceof ForumPost){
            ForumPost forumPost = (ForumPost)object;
            icon = forumPost.getUser().getIcon();
        }
        // An empty icon or a loader exception sets the default user avatar. The converted URL is
        // passed both as the load address and as the second argument.
        if (StringUtil.isEmpty(icon)) {
            iconView.setImageResource(R.drawable.ic_user_default);
            return;
        }
        icon = ApiClient.toGoodBooksUrl(icon);
        try {
            ImageLoaderUtil.displayDefaultImage(icon, icon, iconView, R.drawable.ic_user_default);
        } catch (Exception e) {
            iconView.setImageResource(R.drawable.ic_user_default);
        }
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }

    //============================评论span文案点击的方法实现start

    @Override
    public void onTextClick(String highlightString) {
        // When guaHaoEnabled is false, every highlight starts a search; when it is true, only text
        // that begins with 《 does. The first and last characters are stripped, so 《Title》 searches
        // for Title.
        if (!guaHaoEnabled || highlightString.startsWith("《")) {
            getContext().startActivity(BookListActivity.searchIntent(getContext(), highlightString
                    .substring(1, highlightString.length() - 1)));
        }
    }

    @Override
    public void onLinkClick(String protocol, String url) {

    }

    //============================评论span文案点击的方法实现end
}
