package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookClubDiscuss;

import java.util.List;

import app.api.BookClubService;

/**
 * Loads one page of a book club discussion's replies. The first page also brings the
 * discussion itself, handed to onHeader; each page's replies go to onList and its end flag to
 * onEnd.
 */
public class LoadDiscussTask extends BaseRoboAsyncTask<BookClubDiscuss> {

    @Inject
    BookClubService bookClubService;

    private final String discussId;
    private final int actionType;
    private final int page;

    public LoadDiscussTask(Context context, String discussId, int actionType, int page) {
        super(context);
        this.discussId = discussId;
        this.actionType = actionType;
        this.page = page;
    }

    @Override
    protected BookClubDiscuss run() throws Exception {
        return bookClubService.getDiscussDetail(discussId, actionType, page);
    }

    @Override
    protected void onSuccess(BookClubDiscuss discuss) throws Exception {
        super.onSuccess(discuss);
        if (discuss == null) {
            return;
        }
        if (page == 1 && discuss.getHeader() != null) {
            onHeader(discuss.getHeader());
        }
        onList(discuss.getList());
        onEnd(discuss.isEnd());
    }

    protected void onHeader(BookClubDiscuss.DiscussHeader header) {
    }

    protected void onList(List<BookClubDiscuss.DiscussDetailType> list) {
    }

    protected void onEnd(boolean end) {
    }

    public int getPage() {
        return page;
    }
}
