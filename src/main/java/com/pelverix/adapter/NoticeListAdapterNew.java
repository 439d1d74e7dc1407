/*
 * Lists MessageItem notices with one holder class and two layouts: items with a non-empty image
 * use the image layout, and all others use the text layout.
 */
package com.pelverix.adapter;

import app.ui.holder.MessageCenterHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.MessageItem;

import commonutil.StringUtil;

import java.util.Set;

/**
 * 消息中心列表adapter
 */
public class NoticeListAdapterNew extends NewBaseViewAdapter {

    public NoticeListAdapterNew(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(MessageItem.class, R.layout.item_msg_center_list_new);
        addViewType(MessageItem.class, R.layout.item_msg_center_list_new_img);
    }

    @Override
    protected AdvBaseView onCreateViewHolder(View layoutView, Context layoutContext,int resId,Object data) {
        // MessageCenterHolder serves both layouts, so it has to handle rows with and without an
        // image view.
        return new MessageCenterHolder(layoutView,layoutContext);
    }

    @Override
    protected int chooseLayoutId(Object data, Set<Integer> set) {
        // Text layout by default; it also covers data that is not a MessageItem. A MessageItem
        // with a null or empty image string keeps it, and one with any image value switches to the
        // image layout.
        int layoutId = R.layout.item_msg_center_list_new;
        if (data instanceof MessageItem) {
            if (StringUtil.isNotEmpty(((MessageItem) data).getImg())) {
                layoutId = R.layout.item_msg_center_list_new_img;
            }
        }
        return layoutId;
    }

    /**
     * Nothing to release when the adapter is torn down.
     */
    @Override
    protected void onDestroy() {

    }
}
