/*
 * A friend application record: who applied, the application's own id, the reason, a time and the
 * application status. It is serializable with a fixed version id.
 */
package com.pelverix.im.domain;

import java.io.Serializable;

public class ApplyUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reason;
    private long time;
    private String userId;
    private String id;
    private Status status;

    /**
     * 申请状态, stored by its ordinal.
     */
    public enum Status {
        /**
         * Because the status is stored by its ordinal, reordering these constants or adding one in
         * front of them changes the meaning of statuses already stored.
         */
        BEINVITED, BEREFUSED
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
