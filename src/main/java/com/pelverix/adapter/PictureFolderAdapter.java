/*
 * Lists ImageGroup folders with Divider rows between them. onInitViewType registers ImageGroup
 * first and Divider second, and onCreateViewHolder picks the holder from its position argument
 * alone.
 */
package com.pelverix.adapter;

import app.ui.holder.BlankTextHolder;
import app.ui.holder.PictureFolderHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.Divider;
import com.pelverix.model.ImageGroup;

public class PictureFolderAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {

    @Override
    protected void onInitViewType() {
        addViewType(ImageGroup.class, R.layout.item_picture_folder_layout);
        addViewType(Divider.class, R.layout.layout_1dp_divider);
    }

    @Override
    protected void onDestroy() {

    }

    public PictureFolderAdapter(Context context) {
        super(context);
    }

    @Override
    protected AdvBaseViewHolder onCreateViewHolder(View convertView, Context context, int position) {
        // A value of 1 matches Divider's place as the second registered type and yields
        // BlankTextHolder. Any other value gets PictureFolderHolder.
        if (1 == position)
            return new BlankTextHolder(convertView, context);
        return new PictureFolderHolder(convertView,context);
    }

}
