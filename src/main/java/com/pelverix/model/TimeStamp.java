/*
 * Serializable wrapper around one millisecond timestamp counted from the Unix epoch.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 专门记录时间戳，从1970.1.1起算的时间戳
 */
public class TimeStamp  implements Serializable{

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    public TimeStamp(){}

    private long time;

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Factory that stamps the new instance with System.currentTimeMillis() at the moment of the
     * call.
     */
    public static TimeStamp getNewInstance(){
        TimeStamp timeStamp=new TimeStamp();
        timeStamp.setTime(System.currentTimeMillis());
        return timeStamp;
    }
}
