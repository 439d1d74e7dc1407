/*
 * A base adapter that keeps a list of AdapterItems and a ViewTypes registry that maps data classes
 * to layouts. getItemViewType asks the subclass to pick a layout for an item's data and turns that
 * layout into a view type. onCreateViewHolder inflates the layout and asks the subclass for an
 * ItemViewHolderV3. onBindViewHolder hands the item at that position to the holder. Every holder
 * it creates is remembered so that destroy can release all of them. The data methods only change
 * the list: the caller must still call notify* so RecyclerView sees the change.
 */
package com.pelverix.ah3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.pelverix.base2.ViewTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * RecyclerView的适配器:按数据类登记布局,view type是布局的登记序号;
 * 由子类为每个view type创建ItemViewHolderV3,绑定时把该位置的AdapterItem交给它。
 * 子类的登记、选择布局、创建和销毁方法在各处有几种名字,这里依次转交,子类覆盖其中一个即可。
 */
public abstract class RecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final String tag = getClass().getSimpleName();

    private final Context context;

    protected final LayoutInflater inflater;

    /**
     * Layouts registered per data class; the view type of a layout is whatever this registry maps
     * it to.
     */
    private final ViewTypes viewTypes = new ViewTypes();

    private final ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();

    /**
     * Grows by one for each holder created and is emptied only by destroy, so recycled and
     * off-screen holders also get onDestroy.
     */
    private final List<ItemViewHolderV3> holders = new ArrayList<ItemViewHolderV3>();

    public RecyclerViewAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // This runs inside the base constructor, so an overriding registration hook runs before
        // the subclass's own fields are initialised and cannot rely on them.
        registerViewTypes();
    }

    // ---------- 登记布局 ----------
    protected void registerViewTypes() {
        onRegisterViewTypes();
    }

    protected void onRegisterViewTypes() {
        initViewTypes();
    }

    protected void initViewTypes() {
        onInitViewType();
    }

    protected void onInitViewType() {
    }

    protected final void registerViewType(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    protected final void addViewType(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    /**
     * view type对应的布局
     */
    protected final int getLayoutId(int viewType) {
        return viewTypes.layoutOf(viewType);
    }

    // ---------- 选择布局 ----------
    protected int getLayoutIdForItem(Object data, Set<Integer> layoutIds) {
        return getItemLayoutId(data, layoutIds);
    }

    protected int getItemLayoutId(Object data, Set<Integer> layoutIds) {
        return getItemViewType(data, layoutIds);
    }

    /**
     * 默认:第一个登记给数据所属类的布局
     */
    protected int getItemViewType(Object data, Set<Integer> layoutIds) {
        // The set holds the layouts registered for the data's class. When it is empty, the layout
        // at view type 0 is used, which is the first one registered.
        return layoutIds.isEmpty() ? viewTypes.layoutOf(0) : layoutIds.iterator().next();
    }

    @Override
    public int getItemViewType(int position) {
        Object data = items.get(position).getData();
        // Data goes to its candidate layouts, then to the layout the subclass picks, then back to
        // a view type. The chosen layout must be a registered one.
        return viewTypes.typeOf(getLayoutIdForItem(data, viewTypes.layoutsOf(data)));
    }

    // ---------- 创建holder ----------
    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated without attaching it, so the parent only supplies the layout
        // params.
        View view = inflater.inflate(viewTypes.layoutOf(viewType), parent, false);
        // One link of this chain must be overridden to return a holder, because the result is used
        // right away.
        ItemViewHolderV3 holder = onCreateItemHolder(view, context, viewType);
        // Child views are looked up once here, right after creation, and not again on each bind.
        holder.initViews();
        holders.add(holder);
        return (VH) holder;
    }

    protected ItemViewHolderV3 onCreateItemHolder(View view, Context context, int viewType) {
        return onCreateViewHolder(view, context, viewType);
    }

    protected ItemViewHolderV3 onCreateViewHolder(View view, Context context, int viewType) {
        return createViewHolder(view, context, viewType);
    }

    protected ItemViewHolderV3 createViewHolder(View view, Context context, int viewType) {
        return createHolder(view, context, viewType);
    }

    protected ItemViewHolderV3 createHolder(View view, Context context, int viewType) {
        return null;
    }

    // ---------- 绑定 ----------
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Each holder is treated as an ItemViewHolderV3, so every view type must produce one.
        // cacheView runs after the item has been bound.
        onBindItem((ItemViewHolderV3) holder, position);
        cacheView(holder, position);
    }

    @SuppressWarnings("unchecked")
    protected void onBindItem(ItemViewHolderV3 holder, int position) {
        holder.setItem(items.get(position));
    }

    /**
     * 每次绑定后调用
     */
    protected void cacheView(VH holder, int position) {
    }

    // ---------- 销毁 ----------
    protected void onDestroy() {
        onDestroyAdapter();
    }

    protected void onDestroyAdapter() {
    }

    /**
     * 销毁所有创建过的holder并清空数据
     */
    public final void destroy() {
        // The holders are destroyed first, then the lists are emptied, then the adapter's own hook
        // runs. RecyclerView is not notified.
        for (ItemViewHolderV3 holder : holders) {
            holder.onDestroy();
        }
        holders.clear();
        items.clear();
        onDestroy();
    }

    public final void release() {
        destroy();
    }

    public final void releaseResources() {
        destroy();
    }

    // ---------- 数据 ----------
    public Context getContext() {
        return context;
    }

    public Context getCtx() {
        return context;
    }

    public AdapterItem addItem(Object data, Object state) {
        return addItem(data, state, null);
    }

    @SuppressWarnings("unchecked")
    public AdapterItem addItem(Object data, Object state, OnItemStateChangeListener listener) {
        // The item is appended at the end; the three-argument overload gives it no listener.
        AdapterItem item = new AdapterItem(data, state, listener);
        items.add(item);
        return item;
    }

    @SuppressWarnings("unchecked")
    public AdapterItem addItem(int index, Object data, Object state) {
        // Inserting at an index outside 0..size throws IndexOutOfBoundsException; the item gets no
        // listener.
        AdapterItem item = new AdapterItem(data, state);
        items.add(index, item);
        return item;
    }

    public AdapterItem insertItem(int index, Object data, Object state) {
        return addItem(index, data, state);
    }

    public AdapterItem insertData(int index, Object data, Object state) {
        return addItem(index, data, state);
    }

    public void addData(AdapterItem item) {
        items.add(item);
    }

    public void appendItem(AdapterItem item) {
        items.add(item);
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public void removeItem(AdapterItem item) {
        items.remove(item);
    }

    public void removeItemAt(int position) {
        items.remove(position);
    }

    public void removeData(int position) {
        items.remove(position);
    }

    public AdapterItem getItem(int position) {
        return items.get(position);
    }

    /**
     * 越界时为null
     */
    public AdapterItem getItemAt(int position) {
        // For example, with 3 items, positions −1 and 3 both give null, while getItem throws for
        // them.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public AdapterItem getAdapterItem(int position) {
        return getItemAt(position);
    }

    @SuppressWarnings("unchecked")
    public <I extends AdapterItem> ArrayList<I> getItems() {
        // This returns the adapter's own list, not a copy, so changes made through it change the
        // adapter's data without any notification.
        return (ArrayList<I>) items;
    }

    public void clearItems() {
        items.clear();
    }

    public void clear() {
        items.clear();
    }

    public void clearData() {
        items.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
