/*
 * Holds one row's views and its current AdapterItem for RecyclerViewAdapter. Each stage (finding
 * views, binding a new item, refreshing, recycling and destroying) is a chain of protected
 * methods, each calling the next and ending in an empty hook. Overriding one link without calling
 * super skips every later link of that chain. setItem chooses between recycling the old item plus
 * a full bind, or only a refresh.
 */
package com.pelverix.ah3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.core.sdk.ui.adapter.AdapterItem;

/**
 * RecyclerViewAdapter的holder:initViews()时找一次子视图;绑定新的一项时先回收上一项,
 * 再绑定并刷新;同一项再次绑定时只刷新(如不重新加载封面)。
 * 子类的各个钩子在各处有几种名字,这里依次转交,子类覆盖其中一个即可。
 */
public abstract class ItemViewHolderV3 extends RecyclerView.ViewHolder {

    protected final String tag = getClass().getSimpleName();

    private final Context context;

    /**
     * The item currently bound; it stays null until the first setItem, which is why the very first
     * bind skips onRecycled.
     */
    private AdapterItem item;

    private String holderTag;

    public ItemViewHolderV3(View itemView, Context context) {
        super(itemView);
        this.context = context;
    }

    /**
     * 找子视图;由适配器在创建后调用一次
     */
    public void initViews() {
        initView(itemView);
    }

    /**
     * 绑定item:与当前项相同时只刷新
     */
    public void setItem(AdapterItem item) {
        // The same AdapterItem instance bound again, as when the adapter rebinds an unchanged
        // position, only runs the refresh chain. Calling setItem(null) on a holder that has never
        // been bound also lands here.
        if (!isChangedForCurrentEntity(item)) {
            refreshData();
            return;
        }
        // The recycle chain runs while this.item still holds the old item, so a recycle hook can
        // still read it through getItem().
        if (this.item != null) {
            onRecycled();
        }
        // The new item is stored before bindItem, so the bind hooks can read it through getItem()
        // as well as from the parameter.
        this.item = item;
        bindItem(item);
    }

    /**
     * By default this compares references: an equal but distinct AdapterItem counts as changed and
     * gets a full rebind. Subclasses may override this to compare contents instead.
     */
    protected boolean isChangedForCurrentEntity(AdapterItem adapterItem) {
        return adapterItem != item;
    }

    // ---------- 找子视图 ----------
    protected void initView(View view) {
        onInitViews(view);
    }

    protected void onInitViews(View view) {
        initViews(view);
    }

    protected void initViews(View view) {
        findViews(view);
    }

    protected void findViews(View view) {
        bindViews(view);
    }

    protected void bindViews(View view) {
    }

    // ---------- 绑定新的一项 ----------
    protected void bindItem(AdapterItem item) {
        onBindItem(item);
        bindData();
        refresh();
    }

    protected void onBindItem(AdapterItem item) {
    }

    protected void bindData() {
        onBindItem();
    }

    protected void onBindItem() {
        bindItem();
    }

    protected void bindItem() {
        renderView();
    }

    protected void renderView() {
    }

    protected void refresh() {
        refreshViews();
    }

    protected void refreshViews() {
    }

    // ---------- 刷新当前项 ----------
    protected void refreshData() {
        onRefreshView();
    }

    protected void onRefreshView() {
        refreshView();
    }

    protected void refreshView() {
        refreshItem();
    }

    protected void refreshItem() {
        resetView();
    }

    protected void resetView() {
        refreshTitles();
    }

    protected void refreshTitles() {
    }

    // ---------- 换下当前项 ----------
    protected void onRecycled() {
        onRecycleItem();
    }

    protected void onRecycleItem() {
        recycleItem();
    }

    protected void recycleItem() {
        onItemRecycle();
    }

    protected void onItemRecycle() {
        recycleView();
    }

    protected void recycleView() {
        onRecycle();
    }

    protected void onRecycle() {
        onDetach();
    }

    protected void onDetach() {
    }

    // ---------- 适配器销毁 ----------
    protected void onDestroy() {
        onRelease();
    }

    protected void onRelease() {
    }

    protected void onStop() {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    public void onScrollStateChanged(ViewGroup parent, int scrollState) {
    }

    public void onScroll(ViewGroup parent, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    // ---------- 取值 ----------
    public AdapterItem getItem() {
        return item;
    }

    public AdapterItem getEntry() {
        return item;
    }

    public Context getContext() {
        return context;
    }

    public Context getMyContext() {
        return context;
    }

    public View getView() {
        return itemView;
    }

    public View getRootView() {
        return itemView;
    }

    /**
     * The cast is unchecked, so a wrong V only fails with ClassCastException where the result is
     * assigned. An id not found under itemView gives null.
     */
    @SuppressWarnings("unchecked")
    protected <V extends View> V find(int id) {
        return (V) itemView.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V findView(int id) {
        return (V) itemView.findViewById(id);
    }

    public ItemViewHolderV3 setHolderTag(String holderTag) {
        this.holderTag = holderTag;
        return this;
    }
}
