/*
 * Loads the purchased chapter ids for one book as keys of a HashMap with null values and, on
 * success, passes a non-empty result to BookReadingActivityNew.setBuyedBookIds. Loading follows
 * the same steps as BuyedBookIdsBackgroundTask. It starts from the locally saved list and,
 * depending on loadMode, returns it, replaces it with the server's list, or in auto mode chooses
 * by the "buyed_cfg" config and the saved file's age. Here the default cache time is 30 seconds
 * and the config is read with the task's own context.
 */
package com.pelverix.task.online;

import android.content.Context;

import app.api.BookApi;
import app.api.ConfigManager;

import com.google.gson.reflect.TypeToken;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import loading.LoadMode;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyedBookIdsTask extends BaseRoboAsyncTask<HashMap<String, String>> {

    String bookId;

    LoadMode loadMode = LoadMode.load_by_server;

    public BuyedBookIdsTask(Context context, String bookId, LoadMode defaultLoadMode) {
        super(context);
        this.bookId = bookId;
        this.loadMode = defaultLoadMode;
    }

    /**
     * 已购章节id的结果：覆盖onSuccess的子类把结果交给这里，它做onSuccess做的事
     */
    protected void handleResult(HashMap<String, String> result) throws Exception {
        // Calls the base class's onSuccess directly, not this class's override, so the result
        // reaches setBuyedBookIds only once on this path; null or empty results are not pushed.
        super.onSuccess(result);
        if (result != null && result.size() > 0)
            BookReadingActivityNew.setBuyedBookIds(result);
    }

    public HashMap<String, String> loadBuyedBookIds() throws Exception {
        UserInfo userInfo=AppPreferences.getUserInfo();
        // With no stored user the request goes out with an empty user id.
        String buyedUserId = userInfo!=null?userInfo.getUserID():"";
        List<String> localBuyedChapterIdList = DownloadOnlineFreeBookTask.getBuyedList(bookId);
        if (localBuyedChapterIdList == null)
            localBuyedChapterIdList = new ArrayList<>();
        HashMap<String, String> localBuyedChapterIdMaps = new HashMap<>();
        if (localBuyedChapterIdList.size() > 0)
            for (String tmpMapKey : localBuyedChapterIdList)
                localBuyedChapterIdMaps.put(tmpMapKey, null);
        // Auto mode replaces the loadMode field with file or server, so a second call on the same
        // task reuses that decision.
        if (loadMode == LoadMode.load_by_auto) {
            String buyedCfgFileString = "";
            try {
                buyedCfgFileString = ConfigManager.getConfigString(getContext(),"buyed_cfg");
            } catch (Exception e) {
            }

            Map<String, Long> cfgMaps = null;
            if (StringUtil.isNotEmpty(buyedCfgFileString)) {
                try {
                    cfgMaps = JsonUtil.getGson().fromJson(buyedCfgFileString, new TypeToken<Map<String, Long>>() {
                    }.getType());
                } catch (Exception e) {
                }

            }
            // Defaults used when the config is absent, unparsable or empty: the request is allowed
            // and the cache time is 30000 ms.
            if (cfgMaps == null || cfgMaps.size() == 0) {
                cfgMaps = new HashMap<>();
                cfgMaps.put("need_request", 1l);
                cfgMaps.put("cache_time", 30000l);
            }
            Long needRequest = cfgMaps.get("need_request");
            // The Long is unboxed for the comparison; any value other than 1 returns the local
            // set, and a missing entry falls through to the age check.
            if (needRequest != null && needRequest != 1) {// 不需要发起刷新购买状态,直接使用本地;
                return localBuyedChapterIdMaps;
            }

            String savePath = PathUtil.getBuyedListPath(bookId);
            File savePathFile = new File(savePath);
            // A missing file reports 0, which makes its age larger than any cache time and sends
            // the request to the server.
            long lastUpdateTime = savePathFile.lastModified();
            Long cacheTime = cfgMaps.get("cache_time");
            long configTime = cacheTime != null ? cacheTime : 30000l;
            long nowTime = System.currentTimeMillis();
            // Example: a list saved 20 seconds ago gives 20000 <= 30000 and is used; one saved 40
            // seconds ago goes to the server.
            if ((nowTime - lastUpdateTime) <= configTime)
                loadMode = LoadMode.load_by_file;
            else
                loadMode = LoadMode.load_by_server;
        }

        if (loadMode == LoadMode.load_by_file)
            return localBuyedChapterIdMaps;

        BookApi bookApi = new BookApi();

        List<String> obChapterIdList = bookApi.getPurchasedChapterIds(bookId, buyedUserId, localBuyedChapterIdList.size());
        // A null or empty server answer keeps the local set, so nothing is cleared or rewritten.
        if (obChapterIdList != null && obChapterIdList.size() > 0) {
            localBuyedChapterIdMaps.clear();
            for (String tmpMapKey : obChapterIdList)
                localBuyedChapterIdMaps.put(tmpMapKey, null);
            DownloadOnlineFreeBookTask.addAndSaveBuyedListNew(obChapterIdList, bookId);
        }

        return localBuyedChapterIdMaps;
    }

    @Override
    public HashMap<String, String> run() throws Exception {
        return loadBuyedBookIds();
    }

    @Override
    protected void onSuccess(HashMap<String, String> t) throws Exception {
        super.onSuccess(t);
        // Only non-empty results are pushed, so an empty answer does not call setBuyedBookIds at
        // all.
        if (t != null && t.size() > 0)
            BookReadingActivityNew.setBuyedBookIds(t);
    }

    @Override
    protected boolean isOpened() {
        return true;
    }
}
