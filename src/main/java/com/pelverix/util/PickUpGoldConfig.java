package com.pelverix.util;

import java.io.Serializable;
import java.util.Map;

/**
 * 捡金币配置: the chance in percent of each gold amount (amount to percent), the time in
 * milliseconds between two pick-ups, the most pick-ups, and when the config was kept.
 */
public class PickUpGoldConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Integer> pickUpConfig;
    private int interval;
    private int maxCount;
    private long saveTime;

    public PickUpGoldConfig(Map<String, Integer> pickUpConfig, int interval, int maxCount, long saveTime) {
        this.pickUpConfig = pickUpConfig;
        this.interval = interval;
        this.maxCount = maxCount;
        this.saveTime = saveTime;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }
}
