/*
 * Renders one chapter discussion comment: nickname, content, relative post time, like and reply
 * counts, a divider and the user's avatar. renderAdv binds both the text and the avatar, while
 * resetAdv rebinds only the text. The avatar is dimmed under the night theme and starts from a
 * default drawable before any remote icon is requested.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.DiscussComment;
import com.pelverix.model.FriendIcon;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.TextHighlighter;
import com.yc.mxxs.R;

import com.pelverix.core.ThemeManager;
import commonutil.DateUtil2;
import commonutil.StringUtil;

/**
 *
 章节讨论条目Holder
 */
public class ChapterDiscussHolder extends AdvBaseView
{
    private CircleImageView iconView;

    private TextView nickView;

    private TextView contentView;

    private TextView  dateView;

    private TextView praiseView;

    private TextView replyView;

    private TextView dividerView;


    public ChapterDiscussHolder(View itemView, Context myContext)
    {
        super(itemView, myContext);
    }

    @Override
    protected void initView(View itemView)
    {
        iconView=(CircleImageView)findViewById(R.id.item_chapter_discuss_icon);
        nickView=(TextView)findViewById(R.id.item_chapter_discuss_nickName);
        contentView=(TextView)findViewById(R.id.item_chapter_discuss_content);
        dateView=(TextView)findViewById(R.id.item_chapter_discuss_date);
        praiseView=(TextView)findViewById(R.id.item_chapter_discuss_parise);
        replyView=(TextView)findViewById(R.id.item_chapter_discuss_reply);
        dividerView=(TextView)findViewById(R.id.item_chapter_discuss_divider);
    }

    @Override
    protected void renderAdv()
    {
        bindComment();
        bindUserIcon();
    }

    /**绑定讨论**/
    private void bindComment()
    {
        // Null data returns early, while data of any other type throws ClassCastException.
        DiscussComment discussComment=(DiscussComment)getAdvPos().getData();
        if(discussComment==null) return;
        FriendIcon user=discussComment.getUser();
        // Without a user the nickname is left empty.
        nickView.setText("");
        if(user!=null)
        {
            nickView.setText(user.getNick());
        }
        contentView.setText(discussComment.getContent());
        // The create date string is parsed with the pattern yyyy-MM-dd HH:mm:ss into milliseconds.
        // TextHighlighter then writes a relative time into dateView.
        TextHighlighter.setRelativeTime(DateUtil2.getMillonsByDateStr(discussComment.getCreateDate(),"yyyy-MM-dd HH:mm:ss"),dateView);
        // Counts are formatted with %d. For example, 12 likes gives the like label, a space and
        // "12"; replies are formatted the same way.
        String praiseStr=String.format("点赞 %d",discussComment.getPariseNum());
        praiseView.setText(praiseStr);
        String replyStr=String.format("评论 %d",discussComment.getReplyNum());
        replyView.setText(replyStr);
        // Divider visibility is set on both paths, so recycled rows never keep a stale divider.
        if(discussComment.isShowDivider())
        {
            dividerView.setVisibility(View.VISIBLE);
        }else
        {
            dividerView.setVisibility(View.GONE);
        }
    }

    /**绑定用户头像**/
    private void bindUserIcon()
    {
        // The night theme lowers the avatar alpha to 0.22, and every other theme sets it back to
        // 1. This matters when the theme changes between binds.
        if(ThemeManager.getInstance().getName().equals("night"))
        {
            iconView.setAlpha(0.22f);
        }else
        {
            iconView.setAlpha(1f);
        }
        // The default avatar is set first, so rows without a user or an icon URL never show a
        // recycled avatar.
        iconView.setImageResource(R.drawable.ic_user_default);

        DiscussComment discussComment=(DiscussComment)getAdvPos().getData();

        if(discussComment==null) return;

        FriendIcon user=discussComment.getUser();

        if(user==null) return;

        String iconUrl=user.getIcon();

        // An empty URL keeps the default avatar. Otherwise the loader is given the same default
        // resource id along with the URL.
        if(StringUtil.isNotEmpty(iconUrl))
        {
            ImageLoaderUtil.displayPubImageRes(iconUrl, iconView,R.drawable.ic_user_default);
        }

    }

    @Override
    protected void resetAdv()
    {
        bindComment();
    }

    @Override
    protected void onRecycle()
    {

    }

    @Override
    protected void releaseResources()
    {

    }

}
