/*
 * Lists CommentItem rows, each shown with one of two layouts chosen by comment type. Every row is
 * bound through CommentWithTimeHolder.
 */
package com.pelverix.adapter;

import app.ui.holder.CommentWithTimeHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.CommentItem;

import java.util.Set;

public class PersonHomePageCommentAdapter extends NewBaseViewAdapter {

    public PersonHomePageCommentAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayoutId(Object t, Set<Integer> viewTypeSet) {

        // The cast assumes every item is a CommentItem. Any other model throws ClassCastException,
        // and a null item throws NullPointerException at getCommentType.
        CommentItem commentItem=(CommentItem)t;
        int commentType=commentItem.getCommentType();
        // Types 0, 2 and 4 map to item_ph_comment_list_layout. Any other type, for example 3, maps
        // to the no_praise variant.
        if (commentType==0||commentType==2||commentType==4) {
            return R.layout.item_ph_comment_list_layout;
        }else{
            return R.layout.item_ph_comment_list_layout_no_praise;
        }

    }

    @Override
    protected void onInitViewType() {
        // Both layouts are registered under the same class so getItemLayoutId may return either
        // one.
        addViewType(CommentItem.class, R.layout.item_ph_comment_list_layout);
        addViewType(CommentItem.class, R.layout.item_ph_comment_list_layout_no_praise);
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected AdvBaseView createItemView(View convertView, Context context, int position, Object obj) {
        return new CommentWithTimeHolder(convertView, context);
    }


}
