/*
 * Produces the purchased chapter ids for one book as the keys of a HashMap whose values are all
 * null, for use as a background task. The locally saved list is the starting point. loadMode
 * decides whether to return that list as is or ask the server; in auto mode it chooses between the
 * two from a "buyed_cfg" config and the age of the saved list file. A non-empty server answer
 * replaces the local set and is saved back through DownloadOnlineFreeBookTask.
 */
package com.pelverix.task.online;

import app.api.BookApi;
import app.api.ConfigManager;

import loading.LoadMode;

import com.core.sdk.task.BackgroundTask;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyedBookIdsBackgroundTask extends BackgroundTask<HashMap<String, String>>{

    String bookId;

    LoadMode loadMode = LoadMode.load_by_server;

    public static BuyedBookIdsBackgroundTask create(String bookId, LoadMode defaultLoadMode){
        return new BuyedBookIdsBackgroundTask(bookId,defaultLoadMode);
    }

    public BuyedBookIdsBackgroundTask(String bookId, LoadMode defaultLoadMode) {
        this.bookId = bookId;
        this.loadMode = defaultLoadMode;
    }

    public HashMap<String, String> loadBuyedBookIds() throws Exception {
        UserInfo userInfo= AppPreferences.getUserInfo();
        // A missing user gives an empty user id, which is still sent to the server below.
        String buyedUserId = userInfo!=null?userInfo.getUserID():"";
        List<String> localBuyedChapterIdList = DownloadOnlineFreeBookTask.getBuyedList(bookId);
        if (localBuyedChapterIdList == null)
            localBuyedChapterIdList = new ArrayList<>();
        HashMap<String, String> localBuyedChapterIdMaps = new HashMap<>();
        if (localBuyedChapterIdList.size() > 0)
            for (String tmpMapKey : localBuyedChapterIdList)
                localBuyedChapterIdMaps.put(tmpMapKey, null);

        // Auto mode overwrites the loadMode field with file or server, so later calls on the same
        // instance skip this block and reuse that choice.
        if (loadMode == LoadMode.load_by_auto) {
            String buyedCfgFileString = "";
            try {
                buyedCfgFileString = ConfigManager.getConfigString(SupperApplication.getAppContext(),"buyed_cfg");
            } catch (Exception e) {
            }

            Map<String, Long> cfgMaps = null;
            if (StringUtil.isNotEmpty(buyedCfgFileString)) {
                try {
                    // The config is a JSON object mapping names to longs; a read or parse failure
                    // is swallowed and leaves cfgMaps null.
                    cfgMaps = JsonUtil.getGson().fromJson(buyedCfgFileString, new TypeToken<Map<String, Long>>() {
                    }.getType());
                } catch (Exception e) {
                }

            }
            // Defaults used when the config is missing or empty: the request is allowed and the
            // cache time is 1000*60*60*4 = 14,400,000 ms, four hours.
            if (cfgMaps == null || cfgMaps.size() == 0) {
                cfgMaps = new HashMap<>();
                cfgMaps.put("need_request", 1l);
                cfgMaps.put("cache_time", 1000*60*60*4l);
            }
            // A need_request entry other than 1 returns the local set without checking file age; a
            // missing entry lets the request go ahead.
            if (cfgMaps.get("need_request") != null && cfgMaps.get("need_request") != 1) {// 不需要发起刷新购买状态,直接使用本地;
                return localBuyedChapterIdMaps;
            }

            String savePath = PathUtil.getBuyedListPath(bookId);
            File savePathFile = new File(savePath);
            // File.lastModified is 0 for a missing file, so the age nowTime - 0 exceeds any cache
            // time and the server is asked.
            long lastUpdateTime = savePathFile.lastModified();
            long configTime = cfgMaps.get("cache_time") != null ? cfgMaps.get("cache_time") : 1000*60*60*4l;
            long nowTime = System.currentTimeMillis();
            // Example: a list saved 3 hours ago under the four-hour default gives 10,800,000 <=
            // 14,400,000, so the saved list is used.
            if ((nowTime - lastUpdateTime) <= configTime)
                loadMode =  LoadMode.load_by_file;
            else
                loadMode = LoadMode.load_by_server;
        }

        if (loadMode == LoadMode.load_by_file)
            return localBuyedChapterIdMaps;

        BookApi bookApi = new BookApi();

        List<String> obChapterIdList = bookApi.getPurchasedChapterIds(bookId, buyedUserId, localBuyedChapterIdList.size());
        // A null or empty server answer keeps the local set, so the saved ids survive a server
        // that returns nothing.
        if (obChapterIdList != null && obChapterIdList.size() > 0) {
            localBuyedChapterIdMaps.clear();
            for (String tmpMapKey : obChapterIdList)
                localBuyedChapterIdMaps.put(tmpMapKey, null);
            DownloadOnlineFreeBookTask.addAndSaveBuyedListNew(obChapterIdList, bookId);
        }

        return localBuyedChapterIdMaps;
    }

    @Override
    public HashMap<String, String> doInBackground() throws Exception {
        return loadBuyedBookIds();
    }
}
