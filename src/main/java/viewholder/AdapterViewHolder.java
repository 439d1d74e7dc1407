/*
 * Base of a list row's holder. The root view and context are fixed at construction, and bind
 * drives the subclass hooks in a set order. Views are initialised once, on the first bind. After
 * that, each bind either recycles the old item, resets the views and binds the new one when the
 * item counts as changed, or only refreshes for the same item. Group and row positions are stored
 * before any hook runs, so hooks can read them.
 */
package viewholder;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

import com.core.sdk.ui.adapter.AdapterItem;

/**
 * MyBaseAdapter一行的holder:视图在第一次绑定前初始化,之后按数据是否改变绑定或刷新
 */
public abstract class AdapterViewHolder<T, S> {

	protected final String tag = getClass().getSimpleName();

	private final View root;

	private final Context context;

	private boolean viewsReady = false;

	protected AdapterItem<T, S> item;

	/**
	 * Stays -1 until the first bind.
	 */
	protected int posIndex = -1;

	/**
	 * 分组列表中所在组的序号,普通列表为-1
	 */
	protected int posGroupIndex = -1;

	protected WeakReference<ItemCallback> wrItemCallback;

	public AdapterViewHolder(View convertView, Context context) {
		this.root = convertView;
		this.context = context;
	}

	/**
	 * 绑定adapterItem;数据改变时重置视图后绑定,否则只刷新
	 */
	public final void bind(AdapterItem<T, S> adapterItem, int position) {
		bind(adapterItem, -1, position);
	}

	/**
	 * 分组列表的绑定:序号在初始化视图之前记下,子类可按序号选视图
	 */
	public final void bind(AdapterItem<T, S> adapterItem, int groupPosition, int position) {
		this.posGroupIndex = groupPosition;
		this.posIndex = position;
		// onInitViews runs once per holder, before anything is bound, so later hooks can use the
		// views it found.
		if (!viewsReady) {
			onInitViews(root);
			viewsReady = true;
		}
		if (isChangedForCurrentEntity(adapterItem)) {
			// No recycle on the first bind, since no item was held yet; item still points to the
			// old entry through onRecycleItem and onResetViews.
			if (item != null) {
				onRecycleItem();
			}
			onResetViews();
			item = adapterItem;
			onBindItem();
		} else {
			// An unchanged item is stored again and only its views are refreshed.
			item = adapterItem;
			onRefreshView();
		}
	}

	/**
	 * 默认:不是同一项即为改变
	 */
	protected boolean isChangedForCurrentEntity(AdapterItem<T, S> adapterItem) {
		// Compares identity, not equals, so a different object with the same data still gets a
		// full rebind; subclasses can override to compare contents.
		return item != adapterItem;
	}

	public final AdapterItem<T, S> getItem() {
		return item;
	}

	public final int getPosition() {
		return posIndex;
	}

	public final int getPosIndex() {
		return posIndex;
	}

	public final int getPosGroupIndex() {
		return posGroupIndex;
	}

	public void setItemCallback(ItemCallback itemCallback) {
		// Held weakly, so the holder does not keep the callback alive, and readers must check
		// get() for null.
		this.wrItemCallback = new WeakReference<ItemCallback>(itemCallback);
	}

	public final View getRootView() {
		return root;
	}

	public final Context getContext() {
		return context;
	}

	public final Context getMyContext() {
		return context;
	}

	@SuppressWarnings("unchecked")
	protected final <V extends View> V find(int id) {
		return (V) root.findViewById(id);
	}

	/**
	 * 释放holder
	 */
	public final void destroy() {
		onDestroy();
	}

	protected abstract void onInitViews(View root);

	protected abstract void onBindItem();

	protected abstract void onRefreshView();

	protected abstract void onRecycleItem();

	protected abstract void onResetViews();

	protected abstract void onDestroy();
}
