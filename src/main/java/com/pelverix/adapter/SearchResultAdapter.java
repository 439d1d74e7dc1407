/*
 * Shows search results in three layouts. A SearchResultItem uses the image layout when it carries
 * at least one image and the no-image layout otherwise. SearchCommunityItem uses the community
 * layout. createViewHolder returns a SearchCommHolder for view type 2, and a SearchFragmentHolder
 * wired to the listener for any other type.
 */
package com.pelverix.adapter;

import app.ui.holder.SearchCommHolder;
import app.ui.holder.SearchFragmentHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.SearchCommunityItem;
import com.pelverix.model.SearchResultItem;

import java.util.Set;

public class SearchResultAdapter extends NewRecyclerViewAdapter {

    /**
     * The same listener instance goes to every SearchFragmentHolder and may be null.
     */
    private SearchFragmentHolder.SearchCardListener listener = null;

    public SearchResultAdapter(Context context, SearchFragmentHolder.SearchCardListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void registerViewTypes() {
        registerViewType(SearchResultItem.class, R.layout.item_search_fg_layout);
        // SearchResultItem is registered twice; getItemViewType picks between the two layouts.
        registerViewType(SearchResultItem.class, R.layout.item_search_fg_no_img_layout);
        registerViewType(SearchCommunityItem.class, R.layout.item_search_fg_community_layout);
    }

    @Override
    protected AdvBaseViewHolder createViewHolder(View itemView, Context context, int viewType) {
        // Only the value 2 gets a SearchCommHolder; every other view type gets a
        // SearchFragmentHolder.
        if (viewType == 2) {
            return new SearchCommHolder(itemView, context);
        }
        return new SearchFragmentHolder(itemView, context, listener);
    }

    @Override
    protected int getItemViewType(Object item, Set set, int viewType) {
        if (item instanceof SearchResultItem) {
            SearchResultItem resultItem = (SearchResultItem) item;
            // A null or empty image list selects the no-image layout; a list with 3 images selects
            // the image layout.
            if (resultItem.getImgs() != null && resultItem.getImgs().size() != 0) {
                return R.layout.item_search_fg_layout;
            } else {
                return R.layout.item_search_fg_no_img_layout;
            }
        }
        // Other items, such as SearchCommunityItem, use the base class's lookup.
        return super.getItemViewType(item, set, viewType);
    }

    @Override
    protected void onDestroy() {

    }
}
