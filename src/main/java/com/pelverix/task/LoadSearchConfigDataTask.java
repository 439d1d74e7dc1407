/*
 * Background task that fetches the search configuration through the user service's
 * getRichConfigInfo and returns it as a SearchConfig; run delegates to loadSearchConfig, and
 * errors propagate out of run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.SearchConfig;

public class LoadSearchConfigDataTask extends BaseRoboAsyncTask<SearchConfig>
{

    @Inject
    UserService service;

    public LoadSearchConfigDataTask(Context activity)
    {
        super(activity);
    }

    @Override
    protected SearchConfig run() throws Exception
    {
        return this.loadSearchConfig();
    }

    protected SearchConfig loadSearchConfig() throws Exception
    {
        return service.getRichConfigInfo();
    }

}
