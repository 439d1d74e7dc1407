/*
 * A list row for a task: an int icon, a title, a description, a TaskType, and whether a bottom
 * divider line is shown. Implementing ListItem lets a core SDK list adapter hold it alongside
 * other rows.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

public class TaskItem implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private String itemDesscription;
    private String itemTitle;
    private TaskItem.TaskType itemType;
    private boolean showBottomLine;
    private int itemIcon;

    /**
     * 任务类型
     */
    public enum TaskType {
        /**
         * These constant names are used exactly as written. getItemType returns one of these six
         * values, or null if null was passed in.
         */
        invitation, sign, bind, share, recharge, follow_wexin
    }

    /**
     * The icon comes first and the bottom-line flag last, which is not the field order.
     */
    public TaskItem(int itemIcon, String itemTitle, String itemDesscription, TaskType itemType, boolean showBottomLine) {
        this.itemIcon = itemIcon;
        this.itemTitle = itemTitle;
        this.itemDesscription = itemDesscription;
        this.itemType = itemType;
        this.showBottomLine = showBottomLine;
    }

    public String getItemDesscription() {
        return itemDesscription;
    }

    /**
     * The description is the only value that can be replaced after construction. All other fields
     * keep their constructor values.
     */
    public void setItemDesscription(String itemDesscription) {
        this.itemDesscription = itemDesscription;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public TaskItem.TaskType getItemType() {
        return itemType;
    }

    public boolean isShowBottomLine() {
        return showBottomLine;
    }
}
