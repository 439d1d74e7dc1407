package com.pelverix.adapter;

import app.ui.holder.ChapterHolder;
import app.ui.holder.ToggleFlag;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * Recycler adapter for chapter setting rows, all bound by ChapterHolder.
 */
public class FeedChapterSettingAdapter extends NewRecyclerViewAdapter {


    public FeedChapterSettingAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        add(Integer.class, R.layout.item_bf_cheapter_setting);
    }

    @Override
    protected AdvBaseViewHolder onCreateHolder(View convertView, Context context, int viewType) {
        return createViewHolder(convertView, context, viewType);
    }

    @Override
    protected void onDestroy() {

    }


    /**
     * 创建viewholder，子类可以继承此方法，返回自己的viewholder
     */
    protected ChapterHolder createViewHolder(View convertView, Context context, int type) {
        return new ChapterHolder(convertView, context);
    }

    /**
     * Returns the first item whose data reports enabled, or null when there are no items or none
     * is enabled. Every item's state must be a ToggleFlag, otherwise the cast throws.
     */
    public AdapterItem getSelectedItem(){
        ArrayList<AdapterItem> items = getItems();
        if(items==null){
            return null;
        }
        for(AdapterItem item:items){
            if(((ToggleFlag)item.getState()).getEnabled()){
                return item;
            }
        }
        return null;
    }
}
