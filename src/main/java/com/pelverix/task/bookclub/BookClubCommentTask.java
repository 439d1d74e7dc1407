/*
 * Posts a comment on a book or chapter for the signed-in account. AccountAuthenticatedTask passes
 * the account to run, which calls postComment. postComment checks the local user record and the
 * required fields before handing the comment to BookClubService.
 */
package com.pelverix.task.bookclub;

import commonutil.StringUtil;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;

import app.api.BookClubService;

/**
 * 书吧评论任务
 *
 */
public class BookClubCommentTask extends AccountAuthenticatedTask {

    private String bookId;
    private String chapterId;
    private String content;
    /**
     * The default of 4 is always replaced by the constructor argument.
     */
    private int commentType = 4;


    @Inject
    BookClubService bookClubService;

    public BookClubCommentTask(Context context, String bookId, String chapterId, String content,int commentType) {
        super(context);
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.content = content;
        this.commentType = commentType;
    }

    /**
     * Asks the base class for its HIGH login check before the task runs.
     */
    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return this.postComment(account);
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * Fails first when userDao has no user for the account name. It then requires bookId and
     * content. chapterId may be empty and is passed as given. Returns the service's string
     * response.
     */
    protected String postComment(Account account) throws Exception {
        if (userDao.getUser(account.name) == null) {
            throw new Exception("请先登录");
        }
        if (StringUtil.isEmpty(bookId)) {
            throw new IllegalArgumentException("Book id is null.");
        }
        if (StringUtil.isEmpty(content)) {
            throw new IllegalArgumentException("Comment content is null.");
        }
        return bookClubService.postComment(bookId, chapterId, content, commentType);
    }
}
