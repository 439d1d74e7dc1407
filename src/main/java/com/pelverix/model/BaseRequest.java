/*
 * Abstract request contract plus a process-wide record of when each URL was last executed.
 * Subclasses supply the URL, method, headers, verification and send maps. cbdParamMap carries
 * caller parameters that ApiRequest folds into the body. The static invokeMap is shared by every
 * request instance and keyed by the full URL from getUrl.
 */
package com.pelverix.model;

import commonutil.Http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseRequest {
    /**
     * Timestamps are stored as decimal strings of System.currentTimeMillis and parsed back with
     * Long.parseLong on read.
     */
    private static final Map<String,String> invokeMap=new ConcurrentHashMap<>();
    public abstract String getUrl();
    public abstract Map<String,Object> getCSIParamMap();
    public abstract Http.HttpMethod getMethod();
    public abstract Map<String,String> getHeaderMap();
    public abstract Map<String,String> getVerifyMap();
    public abstract Map<String,Object> getSendMap();

    public abstract long getTimeInterval();

    Map<String, Object> cbdParamMap = null;

    public Map<String, Object> getCbdParamMap() {
        return cbdParamMap;
    }

    public void setCbdParamMap(Map<String, Object> cbdParamMap) {
        this.cbdParamMap = cbdParamMap;
    }

    public abstract boolean isUseJWT();

    public final void setLastExecTime(){
        setLastExecTime(this.getUrl());
    }

    public final long getLastExecTime(){
        return getLastExecTime(this.getUrl());
    }

    public static void setLastExecTime(String url){
        invokeMap.put(url,System.currentTimeMillis()+"");
    }

    public static long getLastExecTime(String url){
        // A URL that was never recorded returns 0.
        if(invokeMap.containsKey(url)){
            return Long.parseLong(invokeMap.get(url));
        }
        return 0;
    }

    /**
     * 是否需要加密
     */
    public abstract boolean needEncryption();
}
