/*
 * Serializable reply to a post, with id, intro, add-time string, the replying user and the floor
 * user it answers. Both user getters return a placeholder instead of null.
 */
package com.pelverix.model;

import commonutil.DateUtil2;

import java.io.Serializable;

public class PostReply implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * 回复ID
     */
    private String replyId;
    /**
     * 回复简介
     */
    private String intro;
    /**
     * 回复时间
     */
    private String addTime;
    /**
     * 回复用户
     */
    private UserInfo2 user;
    /**
     * 回复的楼层用户
     */
    private UserInfo2 floorUser;

    public String getReplyId() {
        return replyId;
    }

    public String getIntro() {
        return intro;
    }

    public String getAddTime() {
        return addTime;
    }


    /**
     * 返回回复帖子的用户
     */
    public UserInfo2 getUser() {
        return user != null ? user : new UserInfo2();
    }

    /**
     * 回复的楼层用户
     */
    public UserInfo2 getFloorUser() {
        // A new empty UserInfo2 is built on each call while floorUser is null.
        return floorUser != null ? floorUser : new UserInfo2();
    }

    /**
     * 基于addTime获取时间戳
     */
    public long getAddTimeMills() {
        // Uses the same yyyy-MM-dd HH:mm:ss parsing as ForumPost.getAddTimeMills.
        return DateUtil2.getMillonsByDateStr(addTime, "yyyy-MM-dd HH:mm:ss");
    }
}
