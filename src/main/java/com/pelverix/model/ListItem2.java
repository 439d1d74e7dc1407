/*
 * Generic list row that carries an ItemType, a title, an image resource id, an item id and a typed
 * extra payload. Only the extra can change after construction.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ListItem2<T> implements Serializable {

    private ItemType itemType;

    private String title;

    private T extra;

    private int imgResId;

    private int itemId;

    public int getImgResId() {
        return imgResId;
    }

    public String getTitle() {
        return title;
    }

    public T getExtra() {
        return extra;
    }

    public void setExtra(T extra) {
        this.extra = extra;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public int getItemId() {
        return itemId;
    }

    public ListItem2(ItemType itemType, int imgResId, String title, int itemId) {
        this.imgResId = imgResId;
        this.title = title;
        this.itemType = itemType;
        this.itemId = itemId;
    }

    /**
     * Type-only row: the title stays null, and imgResId and itemId stay 0.
     */
    public ListItem2(ItemType itemType) {
        this.itemType = itemType;
    }

    public ListItem2() {

    }

    /**
     * Row kinds; the trailing comma and semicolon after the last constant are legal and add no
     * value.
     */
    public static enum ItemType {
        normal, vip, empty_line, empty_line_max, task_center, empty_item,;
    }
}
