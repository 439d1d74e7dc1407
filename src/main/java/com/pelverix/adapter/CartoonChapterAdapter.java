/*
 * Shows cartoon chapters with two row kinds. BookChapter rows use item_cartoon_chapter_info and
 * CartoonChapterInfoLandHolder, while ChapterRow rows use item_cartoon_chapter_info_land and
 * CartoonDirLandHolder. Both holders get the book index and ID passed to the constructor.
 */
package com.pelverix.adapter;

import app.ui.holder.CartoonChapterInfoLandHolder;
import app.ui.holder.CartoonDirLandHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.core.BookChapter;
import com.pelverix.model.ChapterRow;

public class CartoonChapterAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {

    private int bookIndex;
    private final String bookId;

    public CartoonChapterAdapter(Context context, int bookIndex, String bookId) {
        super(context);
        this.bookIndex = bookIndex;
        this.bookId = bookId;
    }

    @Override
    protected void registerViewTypes() {
        registerViewType(BookChapter.class, R.layout.item_cartoon_chapter_info);
        registerViewType(ChapterRow.class, R.layout.item_cartoon_chapter_info_land);
    }

    @Override
    protected AdvBaseViewHolder createViewHolder(View itemView, Context context, int viewType) {
        // The view type is turned back into its registered layout ID before choosing a holder.
        int viewId = getLayoutId(viewType);
        if (viewId == R.layout.item_cartoon_chapter_info) {
            return new CartoonChapterInfoLandHolder(itemView, context, bookIndex, bookId);
        } else if (viewId == R.layout.item_cartoon_chapter_info_land) {
            return new CartoonDirLandHolder(itemView, context, bookIndex, bookId);
        }
        // A layout other than the two registered ones produces no holder.
        return null;
    }

    /**
     * No adapter-level resources are held, so there is nothing to release.
     */
    @Override
    protected void onDestroy() {

    }
}
