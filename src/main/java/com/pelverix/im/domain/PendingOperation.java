/*
 * Holds one queued friend operation. The target user and the operation type are fixed when it is
 * built; params and callback are set afterwards.
 */
package com.pelverix.im.domain;

import com.pelverix.im.FriendRequestCallback;

import java.util.Map;

/**
 * 环信未连接时排队的好友操作，连接后由 IMHelper 按 type 执行：
 * 0 添加好友，1 删除好友，2 接受邀请，3 拒绝邀请，4 分享书籍（params 为书籍信息），5、6 只回调成功。
 */
public class PendingOperation {

    private final String username;
    private final int type;
    /**
     * Stays null unless setParams is called.
     */
    private Map<String, String> params;
    /**
     * Stays null unless setCallback is called, so a reader of it must allow for null.
     */
    private FriendRequestCallback callback;

    public PendingOperation(String username, int type) {
        this.username = username;
        this.type = type;
    }

    public FriendRequestCallback getCallback() {
        return callback;
    }

    public void setCallback(FriendRequestCallback callback) {
        this.callback = callback;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public int getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }
}
