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

    private int categoryId;

    public LoadCategoryTask(Context context,int categoryId) {
        super(context);
        this.categoryId=categoryId;
    }

     protected RankResult loadCategory() throws Exception{
         // categoryId is passed unchanged. getCategoryId returns it so callers can read back which
         // ID this task requested.
         return dataService.searchBookWithoutData(this.categoryId);
     }

    public int getCategoryId() {
        return categoryId;
    }
}
