package com.pelverix.model;

import java.io.Serializable;

public class TaskItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemDesscription;
    private String itemTitle;
    private TaskItem.TaskType itemType;
    private boolean showBottomLine;

    public String getItemDesscription() {
        return itemDesscription;
    }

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
