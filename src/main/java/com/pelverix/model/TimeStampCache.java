/*
 * Process-wide singleton map from page name to the last TimeStamp stored for that page. Entries
 * are keyed by the enum constant's name, so a page holds at most one timestamp.
 */
package com.pelverix.model;

import analytics.PageName;
import java.util.HashMap;
import java.util.Map;

/**
 * 按页面名称缓存时间戳
 */
public class TimeStampCache {

    /**
     * Holder class: the instance is created when this nested class is first loaded, which happens
     * on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final TimeStampCache instance=new TimeStampCache();
    }

    private final Map<String,TimeStamp> map=new HashMap<String, TimeStamp>();

    private TimeStampCache() {
    }

    public static TimeStampCache getInstance(){
        return InstanceHolder.instance;
    }

    public void put(PageName pageName,TimeStamp timeStamp){
        // Null page names or timestamps are skipped; a second put for the same page replaces the
        // earlier timestamp.
        if(pageName!=null&&timeStamp!=null)
            map.put(pageName.name(),timeStamp);
    }




}
