/*
 * Mixed list of a title row, comment rows, a look-all row and an empty placeholder.
 * getItemLayoutId maps each model class to a layout, splitting CommentItem by its comment type,
 * and createItemView picks the holder class for the same model. onInitViewType registers all five
 * layouts, so either method may return any of them.
 */
package com.pelverix.adapter;

import app.ui.holder.BlankHolder2;
import app.ui.holder.CommentHolder2;
import app.ui.holder.EmptyHolder3;
import app.ui.holder.PlaceholderTextHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.CommentItem;
import com.pelverix.model.CommentMoreItem;
import com.pelverix.model.EmptyCommentItem;
import com.pelverix.model.SearchKeyword;

import java.util.Set;

public class PersonHomePageAdapterNew extends NewBaseViewAdapter {
    public PersonHomePageAdapterNew(Context context) {
        super(context);
    }

    /**
     * The checks run in order and the first match wins, so the three non-comment classes are
     * settled before the CommentItem branch.
     */
    @Override
    protected int getItemLayoutId(Object t, Set<Integer> viewTypeSet) {
        if (t instanceof SearchKeyword) {
            return R.layout.item_ph_title_layout;
        }
        if (t instanceof CommentMoreItem) {
            return R.layout.item_ph_look_all;
        }
        if (t instanceof EmptyCommentItem){
            return R.layout.item_ph_comment_empty_layout;
        }
        if (t instanceof CommentItem) {
            CommentItem commentItem=(CommentItem)t;
            int commentType=commentItem.getCommentType();
            // Types 0, 2 and 4 use item_ph_comment_layout. Every other type, such as 1 or 3, uses
            // item_ph_comment_layout_no_praise.
            if (commentType==0||commentType==2||commentType==4) {
                return R.layout.item_ph_comment_layout;
            } else {
                return R.layout.item_ph_comment_layout_no_praise;
            }
        }
        // Reached only by a model of none of the four classes, which falls back to the plain
        // comment layout.
        return R.layout.item_ph_comment_layout;
    }

    @Override
    protected void onInitViewType() {
        addViewType(SearchKeyword.class, R.layout.item_ph_title_layout);
        addViewType(CommentMoreItem.class, R.layout.item_ph_look_all);
        addViewType(EmptyCommentItem.class,R.layout.item_ph_comment_empty_layout);
        // CommentItem is registered twice, once for each layout that getItemLayoutId can return
        // for it.
        addViewType(CommentItem.class, R.layout.item_ph_comment_layout);
        addViewType(CommentItem.class, R.layout.item_ph_comment_layout_no_praise);
    }

    @Override
    protected void onDestroy() {

    }

    /**
     * Holders are chosen by class alone. CommentItem rows of both layouts, and any unmatched
     * model, get CommentHolder2.
     */
    @Override
    protected AdvBaseView createItemView(View convertView, Context context, int position, Object obj) {
        if (obj instanceof SearchKeyword) {
            return new PlaceholderTextHolder(convertView, context);
        }
        if (obj instanceof CommentMoreItem) {
            return new BlankHolder2(convertView, context);
        }
        if (obj instanceof EmptyCommentItem){
            return new EmptyHolder3(convertView, context);
        }
        return new CommentHolder2(convertView, context);
    }


}
