/*
 * ListView adapter that keeps AdapterItem rows, each holding data and a state, and maps each row's
 * data class to a layout. A subclass registers class and layout pairs in onInitViewType, which the
 * constructor calls. getItemViewType picks the first registered class the data belongs to, and
 * getView inflates that layout for each view it creates. getView keeps the holder from
 * onCreateViewHolder in the view's tag and binds every row through it. destory clears the rows
 * before calling the subclass's onDestory.
 */
package com.core.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import viewholder.AdapterViewHolder;

/**
 * ListView的适配器:每个数据类对应一个布局,由onCreateViewHolder创建的holder绑定
 */
public abstract class MyBaseAdapter<T, S> extends BaseAdapter {

	protected final String tag = getClass().getSimpleName();

	private final Context context;

	/**
	 * Kept parallel with typeLayouts: an index into both lists is a view type.
	 */
	private final List<Class<?>> typeClasses = new ArrayList<Class<?>>();

	private final List<Integer> typeLayouts = new ArrayList<Integer>();

	private final ArrayList<AdapterItem<T, S>> items = new ArrayList<AdapterItem<T, S>>();

	public MyBaseAdapter(Context context) {
		this.context = context;
		// This runs inside the superclass constructor, before the subclass's own field
		// initialisers, so onInitViewType must not rely on subclass fields.
		onInitViewType();
	}

	protected abstract void onInitViewType();

	protected abstract AdapterViewHolder<T, S> onCreateViewHolder(View view, Context context);

	protected abstract void onDestory();

	/**
	 * 登记数据类clazz使用的布局
	 */
	protected final void addViewType(Class<?> clazz, int layoutId) {
		typeClasses.add(clazz);
		typeLayouts.add(layoutId);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 加入已建好的一项
	 */
	public AdapterItem<T, S> addItem(AdapterItem<T, S> item) {
		items.add(item);
		return item;
	}

	public AdapterItem<T, S> addItem(T data, S state) {
		return addItem(data, state, null);
	}

	@SuppressWarnings("unchecked")
	public AdapterItem<T, S> addItem(T data, S state, OnItemStateChangeListener<T, S> listener) {
		// A list item goes through the insert below, which a subclass may override to register it.
		AdapterItem<T, S> item = data instanceof ListItem ? addItem(items.size(), (ListItem) data, (Object) state)
				: addItem(items.size(), data, state);
		// The listener may be null, since the two-argument addItem passes null.
		item.setOnAdapterItemStateChangeListener(listener);
		return item;
	}

	/**
	 * 依次加入datas,每项的状态取states中同一位置的
	 */
	public void addItems(List<T> datas, List<S> states) {
		// states must have at least as many entries as datas, or states.get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < datas.size(); i++) {
			addItem(datas.get(i), states.get(i));
		}
	}

	/**
	 * 在position处插入一项
	 */
	public AdapterItem<T, S> addItem(int position, T data, S state) {
		AdapterItem<T, S> item = new AdapterItem<T, S>(data, state);
		items.add(position, item);
		return item;
	}

	/**
	 * 插入一条列表数据;子类可以覆盖它来登记插入的项
	 */
	@SuppressWarnings("unchecked")
	public AdapterItem addItem(int position, ListItem data, Object state) {
		// These casts are unchecked and erased, so nothing is checked at runtime here.
		return addItem(position, (T) data, (S) state);
	}

	public void delItem(AdapterItem<T, S> item) {
		items.remove(item);
	}

	public AdapterItem<T, S> delItem(int position) {
		return items.remove(position);
	}

	public void clearItems() {
		items.clear();
	}

	/**
	 * 当前各项的副本:调用方(如上传页的搜索)把它当快照保存、清空,不影响列表
	 */
	public ArrayList<AdapterItem<T, S>> getItems() {
		// The list is a new ArrayList, so clearing or reordering it leaves the adapter alone, but
		// it holds the same AdapterItem objects.
		return new ArrayList<AdapterItem<T, S>>(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AdapterItem<T, S> getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// ListView needs at least one view type, so with no registration this still reports 1.
		return Math.max(1, typeLayouts.size());
	}

	/**
	 * 第一个登记为数据所属类(或其父类)的布局的序号
	 */
	@Override
	public int getItemViewType(int position) {
		Object data = items.get(position).getData();
		for (int i = 0; i < typeClasses.size(); i++) {
			// Registration order decides the match: with A registered before Object, an instance
			// of a subclass of A gets type 0. Null data matches nothing and falls back to type 0.
			if (data != null && typeClasses.get(i).isInstance(data)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * position处一项所用的布局;默认是它的view type登记的布局
	 */
	protected Integer getResourceIdByItemViewType(int position) {
		// This needs at least one addViewType before the first getView; with none, get(0) throws.
		return typeLayouts.get(getItemViewType(position));
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterViewHolder<T, S> holder;
		if (convertView == null) {
			// The parent's layout params are used without attaching the view; the list attaches it
			// itself.
			convertView = LayoutInflater.from(context).inflate(getResourceIdByItemViewType(position), parent, false);
			holder = onCreateViewHolder(convertView, context);
			convertView.setTag(holder);
		} else {
			// A recycled view comes from the same view type, so its tag holds a holder made for
			// this layout.
			holder = (AdapterViewHolder<T, S>) convertView.getTag();
		}
		// Both new and recycled views are bound again, so the holder must reset everything it
		// shows.
		holder.bind(items.get(position), position);
		return convertView;
	}

	public final void destory() {
		items.clear();
		onDestory();
	}
}
