/*
 * Builds a mixed-content recycler list in which each ListItemModel carries an integer view type
 * from 0 to 27. registerViewTypes declares all the layouts. getLayoutIdForItem turns an item's
 * view type into one of those layouts, and createViewHolderByType turns an integer into the holder
 * class that draws the row. Creating a holder runs onCreateItemHolder, then createHolder, then
 * createViewHolderByType. Binding runs onBindItem, then bindHolder, which defers to the base bind
 * and then resets the row height. spanCount, gridSpacing and itemListener are read only when a
 * holder is built, so set them before the list creates its rows.
 */
package com.pelverix.adapter;

import app.ui.holder.BaseRecyclerHolder;
import app.ui.holder.BookBagListContextHolder;
import app.ui.holder.BookGridHolder;
import app.ui.holder.CategoryRowHolder;
import app.ui.holder.ChannelGridHolder;
import app.ui.holder.CountdownTitleHolder;
import app.ui.holder.DefaultItemHolder;
import app.ui.holder.EmptyRecyclerChildHolder;
import app.ui.holder.EmptyRecyclerHolder;
import app.ui.holder.FreeLimitHolder;
import app.ui.holder.FreeTimeRowHolder;
import app.ui.holder.GdtAdHolder;
import app.ui.holder.GifGuideHolder;
import app.ui.holder.HotBook09RecyclerHolder;
import app.ui.holder.HotBook4RecyclerHolder;
import app.ui.holder.HotBook6RecyclerHolder;
import app.ui.holder.HotBook8RecyclerHolder;
import app.ui.holder.HotBookHolder;
import app.ui.holder.HotBookRowHolder;
import app.ui.holder.HotBannerContextHolder;
import app.ui.holder.HotItemHolder;
import app.ui.holder.HotRollingContextHolder;
import app.ui.holder.OnItemClickListener;
import app.ui.holder.PadHolder;
import app.ui.holder.PlainContextHolder;
import app.ui.holder.SpacerHolder2;
import app.ui.holder.StubHolder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.ah3.RecyclerViewAdapter;
import com.pelverix.model.ListItemModel;

import java.util.Set;

public class HotRecyclerViewAdapter extends RecyclerViewAdapter {


    /**
     * Log tag for the lookups in getLayoutIdForItem and createViewHolderByType.
     */
    private static final String TAG = HotRecyclerViewAdapter.class.getSimpleName();

    /**
     * Column count handed to BookGridHolder for type 22; it defaults to 2, and setSpanCount only
     * changes holders built after the call.
     */
    private int spanCount = 2;

    /**
     * Spacing handed to BookGridHolder together with spanCount; nothing in this class changes it
     * from 4.
     */
    private int gridSpacing = 4;

    /**
     * Click listener handed only to CategoryRowHolder (type 10) when that holder is built; it
     * stays null until setItemListener is called.
     */
    private OnItemClickListener itemListener;

    /**
     * Forwards the integer the base class supplies to createHolder, so the holder returned is a
     * BaseRecyclerHolder, which onBindItem relies on when it casts.
     */
    @Override
    protected ItemViewHolderV3 onCreateItemHolder(View itemView, Context context, int resId) {
        return createHolder(itemView, context, resId);
    }

    /**
     * The cast holds because every holder this adapter creates comes from createViewHolderByType,
     * which returns only BaseRecyclerHolder subclasses.
     */
    @Override
    protected void onBindItem(ItemViewHolderV3 holder, int position) {
        bindHolder((BaseRecyclerHolder) holder, position);
    }

    /**
     * Overridable hook between the base callback and the type switch; it passes resId on unchanged
     * as the key that createViewHolderByType compares.
     */
    protected BaseRecyclerHolder createHolder(View itemView, Context context, int resId) {
        return createViewHolderByType(resId, itemView);
    }

