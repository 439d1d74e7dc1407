/*
 * Recycler adapter for the comic reader. It registers comic pages with the pager layout and book
 * chapters with the buy widget layout. Its holders are BuyViewHolder for item type 1 and
 * PagerViewHolder for any other type. The screen size is measured once in the constructor and
 * passed to every holder.
 */
package com.pelverix.cartoon;

import commonutil.DensityUtil;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.CartoonPage;
import com.pelverix.model.BookChapter;

public class CartoonRecyclerAdapter extends NewRecyclerViewAdapter {

    /**
     * Handed to each PagerViewHolder, which uses it to choose the folder for downloaded page
     * images.
     */
    private String bookId;
    private int screenWidth;
    private int screenHeight;

    @Override
    protected AdvBaseViewHolder onCreateHolder(View view, Context context, int i) {
        return createCartoonHolder(view, context, i);
    }

    public CartoonRecyclerAdapter(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
        // Width and height are read from the display when the adapter is built and are not
        // refreshed afterwards.
        DisplayMetrics dm = new DisplayMetrics();
        DensityUtil.getDisplay(context).getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void initViewTypes() {
        addViewType(CartoonPage.class, R.layout.item_cartoon_pager_recycler);
        addViewType(BookChapter.class, R.layout.widget_cartoon_view);
    }

    @Override
    protected void onRelease() {

    }

    protected CartoonViewHolder createCartoonHolder(View itemView, Context context, int itemType) {

        // Type 1 is the buy widget; every other value gets a page holder.
        if (itemType == 1) {
            return new BuyViewHolder(itemView, context, screenWidth, screenHeight);
        }

        return new PagerViewHolder(itemView, context, bookId, screenWidth, screenHeight);
    }

}
