package app.ui.holder;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.Post;
import com.pelverix.util.TimeUtil;
import com.yc.mxxs.R;

import java.util.List;

import commonutil.DateUtil2;

/**
 * A community post with one image: title, image, author, time and views.
 */
public class CommunityPostViewHolder extends AdvBaseViewHolder {

    protected TextView titleView, authorView, timeView, followView;
    protected ImageView[] imageViews;

    public CommunityPostViewHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View parentView) {
        titleView = (TextView) findViewById(R.id.item_community_hp_post2_title);
        authorView = (TextView) findViewById(R.id.item_community_hp_post2_author);
        timeView = (TextView) findViewById(R.id.item_community_hp_post2_time);
        followView = (TextView) findViewById(R.id.item_community_hp_post2_follow);
        imageViews = new ImageView[]{(ImageView) findViewById(R.id.item_community_hp_post2_img)};
    }

    @Override
    protected void renderAdv() {
        if (!(getAdvPos().getData() instanceof Post)) {
            return;
        }
        Post post = (Post) getAdvPos().getData();
        CharSequence title = post.getTitle();
        try {
            title = Html.fromHtml(post.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleView.setText(title);
        authorView.setText(post.getUserName());
        followView.setText(post.getViewCount() + "");
        try {
            timeView.setText(TimeUtil.formatRelativeTime(DateUtil2.getMillonsByDateStr(post.getAddTime(), "yyyy-MM-dd HH:mm:ss")));
        } catch (Exception e) {
            timeView.setText(post.getAddTime());
        }
        List<String> imgs = post.getImgs();
        for (int i = 0; i < imageViews.length; i++) {
            if (imgs != null && i < imgs.size()) {
                imageViews[i].setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(imgs.get(i), imageViews[i]);
            } else {
                imageViews[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void resetAdv() {
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onDestroy() {
    }
}
