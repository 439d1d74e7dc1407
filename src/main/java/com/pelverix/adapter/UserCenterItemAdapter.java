/*
 * Builds the user center list from ListItem2 entries, choosing both a layout and a holder from
 * each item's ItemType. getLayoutId picks the layout and onCreateViewHolder picks the holder, so
 * these two methods and onInitViewType must cover the same types. Adding an ItemType means
 * changing all three. The three spacer types share ExtraSpaceHolder and differ only in layout.
 */
package com.pelverix.adapter;

import app.ui.holder.ExtraSpaceHolder;
import app.ui.holder.UserCenterItemHolder;
import app.ui.holder.UserCenterTipsHolder;
import app.ui.holder.VipButtonHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.ListItem2;

import java.util.Set;

/**
 * 个人中心列表Adapter
 */
public class UserCenterItemAdapter extends NewBaseViewAdapter {
    public UserCenterItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        // All six layouts are registered for the same class, so the class alone cannot pick one;
        // getLayoutId decides instead.
        addViewType(ListItem2.class, R.layout.item_user_center_vip);
        addViewType(ListItem2.class, R.layout.item_user_center_normal);
        addViewType(ListItem2.class, R.layout.item_user_center_empty);
        addViewType(ListItem2.class, R.layout.item_user_center_empty_max);
        addViewType(ListItem2.class, R.layout.item_user_center_task);
        addViewType(ListItem2.class, R.layout.item_user_center_empty_item);
    }

    @Override
    protected AdvBaseView onCreateViewHolder(View itemView, Context context, int viewType, Object item) {
        // An item that is not a ListItem2, or whose type matches no branch, falls through to the
        // null return.
        if (item instanceof ListItem2) {
            ListItem2 listItem = (ListItem2) item;
            if (listItem.getItemType() == ListItem2.ItemType.vip) {
                return new VipButtonHolder(itemView, context);
            } else if (listItem.getItemType() == ListItem2.ItemType.normal) {
                return new UserCenterItemHolder(itemView, context);
            } else if (listItem.getItemType() == ListItem2.ItemType.empty_line) {
                return new ExtraSpaceHolder(itemView, context);
            }else if (listItem.getItemType() == ListItem2.ItemType.empty_line_max) {
                return new ExtraSpaceHolder(itemView, context);
            }else if (listItem.getItemType() == ListItem2.ItemType.empty_item) {
                return new ExtraSpaceHolder(itemView, context);
            } else if (listItem.getItemType() == ListItem2.ItemType.task_center) {
                return new UserCenterTipsHolder(itemView, context);
            }
        }
        return null;
    }

    @Override
    protected int getLayoutId(Object item, Set<Integer> layoutIDSet) {
        // A task_center item returns item_user_center_task here and gets a UserCenterTipsHolder in
        // onCreateViewHolder. Branch order does not matter because each branch tests a different
        // type.
        if (item instanceof ListItem2) {
            ListItem2 listItem = (ListItem2) item;
            if (listItem.getItemType() == ListItem2.ItemType.vip) {
                return R.layout.item_user_center_vip;
            } else if (listItem.getItemType() == ListItem2.ItemType.normal) {
                return R.layout.item_user_center_normal;
            } else if (listItem.getItemType() == ListItem2.ItemType.empty_line) {
                return R.layout.item_user_center_empty;
            }else if (listItem.getItemType() == ListItem2.ItemType.empty_line_max) {
                return R.layout.item_user_center_empty_max;
            } else if (listItem.getItemType() == ListItem2.ItemType.task_center) {
                return R.layout.item_user_center_task;
            }
            else if (listItem.getItemType() == ListItem2.ItemType.empty_item) {
                return R.layout.item_user_center_empty_item;
            }
        }
        // Items that are not ListItem2, and unmatched types, defer to the base class's layout
        // choice.
        return super.getLayoutId(item, layoutIDSet);
    }

    @Override
    protected void onDestroy() {

    }
}
