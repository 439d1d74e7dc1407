/*
 * Serializable forum post holding its id, intro, add-time string, reply and praise counts and
 * author. Only the two counts have setters, so they can be changed after loading. getUser never
 * returns null. getAddTimeMills turns the add-time string into milliseconds.
 */
package com.pelverix.model;

import commonutil.DateUtil2;

import java.io.Serializable;

public class ForumPost implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * 帖子ID
     */
    private String postId;
    /**
     * 发帖简介
     */
    private String intro;
    /**
     * 发帖时间
     */
    private String addTime;
    /**
     * 回复数量
     */
    private int replyCount;
    /**
     * 点赞数量
     */
    private int praiseCount;

    /**
     * 发表发帖的用户
     */
    private UserInfo2 user;

    public String getPostId() {
        return postId;
    }

    public String getIntro() {
        return intro;
    }

    public String getAddTime() {
        return addTime;
    }

    /**
     * @return the replyCount
     */
    public int getReplyCount() {
        return replyCount;
    }

    /**
     * @param replyCount the replyCount to set
     */
    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    /**
     * @return the praiseCount
     */
    public int getPraiseCount() {
        return praiseCount;
    }

    /**
     * @param praiseCount the praiseCount to set
     */
    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public UserInfo2 getUser() {
        // Builds a new empty UserInfo2 on each call while user is null, so changes made to that
        // placeholder are not kept.
        return user != null ? user : new UserInfo2();
    }


    /**
     * 基于addTime获取时间戳
     */
    public long getAddTimeMills() {
        // Parses addTime with the pattern yyyy-MM-dd HH:mm:ss; what a null or differently
        // formatted string yields depends on DateUtil2.
        return DateUtil2.getMillonsByDateStr(addTime, "yyyy-MM-dd HH:mm:ss");
    }
}
