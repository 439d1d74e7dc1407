/*
 * A string-keyed map with a lock, capped at maxSize entries; when a new key would exceed the cap,
 * it evicts the oldest inserted key. Every access takes the same lock.
 */
package com.pelverix.util;

import commonutil.StringUtil;

import java.util.LinkedHashMap;

public class BoundedCache<V> {

    private final Object lock=new Object();

    private final int maxSize;

    private LinkedHashMap<String, V> map = null;

    public BoundedCache(int maxSize) {
        this.maxSize = maxSize;
        map = new LinkedHashMap<>();
    }

    public boolean contains(String key) {
        synchronized (lock){
            return map.containsKey(key);
        }
    }

    public V get(String key) {
        synchronized (lock){
            return map.get(key);
        }
    }

    /**
     * Empty keys and null values are ignored. Replacing an existing key keeps its original
     * insertion position, so an update does not delay that key's eviction.
     */
    public void put(String k, V v) {

        if (StringUtil.isEmpty(k) || v == null) return;

        synchronized (lock){
            String key = String.valueOf(k);
            if(map.size()==0) {
                map.put(key, v);
                return;
            }
            if(map.containsKey(key)){
                map.put(key, v);
                return;
            }
            // 超出容量时移除最早插入的条目
            if(map.size()>=maxSize){
                String firstKey=map.keySet().iterator().next();
                map.remove(firstKey);
            }
            map.put(key, v);
        }
    }
}
