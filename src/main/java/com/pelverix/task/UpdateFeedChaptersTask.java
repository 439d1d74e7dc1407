/*
 * Writes one BookFeed through BookFeedDao.saveOrUpdate in the task's run step, then turns the
 * untyped result into a Boolean for subclasses.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookFeedDao;
import com.pelverix.model.BookFeed;

/**
 * Saves a book's feed (养肥) settings: pool state, chapter count and start chapter.
 */
public class UpdateFeedChaptersTask extends BaseRoboAsyncTask {

    @Inject
    BookFeedDao bookFeedDao;

    private final BookFeed bookFeed;

    public UpdateFeedChaptersTask(Context context, BookFeed bookFeed) {
        super(context);
        this.bookFeed = bookFeed;
    }

    @Override
    protected Object run() throws Exception {
        return bookFeedDao.saveOrUpdate(bookFeed);
    }

    /**
     * The task is raw, so the result arrives as Object; it is cast to Boolean here, and a
     * non-Boolean result throws ClassCastException.
     */
    @Override
    protected void onSuccess(Object isOk) throws Exception {
        onSuccess((Boolean) isOk);
    }

    /**
     * Subclasses override this to get the typed result; super reaches the base onSuccess(Object),
     * which avoids looping back through the cast above.
     */
    protected void onSuccess(Boolean isOk) throws Exception {
        super.onSuccess(isOk);
    }
}
