/*
 * Abstract serializable holder of a list whose entries the subclass turns into display titles
 * through toTitle; the count and emptiness checks treat a null list the same as an empty one.
 */
package com.pelverix.widget;

import java.io.Serializable;
import java.util.List;

/**
 * 基于标题的列表对象，需要重写{@linkplain #toTitle(Object)}。
 * 
 * @param <T> 列表元素类型
 */
public abstract class TitledList<T> implements Serializable {

    protected abstract String toTitle(T t);

    private static final long serialVersionUID = 1L;

    /**
     * Needs items to be set and index to be within 0..size-1; otherwise the List access throws.
     */
    public final String getTitle(int index) {
        return toTitle(items.get(index));
    }

    List<T> items;

    public int getCount() {
        if (items == null) {
            return 0;
        } else if (items.isEmpty()) {
            return 0;
        }
        return items.size();
    }

    /**
     * 本集合是否是空，等同于{@code this.items == null || items.isEmpty()}
     * 
     * @return true：items为null或者items为空；false：否则。
     */
    public boolean isEmpty() {
        return this.items == null || this.items.isEmpty();
    }

}
