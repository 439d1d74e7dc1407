/*
 * Holds at most maxSize values under non-negative int keys, stored as their decimal strings in a
 * LinkedHashMap, with every access taken under one lock object. When a new key arrives and the
 * cache is full, put asks findEvictionRange for the smallest and largest stored keys. It then
 * removes whichever end lies farther from the new key, so the entries that stay are those whose
 * keys are closest to recent inserts. Reads never reorder or evict entries, and keys returns a
 * copy taken under the lock.
 */
package com.pelverix.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class IntLruCache<V>
{

    private static class KeyRange
    {
        private int min;
        private int max;

        public KeyRange(int min, int max)
        {
            this.min = min;
            this.max = max;
        }

        public int getMin()
        {
            return min;
        }

        public int getMax()
        {
            return max;
        }
    }

    private final int maxSize;

    /**
     * Keys are the String.valueOf form of the int key, and findEvictionRange parses them back with
     * Integer.parseInt, so entries must only be added through put.
     */
    private final LinkedHashMap<String, V> map;
    private final Object lock=new Object();

    public IntLruCache(int maxSize)
    {

        this.maxSize = maxSize;
        this.map = new LinkedHashMap<String, V>();

    }

    public boolean containsKey(int key)
    {
        synchronized (lock)
        {
            return this.map.containsKey(String.valueOf(key));
        }

    }

    public V get(int key)
    {
        synchronized (lock)
        {
            return this.map.get(String.valueOf(key));
        }

    }

    public void put(int key, V value)
    {
        // Negative keys and null values are dropped without any error.
        if (key < 0 || value == null)
            return;
        int k = key;

        synchronized (lock)
        {
            String sk = String.valueOf(k);
            if (this.map.size() == 0)
            {
                this.map.put(sk, value);
                return;
            }
            // Replacing the value of an existing key keeps the size the same, so no eviction is
            // needed.
            if (this.map.containsKey(sk))
            {
                this.map.put(sk, value);
                return;
            }
            if (this.map.size() >= maxSize)
            {
                KeyRange keyRange = this.findEvictionRange();
                int minKey = keyRange.getMin();
                int maxKey = keyRange.getMax();
                // Outside the stored range the far end is clear: a key above the max evicts the
                // min, and a key below the min evicts the max.
                if (k > maxKey)
                {
                    this.map.remove(String.valueOf(minKey));
                }
                else if (k < minKey)
                {
                    this.map.remove(String.valueOf(maxKey));
                }
                else
                {
                    // 删除离新键较远的一端
                    int v1 = Math.abs((k - maxKey));
                    // Example: with keys 10..20 stored, new key 12 gives v1 = 8 and v2 = 2, so key
                    // 20 is evicted. On a tie, such as key 15, mx equals v1, so the max end is
                    // evicted.
                    int v2 = Math.abs((k - minKey));
                    int mx = Math.max(v1, v2);
                    if (mx == v1)
                    {
                        this.map.remove(String.valueOf(maxKey));
                    }
                    else
                        this.map.remove(String.valueOf(minKey));
                }
            }
            this.map.put(sk, value);
        }

    }

    public void clear()
    {
        synchronized (lock)
        {
            this.map.clear();
        }
    }

    public List<String> keys()
    {
        List<String> keys = new ArrayList<String>();
        synchronized (lock)
        {
            Set<String> keySet = this.map.keySet();
            if (keySet != null && keySet.size() > 0)
            {
                keys.addAll(keySet);
            }
        }
        return keys;
    }

    private KeyRange findEvictionRange()
    {
        // The lock is re-entrant, so this nested synchronized block works when called from put,
        // which already holds it.
        synchronized (lock)
        {
            // The seeds -1 and Integer.MAX_VALUE let the first parsed key set both bounds; put
            // only calls this on a full, non-empty map of non-negative keys.
            int maxKey = -1;
            int minKey = Integer.MAX_VALUE;
            Set<String> keySet = this.map.keySet();
            for (String k : keySet)
            {
                int i = Integer.parseInt(k);
                if (i <= minKey)
                {
                    minKey = i;
                }
                if (i >= maxKey)
                {
                    maxKey = i;
                }
            }

            return new KeyRange(minKey, maxKey);
        }

    }
}