    /**
     * Every registration is for ListItemModel, so the item class alone cannot pick a layout and
     * getLayoutIdForItem must choose. The order follows view types 0 to 27: type 14 uses
     * item_hot_14_1, and types 18 and 19 use the two free-limit layouts.
     */
    @Override
    protected void registerViewTypes() {
        registerViewType(ListItemModel.class, R.layout.item_hot_0);
        //图书列表
        registerViewType(ListItemModel.class, R.layout.item_hot_1);
        //频道入口
        registerViewType(ListItemModel.class, R.layout.item_hot_2);
        //今日疯抢标题
        registerViewType(ListItemModel.class, R.layout.item_hot_3);
        //限时免费背景模块
        registerViewType(ListItemModel.class, R.layout.item_hot_4);
        registerViewType(ListItemModel.class, R.layout.item_hot_5);
        //签到模块
        registerViewType(ListItemModel.class, R.layout.item_hot_6);
        registerViewType(ListItemModel.class, R.layout.item_hot_7);
        //猜你喜欢
        registerViewType(ListItemModel.class, R.layout.item_hot_8);
        //看过该书还看过
        registerViewType(ListItemModel.class, R.layout.item_hot_9);
        //分类大框
        registerViewType(ListItemModel.class, R.layout.item_hot_10);
        //频道大框
        registerViewType(ListItemModel.class, R.layout.item_hot_11);
        //书包
        registerViewType(ListItemModel.class, R.layout.item_hot_12);
        //文字
        registerViewType(ListItemModel.class, R.layout.item_hot_13);
        //大卡片
        registerViewType(ListItemModel.class, R.layout.item_hot_14_1);
        //banner图
        registerViewType(ListItemModel.class, R.layout.item_hot_15);
        //默认
        registerViewType(ListItemModel.class, R.layout.item_hot_16);
        //新手礼
        registerViewType(ListItemModel.class, R.layout.item_hot_17);
        //限免标题
        registerViewType(ListItemModel.class, R.layout.item_free_limit_flag);
        //限时免费
        registerViewType(ListItemModel.class, R.layout.item_free_limit_list);
        //猜你喜欢2
        registerViewType(ListItemModel.class, R.layout.item_hot_20);
        //轮播图
        registerViewType(ListItemModel.class, R.layout.item_hot_21);
        //这是个书网格模块
        registerViewType(ListItemModel.class, R.layout.item_hot_22);
        //间隔条
        registerViewType(ListItemModel.class, R.layout.item_hot_23);
        //滑动广告位
        registerViewType(ListItemModel.class, R.layout.item_hot_24);
        //占位视图
        registerViewType(ListItemModel.class, R.layout.item_hot_25);
        //左右滑动的列表
        registerViewType(ListItemModel.class, R.layout.item_hot_26);
        //动态图模块
        registerViewType(ListItemModel.class, R.layout.item_hot_27);

    }



    @Override
    protected int getLayoutIdForItem(Object item, Set set) {
        // Assumes every item is a ListItemModel, which is the only type addItem and insertItem
        // accept.
        int itemViewType = ((ListItemModel) item).getItemViewType();
        // Logs at error level on every lookup, so it appears in logs whatever filter level is set.
        Logger.e(TAG, "choseLayoutIdFromList(),itemViewType=" + itemViewType);

        // Checks the view type against 0 to 27 in turn. For example, 14 gives item_hot_14_1 and 19
        // gives item_free_limit_list.
        if (itemViewType == 0) {
            return R.layout.item_hot_0;
        }
        if (itemViewType == 1) {
            return R.layout.item_hot_1;
        }
        if (itemViewType == 2) {
            return R.layout.item_hot_2;
        }
        if (itemViewType == 3) {
            return R.layout.item_hot_3;
        }
        if (itemViewType == 4) {
            return R.layout.item_hot_4;
        }
        if (itemViewType == 5) {
            return R.layout.item_hot_5;
        }
        if (itemViewType == 6) {
            return R.layout.item_hot_6;
        }
        if (itemViewType == 7) {
            return R.layout.item_hot_7;
        }
        if (itemViewType == 8) {
            return R.layout.item_hot_8;
        }
        if (itemViewType == 9) {
            return R.layout.item_hot_9;
        }
        if (itemViewType == 10) {
            return R.layout.item_hot_10;
        }
        if (itemViewType == 11) {
            return R.layout.item_hot_11;
        }
        if (itemViewType == 12) {
            return R.layout.item_hot_12;
        }
        if (itemViewType == 13) {
            return R.layout.item_hot_13;
        }
        if (itemViewType == 14) {
            return R.layout.item_hot_14_1;
        }
        if (itemViewType == 15) {
            return R.layout.item_hot_15;
        }
        if (itemViewType == 16) {
            return R.layout.item_hot_16;
        }
        if (itemViewType == 17) {
            return R.layout.item_hot_17;
        }
        if (itemViewType == 18) {
            return R.layout.item_free_limit_flag;
        }
        if (itemViewType == 19) {
            return R.layout.item_free_limit_list;
        }
        if (itemViewType == 20) {
            return R.layout.item_hot_20;
        }
        if (itemViewType == 21) {
            return R.layout.item_hot_21;
        }
        if (itemViewType == 22) {
            return R.layout.item_hot_22;
        }
        if (itemViewType == 23) {
            return R.layout.item_hot_23;
        }
        if (itemViewType == 24) {
            return R.layout.item_hot_24;
        }
        if (itemViewType == 25) {
            return R.layout.item_hot_25;
        }
        if (itemViewType == 26) {
            return R.layout.item_hot_26;
        }
        if (itemViewType == 27) {
            return R.layout.item_hot_27;
        }

        // Any other value, such as -1 or 28, matches no branch and is resolved by the base class.
        return super.getLayoutIdForItem(item, set);
    }

    public HotRecyclerViewAdapter(Context context) {
        super(context);
    }

    /**
     * Affects only BookGridHolder instances created after this call, because the value is copied
     * into the holder's constructor.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    /**
     * Nothing to release: no resources are held beyond the inherited ones.
     */
    @Override
    protected void onDestroy() {

    }

    public int getDataCount() {
        // Same count the recycler uses, including every row type, not only book rows.
        return getItemCount();
    }

    public void addItem(ListItemModel item) {

        // Wraps the model in the base's AdapterItem with no second value before appending it.
        super.addData(new AdapterItem(item, null));
    }

