/*
 * Does for a RecyclerView what NewBaseViewAdapter does for a ListView. Data classes are registered
 * to layouts in the constructor, and getItemViewType picks a layout for each item and maps it to
 * its registration index. onCreateViewHolder inflates that layout and asks the subclass for a
 * holder, and onBindViewHolder binds the AdapterItem and then calls cacheView. Every created
 * holder is kept until destroy releases it, and the add, remove and clear methods do not notify
 * RecyclerView.
 */
package com.pelverix.base2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * RecyclerView的适配器:按数据类登记布局,由子类创建AdvBaseViewHolder绑定每一项。
 * 子类的登记、创建和销毁方法在各处有几种名字,这里依次转交,子类覆盖其中一个即可。
 */
public abstract class NewRecyclerViewAdapter<VH extends AdvBaseViewHolder> extends RecyclerView.Adapter<VH> {

    protected final String tag = getClass().getSimpleName();

    private final Context context;

    private final ViewTypes viewTypes = new ViewTypes();

    private final ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();

    private final List<AdvBaseViewHolder> holders = new ArrayList<AdvBaseViewHolder>();

    public NewRecyclerViewAdapter(Context context) {
        this.context = context;
        // Runs from the constructor, so a subclass's registration override sees its own fields
        // still uninitialised and should register only with addViewType and constants.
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

    /**
     * The registration chain ends here, one step before where NewBaseViewAdapter ends, so a
     * subclass method named onInitViewTypes is never called by this class.
     */
    protected void onInitViewType() {
    }

    protected final void addViewType(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    protected final void registerViewType(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    protected final void registerLayout(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    /**
     * view type对应的布局
     */
    protected final int getLayoutId(int viewType) {
        // Throws IndexOutOfBoundsException for a type outside the registered range, or for any
        // type when nothing is registered.
        return viewTypes.layoutOf(viewType);
    }

    // ---------- 选择布局 ----------
    protected int resolveLayoutId(Object data, Set<Integer> layoutIds, int position) {
        // The chain passes the data, its matching layouts and the position down to the
        // three-argument getItemViewType, which returns a layout id, not a view type.
        return getItemLayoutId(data, layoutIds, position);
    }

    protected int getItemLayoutId(Object data, Set<Integer> layoutIds, int position) {
        return getItemViewType(data, layoutIds, position);
    }

    /**
     * 默认:第一个登记给数据所属类的布局
     */
    protected int getItemViewType(Object data, Set<Integer> layoutIds, int position) {
        // Data whose class has no registered layout falls back to the first registered layout.
        return layoutIds.isEmpty() ? viewTypes.layoutOf(0) : layoutIds.iterator().next();
    }

    // ---------- 创建holder ----------
    protected AdvBaseViewHolder onCreateViewHolder(View view, Context context, int viewType) {
        // This three-argument overload is separate from RecyclerView's two-argument
        // onCreateViewHolder. It walks down to onCreateItemHolder, which returns null, so a
        // subclass must override a link or setViewType fails on the null holder.
        return onCreateHolder(view, context, viewType);
    }

    protected AdvBaseViewHolder onCreateHolder(View view, Context context, int viewType) {
        return createHolder(view, context, viewType);
    }

    protected AdvBaseViewHolder createHolder(View view, Context context, int viewType) {
        return createViewHolder(view, context, viewType);
    }

    protected AdvBaseViewHolder createViewHolder(View view, Context context, int viewType) {
        return onCreateItemHolder(view, context, viewType);
    }

    protected AdvBaseViewHolder onCreateItemHolder(View view, Context context, int viewType) {
        return null;
    }

    /**
     * 每次绑定后调用
     */
    protected void cacheView(AdvBaseViewHolder holder, int position) {
    }

    // ---------- 销毁 ----------
    protected void onDestroy() {
        onDestroyAdapter();
    }

    protected void onDestroyAdapter() {
        onDestory();
    }

    protected void onDestory() {
        onRelease();
    }

    protected void onRelease() {
    }

    public final void destroy() {
        // Releases every holder created so far, including ones still attached, then empties both
        // lists before the subclass's destroy chain runs.
        for (AdvBaseViewHolder holder : holders) {
            holder.onRelease();
        }
        holders.clear();
        items.clear();
        onDestroy();
    }

    // ---------- 数据 ----------
    public Context getContext() {
        return context;
    }

    public AdapterItem addItem(Object data) {
        return addItem(data, null, null);
    }

    public AdapterItem addItem(Object data, Object state) {
        return addItem(data, state, null);
    }

    public AdapterItem addItem(Object data, Object state, ItemClickListener listener) {
        AdapterItem item = new AdapterItem(data, state, listener);
        // Changes only the list, so the caller notifies RecyclerView after adding.
        items.add(item);
        return item;
    }

    public void clear() {
        items.clear();
    }

    public ArrayList<AdapterItem> getItems() {
        return items;
    }

    // ---------- 各处调用时的其他名字 ----------
    protected final void add(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    protected final int getLayoutIdForViewType(int viewType) {
        return viewTypes.layoutOf(viewType);
    }

    /**
     * position处一项所用的布局
     */
    public int getLayoutIdAt(int position) {
        // The position must be below getItemCount; the result is the layout behind the clamped
        // view type, which may differ from the layout chosen when that layout was never
        // registered.
        return viewTypes.layoutOf(getItemViewType(position));
    }

    public Context getHostContext() {
        return context;
    }

    public AdapterItem addData(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addCard(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addEntry(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addCommunityEntrance(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem appendItem(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addItemWithListener(Object data, Object state, ItemClickListener listener) {
        return addItem(data, state, listener);
    }

    /**
     * 加入已建好的一项
     */
    public AdapterItem addItem(AdapterItem item) {
        items.add(item);
        return item;
    }

    public AdapterItem removeItem(int position) {
        return items.remove(position);
    }

    public boolean removeItem(AdapterItem item) {
        // Matches by identity, because AdapterItem does not override equals, and returns false
        // when the item is absent.
        return items.remove(item);
    }

    public AdapterItem getAdapterItem(int position) {
        return items.get(position);
    }

    public AdapterItem getItemAt(int position) {
        return items.get(position);
    }

    public AdapterItem getWrapper(int position) {
        return items.get(position);
    }

    public void clearItems() {
        clear();
    }

    public void clearData() {
        clear();
    }

    public void clearAll() {
        clear();
    }

    public void release() {
        destroy();
    }

    public AdapterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object data = items.get(position).getData();
        // Example: if the choice chain returns layout B and B was registered second, the type is
        // 1; an unregistered layout maps to type 0 through typeOf's clamp.
        return viewTypes.typeOf(resolveLayoutId(data, viewTypes.layoutsOf(data), position));
    }

    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(viewTypes.layoutOf(viewType), parent, false);
        AdvBaseViewHolder holder = onCreateViewHolder(view, context, viewType);
        // The holder records its type, and RecyclerView later reuses it only for items of that
        // same type, rebinding it in onBindViewHolder.
        holder.setViewType(viewType);
        holder.reapplyView();
        holders.add(holder);
        // The cast is unchecked, so the holder returned by the hook must really be of the
        // adapter's VH class.
        return (VH) holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binds the item first and then hands the same holder and position to the cacheView hook.
        holder.bindAdvPos(items.get(position));
        cacheView(holder, position);
    }
}
