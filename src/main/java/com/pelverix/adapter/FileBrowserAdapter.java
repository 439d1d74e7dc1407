/*
 * Displays FileItem2 entries in a list through the core MyBaseAdapter, with FileItemState as the
 * per-item state type. onInitViewType maps FileItem2 to the item_file_browser layout,
 * onCreateViewHolder gives every inflated row a FileBrowserHolder, and onDestory has nothing to
 * release.
 */
package com.pelverix.adapter;

import app.ui.holder.FileBrowserHolder;
import app.ui.holder.FileItemState;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.FileItem2;

public class FileBrowserAdapter extends MyBaseAdapter<FileItem2, FileItemState> {


    public FileBrowserAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(FileItem2.class, R.layout.item_file_browser);
    }

    @Override
    protected AdapterViewHolder<FileItem2, FileItemState> onCreateViewHolder(View convertView, Context context) {
        return new FileBrowserHolder(convertView,context);
    }

    @Override
    protected void onDestory() {

    }
}
