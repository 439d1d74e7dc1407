/*
 * Serializable map from channel id to a list of activity items, with a version id and an update
 * time. Lookups fall back to the "all" key.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class ChannelActivityMap implements Serializable {

    private static final long serialVersionUID = 1L;
    private HashMap<String,List<Object>> activityMap=new HashMap<>();

    private String versionId;

    private long lastUpdateTime=0;

    public String getVersionId() {
        return versionId;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * 根据渠道id，获取对应的列表
     * @param channelId
     * @return
     */
    public ActivityList getItemByChannelId(String channelId){
        ActivityList activityList=new ActivityList();
        List<Object> itemList=null;
        if(activityMap!=null){
            if(activityMap.containsKey(channelId)){
                itemList=activityMap.get(channelId);
            }
            // The fallback applies both when the channel key is absent and when it maps to null.
            // If neither key matches, the returned ActivityList is still non-null but holds a null
            // list.
            if(itemList==null && activityMap.containsKey("all")){
                itemList=activityMap.get("all");
            }
        }
        activityList.setAm(itemList);
        return activityList;
    }
}