    public void insertItem(int pos, ListItemModel item) {
        // Inserts at pos through the base with a null second argument, matching the null that
        // addItem passes.
        super.insertData(pos, item, null);
    }

    public void removeItem(int pos) {
        super.removeData(pos);
    }


    /**
     * Several types share a holder class: 0, 14 and 26 use HotBookRowHolder, and 7 and 20 use
     * EmptyRecyclerChildHolder. A value outside 0 to 27 leaves holder null and reaches the throw
     * below, so a new type needs a branch here as well as in registerViewTypes and
     * getLayoutIdForItem.
     */
    private BaseRecyclerHolder createViewHolderByType(int itemViewType, View view) {

        // The adapter's context is passed to every holder; the inflated view's own context is not
        // used.
        Context context = getContext();

        Logger.e(TAG, "createViewHolderByItemViewType(),itemViewType=" + itemViewType);

        BaseRecyclerHolder holder = null;

        if (itemViewType == 0) {
            holder = new HotBookRowHolder(view, context);
        }
        //图书列表
        else if (itemViewType == 1) {
            holder = new HotBookHolder(view, context);
        }
        //频道入口
        else if (itemViewType == 2) {
            holder = new ChannelGridHolder(view, context);
        }
        //今日疯抢标题
        else if (itemViewType == 3) {
            holder = new CountdownTitleHolder(view, context);
        }
        //限时免费背景模块
        else if (itemViewType == 4) {
            holder = new HotBook4RecyclerHolder(view, context);
        } else if (itemViewType == 5) {
            holder = new EmptyRecyclerHolder(view, context);
        }
        //签到模块
        else if (itemViewType == 6) {
            holder = new HotBook6RecyclerHolder(view, context);
        } else if (itemViewType == 7) {
            holder = new EmptyRecyclerChildHolder(view, context);
        }
        //猜你喜欢
        else if (itemViewType == 8) {
            holder = new HotBook8RecyclerHolder(view, context);
        }
        //看过该书还看过
        else if (itemViewType == 9) {
            holder = new HotBook09RecyclerHolder(view, context);
        }
        //分类大框
        else if (itemViewType == 10) {
            // The listener is read now, so a later setItemListener call does not reach category
            // rows that already exist.
            holder = new CategoryRowHolder(view, context);
            ((CategoryRowHolder) holder).setListener(itemListener);
        }
        //频道大框
        else if (itemViewType == 11) {
            holder = new HotRollingContextHolder(view, context);
        }
        //书包
        else if (itemViewType == 12) {
            holder = new BookBagListContextHolder(view, context);
        }
        //文字
        else if (itemViewType == 13) {
            holder = new PlainContextHolder(view, context);
        }
        //大卡片
        else if (itemViewType == 14) {
            holder = new HotBookRowHolder(view, context);
        }
        //banner图
        else if (itemViewType == 15) {
            holder = new HotBannerContextHolder(view, context);
        }
        //默认
        else if (itemViewType == 16) {
            holder = new DefaultItemHolder(view, context);
        }
        //新手礼
        else if (itemViewType == 17) {
            holder = new FreeTimeRowHolder(view, context);
        }
        //限免标题
        else if (itemViewType == 18) {
            holder = new HotItemHolder(view, context);
        }
        //限时免费
        else if (itemViewType == 19) {
            holder = new FreeLimitHolder(view, context);
        }
        //猜你喜欢2
        else if (itemViewType == 20) {
            holder = new EmptyRecyclerChildHolder(view, context);
        }
        //轮播图
        else if (itemViewType == 21) {
            holder = new GdtAdHolder(view, context);
        }
        //这是个书网格模块
        else if (itemViewType == 22) {
            // The grid holder gets the current column count and spacing at construction and keeps
            // them.
            holder = new BookGridHolder(view, context, spanCount, gridSpacing);
        }
        //间隔条
        else if (itemViewType == 23) {
            holder = new SpacerHolder2(view, context);
        }
        //滑动广告位
        else if (itemViewType == 24) {
            holder = new PadHolder(view, context);
        }
        //占位视图
        else if (itemViewType == 25) {
            holder = new StubHolder(view, context);
        }
        //列表模块 左右滑动的
        else if (itemViewType == 26) {
            holder = new HotBookRowHolder(view, context);
        }
        //动态图模块
        else if (itemViewType == 27) {
            holder = new GifGuideHolder(view, context);
        }
        // Fails fast with the unmatched value in the message rather than returning null to the
        // recycler.
        if (holder == null) {
            throw new RuntimeException("can't hand by itemViewType " + itemViewType);
        }
        return holder;
    }

    /**
     * Must be called before category rows are created to take effect on them.
     */
    public void setItemListener(OnItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    protected void bindHolder(BaseRecyclerHolder holder, int position) {
        // Lets the base bind the data first; the height reset below must come after it so that it
        // wins over any height the bind sets.
        super.onBindItem(holder, position);
        try {
            // Forces wrap-content height so a reused row sizes to its new content instead of a
            // height left from earlier use. getLayoutParams can return null on a view without a
            // parent, and the catch keeps that from failing the bind.
            holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
