package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.RankResult;

import javax.inject.Inject;

import app.api.UserService;

public class LoadCategoryTask extends BaseRoboAsyncTask {
    @Inject
    UserService dataService;
    @Override
    protected Object run() throws Exception {
        return loadCategory();
    }

    private int page;

    public LoadCategoryTask(Context context,int page) {
        super(context);
        this.page=page;
    }

     protected RankResult loadCategory() throws Exception{
         // page is passed unchanged. getPage returns it so callers can read back which
         // page this task requested.
         return dataService.searchBookWithoutData(this.page);
     }

    public int getPage() {
        return page;
    }
}
