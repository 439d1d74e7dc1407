/*
 * Returns the hot tag list for the current user, preferring a per-user JSON cache file under the
 * cache path while it is younger than getA11() milliseconds. When the cache is stale, missing or
 * unreadable, the list is fetched from BookApi.getMenuIcons, and a non-empty result overwrites the
 * cache. If the server returns nothing, a non-empty stale cache is used as a fallback, and
 * otherwise an exception is thrown. A missing user ID returns null.
 */
package com.pelverix.task.hotfg;

import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;

import app.api.BookApi;

import com.core.sdk.core.Logger;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ChannelItem;
import com.pelverix.model.UserInfo;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;

import java.io.File;
import java.util.List;

/**
 * 加载热门标签列表任务
 */
public class LoadHotTagListTask extends BaseRoboAsyncTask<List<ChannelItem>> {
    @Override
    protected boolean isOpened() {
        return false;
    }

    @Inject
    BookApi hotTagApi;

    @Override
    public List<ChannelItem> run() throws Exception {
        return loadHotTags();
    }

    public LoadHotTagListTask(Context context) {
        super(context);
    }


    public List<ChannelItem> loadHotTags() throws Exception {
        UserInfo userInfo = AppPreferences.getUserInfo();

        String userID = userInfo != null ? userInfo.getUserID() : "";

        if (StringUtil.isEmpty(userID)) {
            return null;
        }

        List<ChannelItem> resultFromCache = null;
        File cacheFile = new File(cacheFilePath(userID));

        // A missing or zero-length file skips the cache entirely. Exceptions while reading or
        // parsing it are swallowed, leaving resultFromCache possibly null.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            try {
                String fileText = FileUtil.getTextByFilePath(cacheFile.getAbsolutePath());
                if (StringUtil.isNotEmpty(fileText)) {
                    resultFromCache = JsonUtil.getGson().fromJson(fileText, new TypeToken<List<ChannelItem>>() {
                    }.getType());
                }

                long cacheTime = AppPreferences.getUmengConfig().getA11();

                Logger.e(tag, "cacheTime = " + cacheTime);

                long diff = System.currentTimeMillis() - cacheFile.lastModified();

                // Age is measured from the file's last-modified time. For example, with getA11()
                // at 3600000 and a file written 600000 ms ago, 3600000 > 600000, so the cache is
                // returned without a network call.
                if (cacheTime > diff) {
                    Logger.e(tag, "data for cache");
                    return resultFromCache;
                }
            } catch (Exception e) {

            }

        }

        List<ChannelItem> resultFromServer = hotTagApi.getMenuIcons(userID);

        if (resultFromServer != null && resultFromServer.size() != 0) {
            Logger.e(tag, "data for server");
            try {
                String jsonText = JsonUtil.getGson().toJson(resultFromServer);
                FileUtil.saveTextToFilePath(cacheFilePath(userID), jsonText);

            } catch (Exception e) {
            }
            return resultFromServer;
        } else {
            // The stale cache parsed above is kept as a fallback, so a server failure still
            // returns the old list when it is non-empty.
            if (resultFromCache != null && resultFromCache.size() > 0) {
                Logger.e(tag, "data for cache");
                return resultFromCache;
            }
            throw new Exception("获取数据失败");
        }
    }

    /**
     * The user ID in the file name keeps each user's cache separate.
     */
    private static String cacheFilePath(String userId) {
        return PathUtil.getCachePath() + userId + "_tag_info_lst.data";
    }

}
