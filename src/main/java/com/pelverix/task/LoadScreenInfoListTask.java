/*
 * Downloads the open-screen configuration, caches it as JSON at the config data path, and keeps
 * splash image files in step with it: missing images get a download task, and stale *_x_jpg files
 * in the cache directory are deleted. pickWeightedScreenInfo reads the same cached JSON without
 * any network call. It picks one entry of screen type 1 whose fire/expire window contains the
 * current time, at random in proportion to its weight. The cached file is what links the two
 * paths, so pickWeightedScreenInfo returns null when no usable list has been saved.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import app.download.FileDownloader;
import com.core.sdk.core.BaseApplication;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ScreenInfo;
import com.pelverix.util.PathUtil;
import commonutil.DateUtil2;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LoadScreenInfoListTask extends BaseRoboAsyncTask<List<ScreenInfo>>
{

    @Inject
    UserService service;

    public LoadScreenInfoListTask(Context activity)
    {
        super(activity);
    }

    /**
     * 从缓存中，获取随机一条可显示的屏显配置
     */
    public static ScreenInfo pickWeightedScreenInfo()
    {
        ScreenInfo selectScreenInfo = null;

        List<ScreenInfo> screenInfoList = null;
        try
        {
            // Any read or parse failure is logged and treated like an empty cache, which yields
            // null below.
            String json = FileUtil.getTextByFilePath(PathUtil.getConfDataPath());
            if (StringUtil.isNotEmpty(json))
            {
                Type type = new TypeToken<List<ScreenInfo>>()
                {
                }.getType();
                screenInfoList = JsonUtil.getGson().fromJson(json, type);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (screenInfoList == null || screenInfoList.size() == 0)
            return null;

        List<ScreenInfo> showWeightedScreenInfoList = new ArrayList<ScreenInfo>();
        int total = 0;
        for (ScreenInfo one : screenInfoList)
        {
            // Only screen type 1 entries are candidates; the same filter decides which images
            // loadScreenInfoList downloads.
            if (one.getScreenType() != 1)
                continue;
            long fire = DateUtil2.getMillonsByDateStr(one.getFire(), "yyyy-MM-dd HH:mm:ss");
            long expire = DateUtil2.getMillonsByDateStr(one.getExpire(), "yyyy-MM-dd HH:mm:ss");
            long nowTime = System.currentTimeMillis();
            // Both bounds are inclusive; fire and expire are parsed with the pattern yyyy-MM-dd
            // HH:mm:ss.
            if (nowTime >= fire && nowTime <= expire)
            {
                // tmpTotal holds a running sum of weights, so each entry owns the range (previous
                // total, its total]. Example: weights 3, 5, 2 give totals 3, 8, 10.
                total += one.getWeight();
                one.setTmpTotal(total);
                showWeightedScreenInfoList.add(one);
            }
        }

        int countAll = showWeightedScreenInfoList.size();
        if (countAll == 0)
            return null;

        // nextInt(total) + 1 draws from 1..total. With totals 3, 8, 10, a draw of 6 picks the
        // second entry, which is the first whose total is >= 6, so the odds are 3/10, 5/10 and
        // 2/10. nextInt requires total > 0, which holds when at least one candidate has a positive
        // weight.
        int whereis = new Random().nextInt(total) + 1;
        for (int i = 0; i < countAll; i++)
        {
            ScreenInfo one = showWeightedScreenInfoList.get(i);
            // An entry with weight 0 shares the previous running total, so an earlier entry always
            // matches first and it is never chosen.
            if (one.getTmpTotal() >= whereis)
            {
                selectScreenInfo = one;
                break;
            }
        }
        return selectScreenInfo;
    }

    @Override
    protected List<ScreenInfo> run() throws Exception
    {
        return this.loadScreenInfoList();
    }

    protected List<ScreenInfo> loadScreenInfoList() throws Exception
    {
        // A null or empty response returns early, leaving the previous cache file and image files
        // untouched.
        List<ScreenInfo> list = service.getOpenScreens();
        if (list == null || list.size() == 0)
            return list;

        String json_file_path = PathUtil.getConfDataPath();
        try
        {
            // A failed save is only logged and does not stop the image sync below.
            FileUtil.saveTextToFilePath(json_file_path, JsonUtil.getGson().toJson(list));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // names collects file names still referenced by the new list. deleteFiles starts as every
        // *_x_jpg file in the cache file's directory, keyed by name, and ends up holding only the
        // files to remove.
        Map<String, File> names = new HashMap<String, File>();
        Map<String, File> deleteFiles = new HashMap<String, File>();

        try
        {
            File dir = new File(json_file_path).getParentFile();
            File[] fs = dir.listFiles(new FilenameFilter()
            {

                @Override
                public boolean accept(File dir, String filename)
                {
                    return filename != null && filename.endsWith("_x_jpg");
                }
            });
            if (fs != null && fs.length > 0)
            {
                for (File f : fs)
                {
                    deleteFiles.put(f.getName(), f);
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        for (ScreenInfo o : list)
        {
            if (o.getScreenType() != 1)
                continue;
            for (String imgurl : o.getImages())
            {
                if (imgurl == null || imgurl.trim().length() == 0)
                {
                    continue;
                }
                // Each non-blank image URL maps to a local path. A file that is missing or has
                // zero length gets a download task, while existing files are kept.
                String path = PathUtil.getSplashImagePath(imgurl);
                File f1 = new File(path);
                names.put(f1.getName(), f1);
                File f = new File(path);
                if (!f.exists() || f.length() <= 0)
                {
                    FileDownloader.createTask(BaseApplication.getDefaultMessageSender(), null, imgurl, f1.getAbsolutePath());
                }
            }
        }

        // Removing every referenced name from deleteFiles leaves only images no longer in the
        // configuration. Matching is by file name only, so only *_x_jpg files in the cache file's
        // directory can be deleted.
        if (names.size() > 0)
        {
            for (String name : names.keySet())
            {
                if (deleteFiles.containsKey(name))
                    deleteFiles.remove(name);
            }
            if (deleteFiles.size() > 0)
            {
                for (String name : deleteFiles.keySet())
                {
                    File f = deleteFiles.get(name);
                    FileUtil2.deleteFile(f);
                }
            }

        }

        return list;
    }

}
