/*
 * Returns the reader's font list. A JSON cache file under the config path sits in front of the
 * user service. A non-empty cache less than four hours old is returned with no network call.
 * Otherwise the service is asked, and a non-empty answer is written back to the cache. If the
 * service fails or returns nothing, a stale but non-empty cache is still returned.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;
import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.model.SettingItem;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.List;

public class LoadFontStyleListTask extends BaseRoboAsyncTask {

    @Inject
    UserService service;

    public LoadFontStyleListTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadFontStyles();
    }

    protected List<SettingItem> loadFontStyles() throws Exception {
        String path = getFontListPath();
        File f = new File(path);
        List<SettingItem> items = null, tmpItems = null;
        boolean exist = f.exists();
        if (exist) {
            long len = f.length();
            if (len > 0) {
                // A read or parse error leaves tmpItems null, which is treated the same as having
                // no cache.
                try {
                    String text = FileUtil.getTextByFilePath(path);
                    if (StringUtil.isNotEmpty(text)) {
                        tmpItems = JsonUtil.getGson().fromJson(text,
                                new TypeToken<List<SettingItem>>() {
                                }.getType());
                    }
                } catch (Exception e) {
                }
                // the cached list is used for up to 4 hours
                if (tmpItems != null && tmpItems.size() > 0 && Math.abs(System.currentTimeMillis() - f.lastModified()) <= 14400000L) {
                    // Because the age check above uses Math.abs, a modification time 5 hours in
                    // the future counts as 5 hours old and triggers a refetch.
                    return tmpItems;
                }
            }
        }
        try {
            items = service.getFontList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: if the cache is 6 hours old with 10 items and getFontList() throws, the 10
        // cached items are returned and the file is not rewritten.
        if ((items == null || items.size() == 0) && tmpItems != null && tmpItems.size() > 0) {
            return tmpItems;
        }
        if (items != null && items.size() > 0) {
            try {
                String json = JsonUtil.getGson().toJson(items);
                // Rewriting the file also updates its modification time, which restarts the
                // four-hour window.
                FileUtil.saveTextToFilePath(path, json);
            } catch (Exception e) {
            }
        }
        // With no usable cache and a failed or empty fetch, this returns null or the empty list
        // from the service.
        return items;
    }

    private static String getFontListPath() {
        return PathUtil.getConfPath() + "read_font_list.data";
    }
}
