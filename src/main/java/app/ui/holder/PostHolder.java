/*
 * Renders one post row for data of type Post: author name, view count, title and relative time.
 * The title is parsed as HTML and, for flag types 1 and 2, prefixed with an inline icon. The time
 * comes from a date string parsed into milliseconds and then formatted relative to now.
 * releaseResources renders the same row again.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.Post;
import com.pelverix.util.TimeUtil;
import com.yc.mxxs.R;

import commonutil.DateUtil2;

public class PostHolder extends AdvBaseViewHolder {

    private TextView commentView, authorView, timeView, followView;

    public PostHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void resetAdv() {
    }

    @Override
    protected void initView(View parentView) {
        commentView = (TextView) findViewById(R.id.item_community_hp_post4_comment);
        authorView = (TextView) findViewById(R.id.item_community_hp_post4_author);
        timeView = (TextView) findViewById(R.id.item_community_hp_post4_time);
        followView = (TextView) findViewById(R.id.item_community_hp_post4_follow);
    }

    @Override
    protected void releaseResources() {
        renderAdv();
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void renderAdv() {
        bindPost();
    }

    private void bindPost() {
        if (getAdvPos().getData() instanceof Post) {
            Post post = (Post) getAdvPos().getData();
            authorView.setText(post.getUserName());
            // Adding "" turns the count into a String before it is passed to setText.
            followView.setText(post.getViewCount() + "");
            CharSequence charSequence = post.getTitle();
            // If HTML parsing throws, the raw title assigned just above is kept.
            try {
                charSequence = Html.fromHtml(post.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (post.getFlagType() == 0) {
                commentView.setText(charSequence);
            } else if (post.getFlagType() == 1 || post.getFlagType() == 2) {
                // A "#" placeholder is put in front of the title and then covered by the image
                // span at index 0 to 1. The icon takes the place of that character, so "#Hello"
                // shows as the icon followed by "Hello".
                SpannableString ss = new SpannableString("#" + charSequence);
                Drawable icon = null;
                // Flag type 1 uses the jh icon and type 2 the hot icon.
                if (post.getFlagType() == 1) {
                    icon = getContext().getResources().getDrawable(R.drawable.icon_community_hp_post_jh);
                } else {
                    icon = getContext().getResources().getDrawable(R.drawable.icon_community_hp_post_hot);
                }
                // An ImageSpan sizes itself from its drawable's bounds, so the bounds are set to
                // the drawable's minimum size before the span is created.
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, 1);
                commentView.setText(ss);
            }
            // The add time must match the pattern "yyyy-MM-dd HH:mm:ss" so it can be parsed into
            // milliseconds for TimeUtil.
            this.timeView.setText(TimeUtil.formatRelativeTime(DateUtil2.getMillonsByDateStr(post.getAddTime(), "yyyy-MM-dd HH:mm:ss")));
        }
    }

}
