package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.TopPostItem;
import com.yc.mxxs.R;

/**
 * A pinned community post: its title.
 */
public class CommunityTopPostViewHolder extends AdvBaseViewHolder {

    private TextView descView;

    public CommunityTopPostViewHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View parentView) {
        descView = (TextView) findViewById(R.id.item_community_hp_top_post_desc);
    }

    @Override
    protected void renderAdv() {
        if (getAdvPos().getData() instanceof TopPostItem) {
            descView.setText(((TopPostItem) getAdvPos().getData()).getTitle());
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
