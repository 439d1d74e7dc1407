/*
 * Gives each row holder a fixed lifecycle: init calls initViews once to look up child views, and
 * setData chooses between refreshing and rebinding. Handing the same AdapterItem instance again
 * only calls refreshView; a different item first triggers recycleItem for the previous one when
 * there was one, then resetViews and bindItem, and getItem already returns the new item during
 * both.
 */
package com.pelverix.adapterv1;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterItem;

/**
 * BaseRecyclerViewAdapter的holder:创建后找一次子视图;绑定新的一项时先回收上一项,
 * 重置后绑定;同一项再次绑定时只刷新。
 */
public abstract class BaseViewHolder<T, S> extends RecyclerView.ViewHolder {

    protected final String tag = getClass().getSimpleName();

    private final Context context;

    private AdapterItem<T, S> item;

    private boolean footer;

    public BaseViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
    }

    protected abstract void initViews(View root);

    protected abstract void bindItem();

    protected abstract void resetViews();

    protected abstract void recycleItem();

    protected abstract void refreshView();

    protected abstract void destroyViews();

    final void init() {
        initViews(itemView);
    }

    public void setData(AdapterItem<T, S> item) {
        // Identity comparison, not equals: an equal but distinct item still gets a full rebind.
        if (item == this.item) {
            refreshView();
            return;
        }
        if (this.item != null) {
            recycleItem();
        }
        this.item = item;
        resetViews();
        bindItem();
    }

    public AdapterItem<T, S> getItem() {
        return item;
    }

    public Context getContext() {
        return context;
    }

    public boolean isFooter() {
        return footer;
    }

    public void setFooter(boolean footer) {
        this.footer = footer;
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V findView(int id) {
        return (V) itemView.findViewById(id);
    }
}
