/*
 * The group row of an expandable list: it holds a chapter range from startIndex and startTitle to
 * endIndex and endTitle, an allDownloaded flag, and the child AdapterItems added through
 * addItemChild. The child list starts empty, so getItemChildren and getChildCount reflect only the
 * children added since construction, in the order they were added.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.ItemGroup;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DownloadGroupInfo implements Serializable, ItemGroup {

    private static final long serialVersionUID = 1L;

    private boolean allDownloaded;
    private int endIndex;
    private String endTitle;
    private int startIndex;
    private String startTitle;

    /**
     * Because it is transient, Java serialization does not write this list, and after
     * deserialization it is null, since field initializers do not run for a Serializable class.
     */
    private transient List<AdapterItem> itemChildren = new ArrayList<AdapterItem>();

    public boolean isAllDownloaded() {
        return allDownloaded;
    }

    public void setAllDownloaded(boolean allDownloaded) {
        this.allDownloaded = allDownloaded;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getEndTitle() {
        return endTitle;
    }

    public void setEndTitle(String endTitle) {
        this.endTitle = endTitle;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public String getStartTitle() {
        return startTitle;
    }

    public void setStartTitle(String startTitle) {
        this.startTitle = startTitle;
    }

    /**
     * 批量下载的一组章节: the chapters become the group's children, each with its state and listener.
     */
    @SuppressWarnings("unchecked")
    public void addItemChild(Object child, Object state, OnItemStateChangeListener listener) {
        itemChildren.add(new AdapterItem(child, state, listener));
    }

    public List<AdapterItem> getItemChildren() {
        return itemChildren;
    }

    /**
     * Equals the number of addItemChild calls since construction, for example 3 after three calls.
     */
    public int getChildCount() {
        return itemChildren.size();
    }
}
