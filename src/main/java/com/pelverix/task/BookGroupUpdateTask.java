/*
 * Moves a list of books into one group through BookDao.updateBooksGroupId and returns that call's
 * result.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;

import java.util.List;

/**
 * Description: BookGroupUpdateTask <br>
 */
public class BookGroupUpdateTask extends BaseRoboAsyncTask<Integer> {

    @Inject BookDao bookDao;

    List<String> bookIds;

    int groupId;

    @Override
    public Integer run() throws Exception {
        return updateGroup();
    }

    public BookGroupUpdateTask(Context context,List<String> bookIds,int groupId) {
        super(context);
        this.bookIds=bookIds;
        this.groupId=groupId;
    }

    /**
     * A null or empty id list returns null without touching the database, so callers must handle a
     * null result.
     */
    public Integer updateGroup()throws Exception{
        if(bookIds==null||bookIds.size()==0){
            return null;
        }
        return bookDao.updateBooksGroupId(bookIds,groupId);
    }
}
