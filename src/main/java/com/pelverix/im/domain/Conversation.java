package com.pelverix.im.domain;

import java.io.Serializable;

/**
 * 会话: a chat with one user, its last message, when it came (epoch milliseconds) and how many
 * messages are unread.
 */
public class Conversation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IMUser user;
    private String lastMessage;
    private long lastMessageTime;
    private int unreadCount;

    public Conversation(IMUser user) {
        this.user = user;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getLastMsgContent() {
        return lastMessage;
    }

    public long getLastTime() {
        return lastMessageTime;
    }

    public IMUser getUser() {
        return user;
    }
}
