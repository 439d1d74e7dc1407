/*
 * Serializable list item holding a reply count and a praise count, each written only through its
 * setter. A click-type field starts at 0 and is never changed by this class.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import java.io.Serializable;

/***
 * @Description  评论统计信息
 */
public class CommentStats implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private int ReplyCount;

    private int PraiseCount;

    private int ClickType = 0;

    public void setReplyCount(int replyCount) {
        ReplyCount = replyCount;
    }

    public void setPraiseCount(int praiseCount) {
        PraiseCount = praiseCount;
    }
}
