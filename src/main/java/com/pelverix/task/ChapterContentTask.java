/*
 * Loads one chapter's preview text in the background, reading a cached file first and falling back
 * to a BookApi preview request. A non-empty cached text is returned at once. Otherwise the first
 * PriceItem's content is passed through OnlineReadHelper.setInsertAdv2, written to the same cache
 * path, and returned. The loaded flag turns true only after a result is produced.
 */
package com.pelverix.task;

import java.util.ArrayList;
import java.util.List;

import com.core.sdk.task.BackgroundTask;
import com.pelverix.model.PriceItem;
import com.pelverix.util.PathUtil;
import app.api.BookApi;
import commonutil.FileUtil;
import commonutil.StringUtil;
import app.reader.OnlineReadHelper;

public class ChapterContentTask extends BackgroundTask
{
    /**
     * volatile so that a thread other than the worker sees the flag that loadContent sets at its
     * end.
     */
    private volatile boolean loaded = false;

    @Override
    protected Object doInBackground() throws Exception
    {
        return this.loadContent();
    }

    final String chapterId;

    public ChapterContentTask(String chapterId)
    {
        this.chapterId = chapterId;
    }

    protected String loadContent() throws Exception
    {
        String result = null;
        BookApi dataService = new BookApi();
        // The same path is read here and written below, so a later run for the same chapterId
        // reads the cached file.
        String chapterCachePath = PathUtil.getCachePath() + ("preview/" + chapterId + ".pre");

        try
        {
            result = FileUtil.getTextByFilePath(chapterCachePath);
        } catch (Exception e)
        {
            // A read failure is only printed, which leaves result null, so the code falls through
            // to the network request.
            e.printStackTrace();
        }

        if (StringUtil.isNotEmpty(result))
        {
            loaded = true;
            return result;
        }

        List<String> chapterIds = new ArrayList<>();
        chapterIds.add(chapterId);
        List<PriceItem> priceItems = dataService.getChapterPreviews(chapterIds);
        if (priceItems != null && priceItems.size() != 0)
        {
            result = priceItems.get(0).getContent();
            try{
                result= OnlineReadHelper.setInsertAdv2(result);
                FileUtil.saveTextToFilePath(chapterCachePath,result);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            // A null or empty list ends the task with an exception, and loaded stays false.
            throw new Exception("章节内容获取失败");
        }

        loaded = true;
        return result;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public String getChapterId()
    {
        return chapterId;
    }
}
