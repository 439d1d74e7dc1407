/*
 * Per-book reading record mapping chapter IDs to integer progress values, with a lookup that
 * defaults to 0.
 */
package com.pelverix.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 一本书的阅读记录
 * key -> ChapterId, value -> Progress
 */
public class ReadingRecord {

    /**
     * 书ID
     */
    private String bookId;

    /**
     * Starts as an empty map, never null, so getProgress works even if setRecordMap is never
     * called.
     */
    private Map<String,Integer> recordMap=new HashMap<String, Integer>();

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * 获取记录集合
     * @return
     */
    public Map<String, Integer> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, Integer> recordMap) {
        // A null or empty replacement is ignored, so the existing map and its entries are kept.
        if(recordMap==null|| recordMap.size()==0)return;
        this.recordMap = recordMap;
    }

    /**
     * 根据chapterID,取到对应的章节进度
     * @param chapterID
     * @return 章节进度，如果没找到返回0
     */
    public int getProgress(String chapterID){
        // Checking the key first means an unknown chapter returns 0 instead of unboxing a missing
        // value from get.
        if(recordMap.containsKey(chapterID)){
            return recordMap.get(chapterID);
        }
        return 0;
    }
}
