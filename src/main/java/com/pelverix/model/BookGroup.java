package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 书架分组, persisted through ORMLite in _book_group. Group 0 is the shelf itself and -1 all books;
 * stored groups get generated ids.
 */
@DatabaseTable(tableName = "_book_group")
public class BookGroup implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int groupId;
    @DatabaseField
    private String groupName;
    @DatabaseField
    private String tagId;

    private int bookCount;

    public BookGroup() {
    }

    public BookGroup(String groupName) {
        this.groupName = groupName;
    }

    public BookGroup(int groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    /**
     * A copy of id, name and tag; the book count is left unset.
     */
    public BookGroup cloneSlef() {
        BookGroup group = new BookGroup(groupId, groupName);
        group.setTagId(tagId);
        return group;
    }

    public int getBookCount() {
        return bookCount;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }
}
