/*
 * Fetches category groups from the injected BookClubService and, in the same call, sets
 * categoryType from the last hobby tag id stored in preferences. getCategoryType gives a
 * meaningful value only after loadCategories has run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookClubService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.CategoryGroup;
import com.pelverix.util.AppPreferences;

import java.util.List;

public class BookLibraryCategoryNewTask extends BaseRoboAsyncTask
{
    @Inject
    BookClubService categoryService;

    private int versionCode = 0;

    private int categoryType;

    public BookLibraryCategoryNewTask(Context context)
    {
        super(context);
        try
        {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch (Exception e){

        }
    }

    protected List<CategoryGroup> loadCategories() throws Exception
    {
        //用户习惯
        int tagId=AppPreferences.getHobbyLastSendTagId();
        // A tag id of 0 or below maps to 2, and so does 3; any other id is kept, so 1 stays 1.
        categoryType = tagId<=0 || tagId==3 ? 2 : tagId;
        return  categoryService.getCategoryGroups();
    }

    public int getCategoryType()
    {
        return categoryType;
    }

    @Override protected Object run() throws Exception
    {
        return loadCategories();
    }
}
