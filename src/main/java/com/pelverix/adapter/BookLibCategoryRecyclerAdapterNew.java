/*
 * Grid adapter that mixes Category cells with BannerItem2 banners. resolveLayoutId chooses a
 * layout for each item. When the adapter is attached to a GridLayoutManager, singlepic rows fill
 * the whole row and all other rows take one span. createViewHolder maps the layout back to a
 * holder and passes the category string to it.
 */
package com.pelverix.adapter;

import app.ui.holder.CategoryCellHolder;
import app.ui.holder.SingleBannerHolder;
import app.ui.holder.TopBannerHolder;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.Category;

import java.util.Set;

public class BookLibCategoryRecyclerAdapterNew extends NewRecyclerViewAdapter<AdvBaseViewHolder> {


    /**
     * Page parameter given to each holder when it is created. Holders made before setCategory is
     * called keep the old value.
     */
    private String category;

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public BookLibCategoryRecyclerAdapterNew setCategory(String category) {
        this.category = category;
        return this;
    }

    public BookLibCategoryRecyclerAdapterNew(Context context) {
        super(context);
    }


    @Override
    protected int resolveLayoutId(Object data, Set<Integer> viewTypes, int defViewType) {
        // Example: a BannerItem2 whose isSinglePic() is true gets the singlepic layout; any other
        // BannerItem2 gets the pic layout.
        if (data instanceof BannerItem2) {
            if (((BannerItem2) data).isSinglePic()) return R.layout.item_fg_book_library_singlepic_list;
            return R.layout.item_fg_book_library_pic_list;
        }
        if (data instanceof Category) {

            return R.layout.item_fg_book_library_body_list;
        }
        // Any other data falls back to the base lookup over the registered types.
        return super.resolveLayoutId(data, viewTypes, defViewType);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager1 = recyclerView.getLayoutManager();
        if (layoutManager1 instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) layoutManager1;
            // Replaces any span lookup already set on this layout manager.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Positions at or beyond getItemCount take the whole row without a layout
                    // lookup.
                    if (position >= getItemCount()) return layoutManager.getSpanCount();
                    int lid = getLayoutIdAt(position);
                    if (lid == R.layout.item_fg_book_library_singlepic_list) {
                        return layoutManager.getSpanCount();
                    }
                    // With a span count of 3, a singlepic banner fills its row, while pic banners
                    // and categories sit three to a row.
                    return 1;
                }
            });
        }
    }

    @Override
    protected void registerViewTypes() {
        registerLayout(Category.class, R.layout.item_fg_book_library_body_list);
        registerLayout(BannerItem2.class, R.layout.item_fg_book_library_singlepic_list);
        // BannerItem2 is registered under both banner layouts; resolveLayoutId decides between
        // them for each item.
        registerLayout(BannerItem2.class, R.layout.item_fg_book_library_pic_list);
    }

    @Override
    protected AdvBaseViewHolder createViewHolder(View view, Context context, int viewType) {
        switch (getLayoutIdForViewType(viewType)){
            case R.layout.item_fg_book_library_body_list:
                return new CategoryCellHolder(view,context).setPageParams(category);
            case R.layout.item_fg_book_library_pic_list:
                return new TopBannerHolder(view,context).setPageParams(category);
            case R.layout.item_fg_book_library_singlepic_list:
                return new SingleBannerHolder(view,context).setPageParams(category);
        }
        return null;
    }

    @Override
    protected void onDestory() {

    }
}
