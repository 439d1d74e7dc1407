package com.pelverix.model;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.ItemGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 评论的日期分组: the comments of one day (date in epoch milliseconds), the group row of an
 * expandable list with the comments as its children.
 */
public class CommentGroup implements Serializable, ItemGroup {

    private static final long serialVersionUID = 1L;

    private long date;

    private transient List<AdapterItem<Object, Object>> itemChildren = new ArrayList<AdapterItem<Object, Object>>();

    public CommentGroup(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public void addItemChild(Object child, Object state) {
        itemChildren.add(new AdapterItem<Object, Object>(child, state));
    }

    public List<AdapterItem<Object, Object>> getItemChildren() {
        return itemChildren;
    }
}
