/*
 * Backs a ListView or GridView from a list of AdapterItems whose layouts come from a
 * class-to-layout registry filled in the constructor. For each position, getItemViewType asks
 * ViewTypes for the layouts registered to the data's class, lets the choice chain pick one, and
 * turns it into a view type. getView inflates that layout for a new row, has the subclass build a
 * holder, and binds the item to it. Holders are collected so that destroy can release them all,
 * and none of the data methods notify the list.
 */
package com.pelverix.base2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * ListView/GridView的适配器:按数据类登记布局,由子类创建AdvBaseView绑定每一项。
 * 子类的登记、创建和销毁方法在各处有几种名字,这里依次转交,子类覆盖其中一个即可。
 */
public abstract class NewBaseViewAdapter extends BaseAdapter {

    protected final String tag = getClass().getSimpleName();

    private final Context context;

    /**
     * Filled by the subclass's registration hook; a view type is a position in this registry.
     */
    private final ViewTypes viewTypes = new ViewTypes();

    private final ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();

    /**
     * Every holder that getView has created, kept so destroy can release each one; the list only
     * grows until destroy.
     */
    private final List<AdvBaseView> holders = new ArrayList<AdvBaseView>();

    public NewBaseViewAdapter(Context context) {
        this.context = context;
        // This runs from the constructor, so a subclass's registration override runs before the
        // subclass's own fields are initialised and should rely only on addViewType and constants.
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
        onInitViewTypes();
    }

    /**
     * The empty end of the registration chain. If nothing is registered, getViewTypeCount still
     * reports 1, but layoutOf(0) throws IndexOutOfBoundsException on the first getView.
     */
    protected void onInitViewTypes() {
    }

