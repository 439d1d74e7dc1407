/*
 * Fetches the primary titles for a tag from BookApi. It keeps only the entries named 男频 or 女频, in
 * their original order.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.PrimaryTitles;

import app.api.BookApi;

import java.util.ArrayList;
import java.util.List;

public class LoadPrimaryTitlesTask extends BaseRoboAsyncTask
{
    private static final String TAG=LoadPrimaryTitlesTask.class.getSimpleName();

    @Inject
    BookApi dataService;

    @Override
    protected Object run() throws Exception
    {
        return this.loadPrimaryTitles();
    }

    private final String tagId;

    public LoadPrimaryTitlesTask(Context context, String tagId)
    {
        super(context);
        this.tagId = tagId;
    }

    /**
     * 加载一级标题，只保留男频和女频
     */
    protected List<com.pelverix.model.TitleItem> loadPrimaryTitles() throws Exception
    {
        PrimaryTitles primaryTitles = dataService.getPrimaryTitle(tagId);
        // A null response, a null title list or an empty list is thrown as a failure. A non-empty
        // response in which no name matches still returns an empty list.
        if (primaryTitles == null || primaryTitles.getPrimaryTitle() == null || primaryTitles.getPrimaryTitle().size() == 0)
        {
            throw new Exception("loadPrimayTitle() result is empty");
        }
        List<com.pelverix.model.TitleItem> resultList=new ArrayList<>();
        for (com.pelverix.model.TitleItem titleItem:primaryTitles.getPrimaryTitle()){
            // The literal is on the left, so a null name compares false instead of throwing.
            if("男频".equalsIgnoreCase(titleItem.getName())||"女频".equalsIgnoreCase(titleItem.getName())){
                resultList.add(titleItem);
            }
        }
        return resultList;
    }


}
