package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * 上传失败的阅读记录: a batch of read logs whose upload failed, its upload id, when it first
 * failed (epoch milliseconds) and whose it is.
 */
public class ReadFailModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uuid;
    private List<ReadLog> lst;
    private long sendDateTime;
    private String userId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<ReadLog> getLst() {
        return lst;
    }

    public void setLst(List<ReadLog> lst) {
        this.lst = lst;
    }

    public long getSendDateTime() {
        return sendDateTime;
    }

    public void setSendDateTime(long sendDateTime) {
        this.sendDateTime = sendDateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