    /**
     * Appends and never replaces: registering a class twice gives it two layouts, and registering
     * a layout twice gives it a second index, although typeOf always maps that layout to its first
     * index.
     */
    protected final void addViewType(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    protected final void registerViewType(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    protected final void registerLayout(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    // ---------- 选择布局 ----------
    protected int getItemLayoutIdAt(AdapterItem item, Set<Integer> layoutIds, int position) {
        // The layout choice is a chain down to getLayoutId; override at the level that needs the
        // position or the whole AdapterItem, because the lower links see only the data.
        return getLayoutIdByPosition(item, layoutIds, position);
    }

    protected int getLayoutIdByPosition(AdapterItem item, Set<Integer> layoutIds, int position) {
        return getItemLayoutId(item.getData(), layoutIds);
    }

    protected int getItemLayoutId(Object data, Set<Integer> layoutIds) {
        return getLayoutId(data, layoutIds);
    }

    /** A class with one layout gets it; chooseLayoutId picks among several. */
    protected int getLayoutId(Object data, Set<Integer> layoutIds) {
        // Example: if a class was registered with layouts A and B, layoutIds is {A, B} and
        // chooseLayoutId decides; if only A was registered, A is returned without asking.
        return layoutIds.size() == 1 ? layoutIds.iterator().next() : chooseLayoutId(data, layoutIds);
    }

    /**
     * 默认:第一个登记给数据所属类的布局
     */
    protected int chooseLayoutId(Object data, Set<Integer> layoutIds) {
        // Data whose class has no registered layout falls back to the first registered layout,
        // which is view type 0.
        return layoutIds.isEmpty() ? viewTypes.layoutOf(0) : layoutIds.iterator().next();
    }

    // ---------- 创建holder ----------
    protected AdvBaseView createViewHolder(View view, Context context, int viewType, Object data) {
        // The chain walks five names down to createView, which returns null; getView calls
        // reapplyView on the result at once, so a subclass must override one link to return a real
        // holder.
        return createHolder(view, context, viewType, data);
    }

    protected AdvBaseView createHolder(View view, Context context, int viewType, Object data) {
        return onCreateItemHolder(view, context, viewType, data);
    }

    protected AdvBaseView onCreateItemHolder(View view, Context context, int viewType, Object data) {
        return onCreateViewHolder(view, context, viewType, data);
    }

    protected AdvBaseView onCreateViewHolder(View view, Context context, int viewType, Object data) {
        return createItemView(view, context, viewType, data);
    }

    protected AdvBaseView createItemView(View view, Context context, int viewType, Object data) {
        return createView(view, context, viewType, data);
    }

    protected AdvBaseView createView(View view, Context context, int viewType, Object data) {
        return null;
    }

    // ---------- 销毁 ----------
    protected void onDestroy() {
        // The chain runs through onDestroyAdapter and onDestory to the empty onRelease; destroy
        // calls it last, after the holders and items are cleared.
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
        // Releases every holder ever created, including those whose rows are still on screen, then
        // empties both lists; no notifyDataSetChanged is issued here.
        for (AdvBaseView holder : holders) {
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

    public AdapterItem addItem(Object data, Object state) {
        return addItem(data, state, null);
    }

    public AdapterItem addItem(Object data, Object state, ItemClickListener listener) {
        AdapterItem item = new AdapterItem(data, state, listener);
        // Only appends to the list and sends no change notification, so the caller notifies after
        // a batch of adds.
        items.add(item);
        return item;
    }

    public void clear() {
        items.clear();
    }

    /**
     * Returns the live list, so changes made through it reach the adapter directly; getAllData
     * returns a copy instead.
     */
    public ArrayList<AdapterItem> getItems() {
        return items;
    }

    // ---------- 各处调用时的其他名字 ----------
    protected final void add(Class<?> clazz, int layoutId) {
        viewTypes.add(clazz, layoutId);
    }

    public AdapterItem add(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addData(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addData(Object data, Object state, ItemClickListener listener) {
        return addItem(data, state, listener);
    }

    public AdapterItem addCard(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addCategory(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addChapter(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addReward(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem appendItem(Object data, Object state) {
        return addItem(data, state);
    }

    public AdapterItem addClickableItem(Object data, Object state, ItemClickListener listener) {
        return addItem(data, state, listener);
    }

    public AdapterItem addUser(Object data, Object state, ItemClickListener listener) {
        return addItem(data, state, listener);
    }

    public AdapterItem addItemWithListener(Object data, Object state, ItemClickListener listener) {
        return addItem(data, state, listener);
    }

    public AdapterItem insertData(int index, Object data, Object state) {
        return insertData(index, data, state, null);
    }

    public AdapterItem insertData(int index, Object data, Object state, ItemClickListener listener) {
        AdapterItem item = new AdapterItem(data, state, listener);
        // index must lie between 0 and size inclusive. ArrayList.add shifts later items one place
        // right and throws IndexOutOfBoundsException for any other index.
        items.add(index, item);
        return item;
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
        // AdapterItem does not override equals, so this removes the first entry that is this same
        // object and returns false when it is absent.
        return items.remove(item);
    }

    public AdapterItem removeData(int position) {
        return items.remove(position);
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

    public AdapterItem getItemWrapper(int position) {
        return items.get(position);
    }

    public AdapterItem getEntry(int position) {
        return items.get(position);
    }

    public List<AdapterItem> getDataList() {
        return items;
    }

    public ArrayList<AdapterItem> getAllData() {
        return new ArrayList<AdapterItem>(items);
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

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AdapterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id shifts whenever items are inserted or removed
        // before it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ViewTypes.count reports at least 1 even with nothing registered, since ListView needs a
        // view type count of one or more.
        return viewTypes.count();
    }

    @Override
    public int getItemViewType(int position) {
        AdapterItem item = items.get(position);
        // Example: if the chain picks layout B and B was the third registration, the type is 2; a
        // layout that was never registered maps to type 0 because typeOf clamps the -1 from
        // indexOf.
        return viewTypes.typeOf(getItemLayoutIdAt(item, viewTypes.layoutsOf(item.getData()), position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterItem item = items.get(position);
        int viewType = getItemViewType(position);
        AdvBaseView holder;
        // A new row is inflated with its type's layout and keeps its holder as the view's tag.
        // ListView recycles rows by view type, so a recycled row's tag holds a holder for the same
        // layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(viewTypes.layoutOf(viewType), parent, false);
            holder = createViewHolder(convertView, context, viewType, item.getData());
            holder.reapplyView();
            holders.add(holder);
            convertView.setTag(holder);
        } else {
            holder = (AdvBaseView) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so the holder is rebound to the current item each
        // time a row is shown.
        holder.setPosition(position);
        holder.bindAdvPos(item);
        return convertView;
    }
}
