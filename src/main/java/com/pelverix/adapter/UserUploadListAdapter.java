/*
 * Lists a user's uploads, each a Book or BookSummary carrying UploadOptions state. itemsById maps
 * each item's ID to its adapter entry so callers can look up an item or its state by ID. The
 * three-argument addItem goes through addItemWithState, which adds the ID, and both delItem
 * overrides remove it, keeping the map in step with those calls. The ID comes from getBookID for a
 * Book and getId for a BookSummary.
 */
package com.pelverix.adapter;

import app.ui.holder.UploadOptions;
import app.ui.holder.UserUploadItemHolder;
import app.bookmodel.BookSummary;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.ListItem;
import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.Book;

import viewholder.AdapterViewHolder;

import java.util.HashMap;
import java.util.Map;

public class UserUploadListAdapter extends MyBaseAdapter<ListItem,UploadOptions> {

    /**
     * Passed to every UserUploadItemHolder.
     */
    int userId=0;

    /**
     * If two items share an ID, the later one replaces the earlier entry, so only the most
     * recently added item can be found by that ID.
     */
    private Map<String,AdapterItem<ListItem,UploadOptions>> itemsById=new HashMap<String,AdapterItem<ListItem,UploadOptions>>();

    public UserUploadListAdapter(Context context,int userId) {
        super(context);
        this.userId=userId;
    }

    @Override
    protected void onInitViewType() {
        // Both item classes share one layout and one holder class.
        addViewType(Book.class, R.layout.item_user_upload_list);
        addViewType(BookSummary.class,R.layout.item_user_upload_list);
    }

    @Override
    protected AdapterViewHolder<ListItem,UploadOptions> onCreateViewHolder(View contentView, Context context) {
        return new UserUploadItemHolder(contentView, context,userId);
    }

    public AdapterItem<ListItem,UploadOptions> addItemWithState(int position, ListItem item, UploadOptions options){
        // The map is updated only when super returns an entry.
        AdapterItem<ListItem,UploadOptions> adapterItem= super.addItem(position,item,options);
        if(adapterItem!=null){
            ListItem listItem=adapterItem.getData();
            // Any item that is not a Book is cast to BookSummary, so items must be one of these
            // two types.
            String id=listItem instanceof Book?((Book)listItem).getBookID():((BookSummary)listItem).getId();
            itemsById.put(id,adapterItem);
        }
        return adapterItem;
    }

    @Override
    public AdapterItem addItem(int position, ListItem item, Object state) {
        // The untyped state must be an UploadOptions or the cast fails.
        return addItemWithState(position,item,(UploadOptions)state);
    }

    @Override
    public void delItem(AdapterItem item) {
        // The ID is removed only after the base class has deleted the item.
        super.delItem(item);
        ListItem listItem=(ListItem)item.getData();
        String id=listItem instanceof Book?((Book)listItem).getBookID():((BookSummary)listItem).getId();
        itemsById.remove(id);
    }

    @Override
    public AdapterItem<ListItem,UploadOptions> delItem(int position) {
        // This relies on super returning the removed entry; its data gives the ID to remove.
        AdapterItem<ListItem,UploadOptions> item=super.delItem(position);
        ListItem listItem=item.getData();
        String id=listItem instanceof Book?((Book)listItem).getBookID():((BookSummary)listItem).getId();
        itemsById.remove(id);
        return item;
    }

    public UploadOptions getStateById(String id){
        AdapterItem<ListItem,UploadOptions> item=getItemById(id);
        if(item==null){
            return null;
        }
        return item.getState();
    }

    public AdapterItem<ListItem,UploadOptions> getItemById(String id){
        // An empty adapter or an empty map returns null without a key lookup.
        if(getCount()<=0||itemsById.size()==0){
            return null;
        }
        if(!itemsById.containsKey(id)){
            return null;
        }
        return itemsById.get(id);
    }

    public boolean containsId(String id){
        // Checks only the map, without the item-count check that getItemById makes.
        return itemsById.containsKey(id);
    }

    @Override
    protected void onDestory() {

    }
}
