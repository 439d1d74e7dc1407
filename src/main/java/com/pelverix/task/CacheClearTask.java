/*
 * Clears the app's on-disk caches: backup files in the temp folder, the online and cache folders,
 * .yltxte files in the book folder and an aaa_dir folder on external storage. Each folder is first
 * renamed to a timestamped path, and that renamed copy is what gets deleted. Only the online
 * folder is created again afterwards. With force off, the work is throttled to once every two days
 * using a date kept in preferences.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import commonutil.FileUtil2;

import java.io.File;

public class CacheClearTask extends BaseRoboAsyncTask
{

    /**
     * Defaults to true, so the one-argument constructor clears without the two-day check.
     */
    private boolean force = true;

    public CacheClearTask(Context context, boolean force)
    {
        super(context);
        this.force = force;
    }

    public CacheClearTask(Context context)
    {
        super(context);
    }

    public Boolean clearCache() throws Exception
    {
        if (!force)
        {
            long lastDate = AppPreferences.getLastClearCacheDate();
            long now = System.currentTimeMillis();
            // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms; a skipped run still reports true.
            if (now - lastDate < (2 * 24 * 60 * 60 * 1000L))
            {
                return true;
            }
            // The date is stored before clearing, so the next two days are skipped even if a later
            // step throws.
            AppPreferences.setLastClearCacheDate(now);
        }

        try
        {
            File f = new File(PathUtil.tempPath);
            File[] subFiles = f.listFiles();
            if (subFiles != null && subFiles.length > 0)
            {
                for (File subFile : subFiles)
                {
                    String fn = subFile.getName();
                    // Only names ending in _bak are removed; other temp files stay.
                    if (fn.endsWith("_bak"))
                    {
                        subFile.delete();
                    }
                }
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        String chapterSavePath = PathUtil.getOnlinePath();
        File oldChapterDir = new File(chapterSavePath);
        File oldChapterBackupDir = new File(PathUtil.getTimestampedPath(chapterSavePath));
        oldChapterDir.renameTo(oldChapterBackupDir);
        // Only the renamed copy is deleted, which leaves the original path free for the mkDir
        // below.
        FileUtil2.deleteDir(oldChapterBackupDir);
        FileUtil2.mkDir(chapterSavePath);

        chapterSavePath = PathUtil.getCachePath();
        oldChapterDir = new File(chapterSavePath);
        oldChapterBackupDir = new File(PathUtil.getTimestampedPath(chapterSavePath));
        oldChapterDir.renameTo(oldChapterBackupDir);
        FileUtil2.deleteDir(oldChapterBackupDir);


        deleteYltxteFiles();

        try
        {
            chapterSavePath = FileUtil2.getExternalStoragePath() + "aaa_dir";
            oldChapterDir = new File(chapterSavePath);
            oldChapterBackupDir = new File(PathUtil.getTimestampedPath(chapterSavePath));
            oldChapterDir.renameTo(oldChapterBackupDir);
            FileUtil2.deleteDir(oldChapterBackupDir);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        Thread.sleep(500);

        return true;
    }

    private void deleteYltxteFiles()
    {
        File curYlTxteDir = new File(PathUtil.getBookDefaultDir());

        File[] subFiles = curYlTxteDir.listFiles();

        if (subFiles != null && subFiles.length != 0)
        {
            for (File subFile : subFiles)
            {
                // The extension match ignores case, so .YLTXTE files are removed too; folders are
                // skipped.
                if (subFile.isFile() && subFile.getName().toLowerCase().endsWith(".yltxte"))
                {
                    subFile.delete();
                }
            }
        }
    }

    @Override
    public Object run() throws Exception
    {
        return clearCache();
    }
}
