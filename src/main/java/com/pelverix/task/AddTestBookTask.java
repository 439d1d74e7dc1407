/*
 * Reads comma-separated book ids from the bundled asset Statictis.txt, looks them up on the server
 * in batches and stores each returned book in the local database. The task result is the number of
 * successful saves, as a string. The injected BookApi does the lookup and BookDao does the
 * storage. A failed batch is only logged, so later batches still run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AddTestBookTask extends BaseRoboAsyncTask
{
    @Inject
    BookApi bookService;

    @Inject
    BookDao bookDao;

    public AddTestBookTask(Context context)
    {
        super(context);
    }

    protected String addTestBooks() throws Exception
    {
        InputStream in = getContext().getAssets().open("Statictis.txt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String lstr = null;
        List<String> datas = new ArrayList<String>();

        int addedCount = 0;

        // Batch size: a request goes out each time 500 entries have been collected, and once more
        // for any remaining entries at the end; the list is cleared before the request.
        int queryBookCount = 500;

        // The loop runs one extra pass after end of file while entries remain, so the last partial
        // batch is still sent. On that pass ss is a one-element array holding null, which adds
        // nothing but triggers the flush; after it both conditions are false. Example: 1,200 ids
        // give requests of 500, 500 and 200.
        while ((lstr = reader.readLine()) != null || !datas.isEmpty())
        {
            String ss[] = lstr == null ? new String[1] : lstr.split(",");
            for (String s : ss)
            {
                if (lstr != null)
                {
                    datas.add(s);
                }
                if (datas.size() >= queryBookCount || lstr == null)
                {
                    StringBuffer sb = new StringBuffer();
                    // Entries are joined with ':::' and no trailing separator, so ids a, b, c
                    // become a:::b:::c.
                    for (int i = 0; i < datas.size(); i++)
                    {
                        sb.append(datas.get(i));
                        if (i < datas.size() - 1)
                        {
                            sb.append(":::");
                        }
                    }
                    datas.clear();

                    try
                    {
                        List<Book> books = bookService.getBooksByIds(sb.toString());
                        if (books != null && books.size() > 0)
                        {
                            for (Book book : books)
                            {
                                // Only saves that report true are counted; a lookup that returns
                                // null or an empty list adds nothing.
                                boolean res = bookDao.saveBook(book);
                                if (res)
                                {
                                    addedCount++;
                                }
                            }
                        }

                        Logger.e(tag, "addedCount=" + addedCount);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        reader.close();

        in.close();

        return "" + addedCount;
    }

    @Override
    protected Object run() throws Exception
    {
        return addTestBooks();
    }
}
