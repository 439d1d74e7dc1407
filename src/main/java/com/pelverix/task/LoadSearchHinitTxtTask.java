/*
 * Background task that fetches the default search keyword list from the user service; run
 * delegates to loadSearchHintText.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.DefaultKeywordList;

public class LoadSearchHinitTxtTask extends BaseRoboAsyncTask<DefaultKeywordList>
{

    @Inject
    UserService service;

    public LoadSearchHinitTxtTask(Context activity)
    {
        super(activity);
    }

    /**
     * Returns false for the base task's isOpened hook, whose effect is decided by
     * BaseRoboAsyncTask.
     */
    @Override
    protected boolean isOpened()
    {
        return false;
    }

    @Override
    protected DefaultKeywordList run() throws Exception
    {
        return this.loadSearchHintText();
    }

    protected DefaultKeywordList loadSearchHintText() throws Exception
    {
        return service.getSearchDefaultWords();
    }

}
