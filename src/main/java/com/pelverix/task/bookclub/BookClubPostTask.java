/*
 * Posts a reply to a book-club comment, a seek post or a chapter discussion. The reply target is
 * chosen by BookClubCommentType. run calls submit, which checks the inputs and sends the reply
 * through a service object created for that call.
 */
package com.pelverix.task.bookclub;

import commonutil.StringUtil;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookClubService;
import app.api.UserService;

/**
 * 发布评论
 *
 */
public class BookClubPostTask extends BaseRoboAsyncTask {

    private String typeId;
    private String chapterId;
    private String content;
    /**
     * The default is always replaced by the constructor argument. It may be replaced by null.
     */
    private BookClubCommentType commentType = BookClubCommentType.Comment;

    public BookClubPostTask(Context context, String typeId, String chapterId, String content, BookClubCommentType commentType) {
        super(context);
        this.typeId = typeId;
        this.chapterId = chapterId;
        this.content = content;
        this.commentType = commentType;
    }

    @Override
    protected Object run() throws Exception {
        return this.submit();
    }

    @Override
    protected boolean isOpened() {
        return true;
    }

    /**
     * typeId and content are required; chapterId is passed as given. Comment and Seek replies go
     * to BookClubService, Chapter replies go to UserService. Any other value, including null,
     * returns false without a request.
     */
    protected Boolean submit() throws Exception {
        if (StringUtil.isEmpty(typeId)) {
            throw new IllegalArgumentException("typeId is null.");
        }
        if (StringUtil.isEmpty(content)) {
            throw new IllegalArgumentException("content is null.");
        }
        if (commentType == BookClubCommentType.Comment) {
            return new BookClubService().postCommentReply( typeId, chapterId, content);
        } else if (commentType == BookClubCommentType.Seek) {
            return new BookClubService().postSeekReply(typeId, chapterId, content);
        } else if (commentType == BookClubCommentType.Chapter) {
            return new UserService().createDiscussReply(typeId, chapterId, content);
        }
        return false;
    }
}
