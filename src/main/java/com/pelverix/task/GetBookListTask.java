package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

import app.api.UserService;
import commonutil.StringUtil;

import java.util.List;

/**
 * 查询书籍书架的任务
 * 
 * @FileName: com.pelverix.task.GetBookListTask.java
 * @Package com.pelverix.task
 */
public class GetBookListTask extends BaseRoboAsyncTask
{

    @Inject
    UserService shelfApi;

    private int       pageIndex;

    private String    userId;

    @Override
    protected Object run() throws Exception
    {
        return this.loadBooks();
    }

    public GetBookListTask(Context context, int pageIndex, String userId)
    {
        super(context);
        this.pageIndex = pageIndex;
        this.userId = userId;
    }

    /**
     * Fails before any request when userId is null or empty. The page index is sent as its decimal
     * text, so 3 becomes "3".
     */
    protected List<Book> loadBooks() throws Exception
    {
        if (StringUtil.isEmpty(userId)) throw new Exception("userId is null");
        return shelfApi.getBookProgressList(userId, "" + this.pageIndex);
    }

    /**
     * @return the pageIndex
     */
    public int getPageIndex()
    {
        // Lets callers match a result to the page it was loaded for.
        return pageIndex;
    }

}
