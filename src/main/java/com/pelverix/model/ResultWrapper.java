/*
 * A generic envelope whose payload type T is chosen by the caller. Beyond status, message and
 * payload, it carries an extendInfo string map and a systemTime long.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.Map;

/**
 * The older server answer: status "1" for success, a message, the payload as returnJSON.
 */
public class ResultWrapper<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * status is a string, so callers compare text, not numbers.
     */
    private String status;

    private String message;

    private T returnJSON;

    private Map<String, String> extendInfo;

    private long systemTime;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getReturnJSON() {
        return returnJSON;
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }

    public long getSystemTime() {
        return systemTime;
    }
}
