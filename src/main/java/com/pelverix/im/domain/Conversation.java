package com.pelverix.im.domain;

import java.io.Serializable;

public class Conversation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lastMessage;
    private int unreadCount;
    private String lastMsgContent;
    private String lastTime;
    private IMUser user;

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getLastMsgContent() {
        return lastMsgContent;
    }

    public String getLastTime() {
        return lastTime;
    }

    public IMUser getUser() {
        return user;
    }
}
