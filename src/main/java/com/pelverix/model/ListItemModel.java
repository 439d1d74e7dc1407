/*
 * Generic adapter row keyed by itemViewType. It carries a payload T, a SendStat, an optional
 * string map and an ItemActionListener. A second group of constructors builds simple rows from a
 * title, right-hand text, id and color, always with view type 0.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import commonutil.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 列表项
 */
public class ListItemModel<T> implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * final, so the view type is fixed at construction; every constructor assigns it, and the
     * title-based ones use 0.
     */
    private final int itemViewType;

    private T data;

    private SendStat stat;

    private Map<String, String> extraMap;

    private ItemActionListener ccb;

    public ItemActionListener getCcb() {
        return ccb;
    }

    public void setCcb(ItemActionListener ccb) {
        this.ccb = ccb;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getItemViewType() {
        return itemViewType;
    }

    public ListItemModel(int itemViewType) {
        this.itemViewType = itemViewType;
    }

    public ListItemModel(int itemViewType, T data) {
        this.itemViewType = itemViewType;
        this.data = data;
    }

    public SendStat getStat() {
        return stat;
    }

    public ListItemModel<T> setStat(SendStat stat) {
        this.stat = stat;
        return this;
    }

    /**
     * A null or empty key or value is dropped silently. The map is created on the first accepted
     * put, and a repeated key overwrites the earlier value.
     */
    public void put(String key, String value) {
        if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value))
            return;
        if (extraMap == null) {
            extraMap = new HashMap<String, String>();
        }
        extraMap.put(key, value);
    }

    /**
     * Returns null for an empty key or when no map has been created; otherwise returns the HashMap
     * lookup, which is null for an absent key.
     */
    public String get(String key) {
        if (StringUtil.isEmpty(key) || extraMap == null || extraMap.size() == 0)
            return null;
        return extraMap.get(key);
    }


	private String itemTitle;
	
	private String rightTv;
	
	private int itemId;
	
	private int rightTvColor;

	public ListItemModel() {
		this.itemViewType = 0;
	}

	public ListItemModel(String itemTitle, String rightTv, int itemId,
			int rightTvColor) {
		super();
		this.itemViewType = 0;
		this.itemTitle = itemTitle;
		this.rightTv = rightTv;
		this.itemId = itemId;
		this.rightTvColor = rightTvColor;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public String getRightTv() {
		return rightTv;
	}
	
	public void setRightTv(String rightTv)
	{
		this.rightTv = rightTv;
	}

	public int getItemId() {
		return itemId;
	}

	public int getRightTvColor() {
		return rightTvColor;
	}
	
	public void setRightTvColor(int color){
		this.rightTvColor = color;
	}

	/**
	 * Returns a new BlankItem on each call, independent of any row's fields.
	 */
	public static BlankItem getLineSItem(){
		return new BlankItem();
	}
	
	/**
	 * Returns a new AdItem on each call, independent of any row's fields.
	 */
	public static AdItem getLineBItem(){
		return new AdItem();
	}

    /**
     * Row action callbacks. onReadBtnClick returns a boolean to its caller, and callback
     * additionally receives the row position.
     */
    public static interface ItemActionListener {
        public boolean onReadBtnClick(SendStat from, Book book, int btnIndex, Object extra);

        public void callback(Book book,int btnIndex,int position,SendStat stat);
    }
}
