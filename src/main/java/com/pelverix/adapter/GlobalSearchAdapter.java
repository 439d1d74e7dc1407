/*
 * Lists SearchResultItem rows with the item_search layout and SearchResultHolder, through
 * MyBaseAdapter with no per-item state. getView leaves row creation and binding to the superclass,
 * then applies the current ThemeManager theme to newly created rows.
 */
package com.pelverix.adapter;

import app.ui.holder.SearchResultHolder;
import com.pelverix.core.ThemeManager;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.util.SearchResult.SearchResultItem;

public class GlobalSearchAdapter extends MyBaseAdapter<SearchResultItem,Void> {


    public GlobalSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(SearchResultItem.class, R.layout.item_search);
    }

    @Override
    protected AdapterViewHolder<SearchResultItem, Void> onCreateViewHolder(View convertView, Context context) {
        return new SearchResultHolder(convertView,context);
    }

    @Override
    protected void onDestory() {

    }

    /**
     * A null convertView means the superclass creates a new row, so only that row gets the theme
     * applied. A recycled row passed back in was themed when this method first created it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean userDefined=false;
        if(convertView==null){
            userDefined=true;
        }
        convertView=super.getView(position, convertView, parent);
        if(userDefined){
            ThemeManager.getInstance().applyTheme(convertView);
        }
        return convertView;
    }
}
