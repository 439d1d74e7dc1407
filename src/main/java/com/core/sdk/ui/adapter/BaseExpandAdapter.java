/*
 * ExpandableListView adapter over a list of AdapterItem groups whose children come from the
 * group's data when it is an ItemGroup. Subclasses pick one group layout and one child layout in
 * the onInit hooks the constructor calls, and supply holders that bind an item by position;
 * recycled views keep their holder in the view tag.
 */
package com.core.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

import viewholder.AdapterViewHolder;

/**
 * ExpandableListView的适配器:组的数据为ItemGroup,子项取自组的数据;
 * 组和子项各用一个布局,由子类创建的AdapterViewHolder绑定
 */
public abstract class BaseExpandAdapter<G, GS, C, CS> extends BaseExpandableListAdapter {

	protected final String tag = getClass().getSimpleName();

	private final Context context;

	private int groupLayout;

	private int childLayout;

	private final ArrayList<AdapterItem<G, GS>> groups = new ArrayList<AdapterItem<G, GS>>();

	public BaseExpandAdapter(Context context) {
		this.context = context;
		// These run from the constructor, before a subclass's own field initializers and
		// constructor body, so subclass fields are still unset inside them.
		onInitGroupViewType();
		onInitChildViewType();
	}

	protected abstract void onInitGroupViewType();

	protected abstract void onInitChildViewType();

	protected abstract AdapterViewHolder<G, GS> onCreateGroupViewHolder(View view, Context context);

	protected abstract AdapterViewHolder<C, CS> onCreateChildViewHolder(View view, Context context);

	protected abstract void onDestory();

	/**
	 * Only one layout per kind is kept; a second call replaces the first.
	 */
	protected final void addGroupViewType(int layoutId) {
		groupLayout = layoutId;
	}

	protected final void addChildViewType(int layoutId) {
		childLayout = layoutId;
	}

	public Context getContext() {
		return context;
	}

	public AdapterItem<G, GS> addItemGroup(G data, GS state) {
		return addItemGroup(data, state, null);
	}

	public AdapterItem<G, GS> addItemGroup(G data, GS state, OnItemStateChangeListener<G, GS> listener) {
		AdapterItem<G, GS> item = new AdapterItem<G, GS>(data, state, listener);
		groups.add(item);
		return item;
	}

	public void clear() {
		groups.clear();
	}

	public final void destory() {
		groups.clear();
		onDestory();
	}

	private List<? extends AdapterItem> children(int groupPosition) {
		Object data = groups.get(groupPosition).getData();
		// Data that is not an ItemGroup means no children: a fresh empty list is returned, so
		// getChildrenCount returns 0.
		return data instanceof ItemGroup ? ((ItemGroup) data).getItemChildren() : new ArrayList<AdapterItem>();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children(groupPosition).size();
	}

	@Override
	public AdapterItem<G, GS> getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	@SuppressWarnings("unchecked")
	public AdapterItem<C, CS> getChild(int groupPosition, int childPosition) {
		// The cast is unchecked, so nothing verifies at runtime that a group's children carry C
		// data.
		return children(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids and hasStableIds is false; child ids repeat across groups, so the
		// first child of every group has id 0.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		AdapterViewHolder<G, GS> holder;
		// A null convertView is inflated from the group layout and tagged with a new holder; a
		// recycled view reuses the holder in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(groupLayout, parent, false);
			holder = onCreateGroupViewHolder(convertView, context);
			convertView.setTag(holder);
		} else {
			holder = (AdapterViewHolder<G, GS>) convertView.getTag();
		}
		// The group position is passed twice, in the slots where getChildView passes the group and
		// child positions.
		holder.bind(getGroup(groupPosition), groupPosition, groupPosition);
		return convertView;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		AdapterViewHolder<C, CS> holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(childLayout, parent, false);
			holder = onCreateChildViewHolder(convertView, context);
			convertView.setTag(holder);
		} else {
			holder = (AdapterViewHolder<C, CS>) convertView.getTag();
		}
		holder.bind(getChild(groupPosition, childPosition), groupPosition, childPosition);
		return convertView;
	}
}
