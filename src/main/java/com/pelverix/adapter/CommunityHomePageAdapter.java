/*
 * Drives the community home feed in a RecyclerView: a top-post block, 5dp and 1dp separators, and
 * Post rows in one of three layouts. getItemLayoutId picks a Post's layout from its fields.
 * createHolder then turns the view-type key into a holder, either by its literal value or by the
 * layout that the key stands for.
 */
package com.pelverix.adapter;

import app.ui.holder.BlankCardHolder;
import app.ui.holder.BlankTextHolder;
import app.ui.holder.CommunityMultiImagePostViewHolder;
import app.ui.holder.CommunityPostViewHolder;
import app.ui.holder.CommunityTopPostViewHolder;
import app.ui.holder.PostHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.Divider;
import com.pelverix.model.PlaceholderModel;
import com.pelverix.model.Post;
import com.pelverix.model.TopPostItem;

import java.util.Set;

public class CommunityHomePageAdapter extends NewRecyclerViewAdapter {

    public CommunityHomePageAdapter(Context context){
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(TopPostItem.class, R.layout.item_community_hp_post_1);
        addViewType(PlaceholderModel.class, R.layout.layout_5dp_divider);
        addViewType(Divider.class, R.layout.layout_1dp_divider);
        addViewType(Post.class, R.layout.item_community_hp_post_2);
        addViewType(Post.class, R.layout.item_community_hp_post_3);
        addViewType(Post.class, R.layout.item_community_hp_post_4);
    }

    @Override
    protected AdvBaseViewHolder createHolder(View itemView, Context context, int resId) {
        // The literals 0, 1 and 2 line up with the first three addViewType calls (TopPostItem,
        // PlaceholderModel, Divider), so keep that order while these branches stay. Other keys are
        // resolved through getLayoutId and matched against the three Post layouts.
        if (resId == 0) {
            return new CommunityTopPostViewHolder(itemView, context);
        } else if (resId == 1) {
            return new BlankCardHolder(itemView, context);
        } else if (resId == 2) {
            return new BlankTextHolder(itemView, context);
        } else if (getLayoutId(resId) == R.layout.item_community_hp_post_2) {
            return new CommunityPostViewHolder(itemView, context);
        } else if (getLayoutId(resId) == R.layout.item_community_hp_post_3) {
            return new CommunityMultiImagePostViewHolder(itemView, context);
        } else if (getLayoutId(resId) == R.layout.item_community_hp_post_4) {
            return new PostHolder(itemView,context);
        } else {
            return null;
        }
    }

    @Override
    protected int getItemLayoutId(Object obj, Set loadedItemIds, int resId) {
        // A Post with layout 0 uses item_community_hp_post_4. Any other layout uses post_2 when
        // the Post has exactly one image and post_3 otherwise; for example, layout 1 with three
        // images gives post_3, bound by CommunityMultiImagePostViewHolder. Non-Post objects take
        // the base class's choice.
        if (obj instanceof Post) {
            Post post = (Post)obj;

            if (post.getLayout() == 0) {
                return R.layout.item_community_hp_post_4;
            } else {
                if (post.getImgs().size() == 1) {
                    return R.layout.item_community_hp_post_2;
                } else {
                    return R.layout.item_community_hp_post_3;
                }
            }
        }

        return super.getItemLayoutId(obj, loadedItemIds, resId);
    }

    @Override
    protected void onDestroy() {

    }
}
