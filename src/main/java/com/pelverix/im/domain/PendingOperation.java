package com.pelverix.im.domain;

import java.io.Serializable;

public class PendingOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    private FriendRequestCallback callback;
    private String params;
    private String type;
    private String username;

    public FriendRequestCallback getCallback() {
        return callback;
    }

    public void setCallback(FriendRequestCallback callback) {
        this.callback = callback;
    }

    public String getParams() {
        return params;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }
}
