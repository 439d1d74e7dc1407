/*
 * Loads hobby categories through a local JSON cache in front of the injected BookClubService, and
 * records categoryType from the last hobby tag id for callers to read afterwards. Cached data
 * younger than four hours (one minute in debug mode) is returned without a request. Otherwise the
 * server is asked, and a failure or empty answer falls back to any cached copy. A server answer is
 * written back to the cache file.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.HobbyCategory;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import app.api.BookClubService;
import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.core.sdk.core.Logger;

import java.io.File;
import java.util.List;

public class BookLibraryCategoryTask extends BaseRoboAsyncTask
{
    @Inject
    BookClubService categoryService;

    private int versionCode = 0;

    private int categoryType;

    public BookLibraryCategoryTask(Context context)
    {
        super(context);
        try
        {
            // If the package lookup fails, versionCode stays 0 and the cache file name uses 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch (Exception e){

        }
    }

    protected List<HobbyCategory> loadCategories() throws Exception
    {
        //用户习惯
        int tagId=AppPreferences.getHobbyLastSendTagId();
        // A tag id of 0 or below becomes 2, and so does 3; other ids are kept as they are.
        categoryType = tagId<=0 || tagId==3 ? 2 : tagId;

        List<HobbyCategory> categories = null;
        List<HobbyCategory> cachedCategories = null;

        File categoryFile = new File(getCategoryFilePath(versionCode));

        if (categoryFile.exists() && categoryFile.length() > 0)
        {
            try
            {
                // Any read or parse error is swallowed and treated as having no cache.
                String json = FileUtil.getTextByFilePath(categoryFile.getAbsolutePath());

                if(StringUtil.isNotEmpty(json))
                {
                    cachedCategories = JsonUtil.getGson().fromJson(json, new TypeToken<List<HobbyCategory>>()
                    {
                    }.getType());
                }
            }
            catch (Exception e)
            {

            }
        }

        long hours = 4*60*60*1000;

        if(AppConfig2.isDebugModel())
        {
            hours = 1000*60;
        }

        if (cachedCategories != null && cachedCategories.size() > 0)
        {
            // The age check uses <=, so a file exactly at the limit is still served.
            if (System.currentTimeMillis() - categoryFile.lastModified() <= hours)
            {
                Logger.i(tag, "data for local");
                return cachedCategories;
            }
        }


        Logger.i(tag, "data for server");

        Exception currentEx = null;
        try
        {
            categories = categoryService.getHobbyCategories();
        }
        catch (Exception ex)
        {
            currentEx = ex;
        }

        if ((categories == null || categories.size() == 0))
        {
            if (cachedCategories != null && cachedCategories.size() > 0)
            {
                Logger.i(tag, "data for local");
                return cachedCategories;
            }

            // An empty or null server answer with no cache and no exception does not throw; it
            // goes on to be saved and returned as is.
            if (currentEx != null)
            {
                throw currentEx;
            }
        }

        try
        {
            String json = JsonUtil.getGson().toJson(categories);
            FileUtil.saveTextToFilePath(getCategoryFilePath(versionCode), json);
        }catch (Exception e){
        }


        return categories;
    }

    private static String getCategoryFilePath(int versionCode){
        String saveDir = PathUtil.getConfPath();
        // The file is keyed by version, so each app version keeps its own cache; version 12 reads
        // ver_12_category_info_lst.data under the config path.
        return saveDir + "ver_"+versionCode+"_category_info_lst.data";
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
