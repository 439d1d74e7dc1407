/*
 * Serializable page of a post's detail: the post, the users who praised it, a list of replies and
 * an isEnd flag marking the last page. It has no setters, so its values come from deserialization.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class PostDetail implements Serializable{


    private static final long serialVersionUID = 1L;
    /**
     * 是否为最后一页
     */
    private boolean isEnd;
    /**
     * 帖子详情
     */
    private ForumPost post;
    /**
     * 给帖子点赞的用户
     */
    private List<UserInfo2> praiseUsers;
    /**
     * 帖子回复列表
     */
    private List<PostReply> replies;
    public boolean isEnd() {
        return isEnd;
    }
    public ForumPost getPost() {
        return post;
    }
    public List<PostReply> getReplies() {
        return replies;
    }
    public List<UserInfo2> getPraiseUsers() {
        return praiseUsers;
    }

}
