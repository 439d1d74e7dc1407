package com.pelverix.model;

import util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 列表项
 */
public class ListItemModel<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; data, stat and listener can change later.
     */
    private final int itemViewType;

    private T data;

    private ItemStat stat;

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

    public ItemStat getStat() {
        return stat;
    }

    public ListItemModel<T> setStat(ItemStat stat) {
        this.stat = stat;
        return this;
    }

    /**
     * Pairs whose key or value is empty per StringUtil.isEmpty are dropped silently. The map is
     * created on the first accepted put, and a repeated key overwrites the old value.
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
     * Returns null for an empty key, an unknown key, or when nothing was ever put.
     */
    public String get(String key) {
        if (StringUtil.isEmpty(key) || extraMap == null || extraMap.size() == 0)
            return null;
        return extraMap.get(key);
    }

    public static interface ItemActionListener {
        public boolean onReadBtnClick(ItemStat from, Book book, int btnIndex, Object extra);

        public void callback(Book book,int btnIndex,int position,ItemStat stat);
    }
}
