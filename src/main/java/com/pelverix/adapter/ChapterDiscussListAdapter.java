/*
 * Builds a chapter discussion list from title rows keyed on SearchKeyword, DiscussComment rows and
 * a ChapterDiscussEmptyItem row, each with its own layout. createHolder picks the holder from the
 * row's object, and getView themes each row view once, when it is first inflated.
 */
package com.pelverix.adapter;

import app.ui.holder.ChapterDiscussHolder;
import app.ui.holder.ChapterDiscussTitleHolder;
import app.ui.holder.EmptyHolder;
import com.pelverix.core.ThemeManager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.ChapterDiscussEmptyItem;
import com.pelverix.model.DiscussComment;
import com.pelverix.model.SearchKeyword;

public class ChapterDiscussListAdapter extends NewBaseViewAdapter {

    public ChapterDiscussListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void initViewTypes() {
        addViewType(SearchKeyword.class, R.layout.item_chapter_discuss_title);
        addViewType(DiscussComment.class, R.layout.item_chapter_discuss);
        addViewType(ChapterDiscussEmptyItem.class, R.layout.item_chapter_discuss_empty);
    }

    @Override
    protected AdvBaseView createHolder(View itemView, Context context, int resId, Object obj) {

        // DiscussComment gets a ChapterDiscussHolder and ChapterDiscussEmptyItem gets an
        // EmptyHolder. Anything else, the SearchKeyword title included, falls through to
        // ChapterDiscussTitleHolder.
        if (obj instanceof DiscussComment) {
            return new ChapterDiscussHolder(itemView, context);
        }

        if (obj instanceof ChapterDiscussEmptyItem) {
            return new EmptyHolder(itemView, context);
        }

        return new ChapterDiscussTitleHolder(itemView, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Records whether super will inflate a new row. Only new rows are themed, since recycled
        // rows got the theme when this method first created them.
        boolean isConvertViewNull = (convertView == null);
        View v = super.getView(position, convertView, viewGroup);
        //新创建的视图需要应用主题
        if (isConvertViewNull) {
            ThemeManager.getInstance().applyTheme(v);
        }
        return v;
    }

    @Override
    protected void onDestroy() {

    }
}
