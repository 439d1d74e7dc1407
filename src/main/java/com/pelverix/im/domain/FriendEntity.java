/*
 * A serializable friend entry holding a user id and a time value, with a fixed version id.
 */
package com.pelverix.im.domain;

import java.io.Serializable;

public class FriendEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private long time;
    private String userId;

    public void setTime(long time) {
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
