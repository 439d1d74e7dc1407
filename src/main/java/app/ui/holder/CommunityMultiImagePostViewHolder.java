package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yc.mxxs.R;

/**
 * A community post with up to three images in a row.
 */
public class CommunityMultiImagePostViewHolder extends CommunityPostViewHolder {

    public CommunityMultiImagePostViewHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View parentView) {
        titleView = (TextView) findViewById(R.id.item_community_hp_post3_title);
        authorView = (TextView) findViewById(R.id.item_community_hp_post3_author);
        timeView = (TextView) findViewById(R.id.item_community_hp_post3_time);
        followView = (TextView) findViewById(R.id.item_community_hp_post3_follow);
        imageViews = new ImageView[]{(ImageView) findViewById(R.id.item_community_hp_post3_img1),
                (ImageView) findViewById(R.id.item_community_hp_post3_img2),
                (ImageView) findViewById(R.id.item_community_hp_post3_img3)};
    }
}
