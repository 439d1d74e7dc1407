/*
 * Saves a bookmark for a reading position through BookMarkDao; run delegates to doLoad, which
 * builds a BookGroupInfo from the constructor's fields and returns true once the DAO call returns.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookMarkDao;
import com.pelverix.model.BookGroupInfo;

/**
 * 添加书签Task!
 */
public class AddBookMarkTask extends BaseRoboAsyncTask {

    @Inject
    BookMarkDao bookMarkDao;

    ReadRecord position = null;

    String bookId = null;

    String title = null;

    String desc = null;

    @Override
    public Object run() throws Exception {
        return doLoad();
    }
    
    public AddBookMarkTask(Context context, ReadRecord position, String bookId, String title, String desc) {
        super(context);
        this.position = position;
        this.bookId = bookId;
        this.title = title;
        this.desc = desc;
    }

    public Boolean doLoad() throws Exception {
        // The ID joins book ID, chapter index, showable index and index within it, e.g. book "b1"
        // at 3, 12, 40 gives "b1_3_12_40", so one position always maps to one ID.
        String id = bookId + "_" + position.getChapterIndex() + "_" + position.getShowableIndex() + "_" + position.getIndexOfShowable();
        BookGroupInfo mark = new BookGroupInfo(id);
        mark.setTitle(title);
        mark.setBookId(bookId);
        mark.setChapterIndex(position.getChapterIndex());
        mark.setScale(0.0F);

        if (desc != null) {
            // A description whose trimmed length exceeds 100 keeps its first 100 raw characters
            // plus "...".
            if (desc.trim().length() > 100) {
                desc = desc.substring(0, 100) + "...";
            }
            mark.setDescStr(desc);
        }
        mark.setShowableIndex(position.getShowableIndex());
        mark.setIndexOfShowable(position.getIndexOfShowable());
        bookMarkDao.addBookMark(mark);
        return true;
    }
}
