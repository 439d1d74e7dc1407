/*
 * Adds nothing to ListItemModel; its constructor only passes the view type up to it.
 */
package com.pelverix.model;

/**
 * 列表的一行:数据和它的view type,即ListItemModel
 */
public class ListItemWrapper<T> extends ListItemModel<T> {

    private static final long serialVersionUID = 1L;

    public ListItemWrapper(int itemViewType) {
        super(itemViewType);
    }
}
