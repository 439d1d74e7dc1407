/*
 * Keeps the user's search history as a JSON array of strings in a cache file, most recent first.
 * The task's run reads the file. The static addSearchHistory and clearSearchHistory rewrite or
 * delete it directly on the calling thread. No copy is kept in memory, so every call reads or
 * writes the file itself.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.PathUtil;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class LoadSearchHistoryTask extends BaseRoboAsyncTask<List<String>>
{

    public LoadSearchHistoryTask(Context activity)
    {
        super(activity);
    }

    @Override
    protected List<String> run() throws Exception
    {
        return loadSearchHistory();
    }

    protected List<String> loadSearchHistory() throws Exception
    {
        return readSearchHistory();
    }

    /**
     * Returns an empty list when the file is missing, empty or unparsable, so no exception reaches
     * callers. Gson can still return null for a JSON null, which is why addSearchHistory checks
     * for it.
     */
    private static List<String> readSearchHistory()
    {
        List<String> mySearchHistoryLst = new ArrayList<String>();
        try
        {
            String fileId = PathUtil.getCachePath() + "search_history_lst.data";
            String json = FileUtil.getTextByFilePath(fileId);
            if (StringUtil.isNotEmpty(json))
            {
                mySearchHistoryLst = JsonUtil.getGson().fromJson(json, new TypeToken<List<String>>()
                {
                }.getType());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return mySearchHistoryLst;
    }

    /**
     * 新增加一个搜索历史
     */
    public static void addSearchHistory(String searchkey)
    {
        List<String> mySearchHistoryLst = readSearchHistory();
        if (mySearchHistoryLst == null)
            mySearchHistoryLst = new ArrayList<String>();
        // A repeated key is removed first so it moves to the front instead of appearing twice;
        // List.remove(Object) drops only its first occurrence.
        if (mySearchHistoryLst.contains(searchkey))
        {
            mySearchHistoryLst.remove(searchkey);
        }
        // Keeps the list at no more than 50 entries: the oldest, at the end, goes before the new key goes in at the front.
        if (mySearchHistoryLst.size() >= 50)
        {
            mySearchHistoryLst.remove(mySearchHistoryLst.size() - 1);
        }
        mySearchHistoryLst.add(0, searchkey);
        try
        {
            // The file name must match the one in readSearchHistory and clearSearchHistory; a
            // failed write is only logged, and the change is lost.
            String fileId = PathUtil.getCachePath() + "search_history_lst.data";
            FileUtil.saveTextToFilePath(fileId, JsonUtil.getGson().toJson(mySearchHistoryLst));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 清除搜索历史记录
     */
    public static void clearSearchHistory()
    {
        // Deleting the file is enough, since readSearchHistory treats a missing file as an empty
        // history.
        FileUtil2.delete(PathUtil.getCachePath() + "search_history_lst.data");
    }

}
