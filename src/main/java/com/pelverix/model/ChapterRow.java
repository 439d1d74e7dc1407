/*
 * Wraps a list of AdapterItem entries; the setter stores the passed list by reference, so later
 * changes to that list show through.
 */
package com.pelverix.model;

import java.util.List;
import com.pelverix.base2.AdapterItem;

import java.io.Serializable;

public class ChapterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<AdapterItem> chapterInfoList;

    public List<AdapterItem> getChapterInfoList() {
        return chapterInfoList;
    }

    public void setChapterInfoList(List<AdapterItem> chapterInfoList) {
        this.chapterInfoList = chapterInfoList;
    }
}
