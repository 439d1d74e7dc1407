/*
 * Loads the hot search keyword list, preferring a serialized copy on disk that is under four hours
 * old and otherwise asking the server. A fresh server list overwrites the file. When the server
 * gives nothing, an older cached copy is still returned, and the task fails only when there is no
 * cache at all.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.PathUtil;

import commonutil.FileUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class BookHotKeysLoadTask extends BaseRoboAsyncTask
{
    @Inject
    BookApi bookService;

    @SuppressWarnings("unchecked") public ArrayList<String> loadHotKeys() throws Exception
    {
        String path = PathUtil.getHotkeysPath();
        Exception exception = null;
        File file = new File(path);
        ArrayList<String> types = null;
        ArrayList<String> cachedTypes = null;
        // An unreadable file counts as no cache; a stale copy is kept in cachedTypes for the
        // fallback below.
        if (file.exists() && file.length() > 0)
        {
            try
            {
                FileInputStream fileInputStream = new FileInputStream(file);
                cachedTypes = (ArrayList<String>) FileUtil2.unSerialize(fileInputStream);
            }
            catch (Exception e)
            {
                cachedTypes = null;
                e.printStackTrace();
            }

            long now = System.currentTimeMillis();

            if (cachedTypes != null && cachedTypes.size() > 0)
            {
                // 4 * 60 * 60 * 1000 = 14,400,000 ms, so a file written three hours ago is served
                // without a request.
                if (now - file.lastModified() < 4 * 60 * 60 * 1000)
                {
                    return cachedTypes;
                }
            }

        }

        try
        {
            types = bookService.getHotKeys();
        }
        catch (Exception e)
        {
            exception = e;
        }

        if (types == null || types.size() == 0)
        {
            // fall back to the stale local copy when the server gives nothing
            if (cachedTypes != null && cachedTypes.size() > 0)
            {
                return cachedTypes;
            }
            // With no cache, the server's own exception is rethrown. If the call returned null or
            // an empty list without throwing, a new exception with a fixed message is thrown
            // instead.
            if (exception == null)
            {
                throw new Exception("获取热门关键词失败");
            }
            throw exception;
        }

        if (types != null)
        {
            try
            {
                // A failed cache write is only logged; the fresh list is still returned.
                FileUtil2.serialize(types, path);
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }

        return types;
    }

    public BookHotKeysLoadTask(Context context)
    {
        super(context);

    }

    @Override public Object run() throws Exception
    {
        return loadHotKeys();
    }
}
