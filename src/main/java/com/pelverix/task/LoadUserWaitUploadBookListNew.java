/*
 * Finds imported books not yet uploaded by matching book titles instead of file hashes. It first
 * keeps the imported books that have a local file outside .umd, .ebk2 and .mobi. When the user's
 * upload folder does not exist yet, it fills that folder from the server with one file per
 * uploaded book, named by its MD5 and holding its title. Every kept book whose title equals the
 * text of a file in that folder is removed, and the rest are returned.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookFileInfo;
import com.pelverix.util.PathUtil;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadUserWaitUploadBookListNew extends AccountAuthenticatedTask<List<Book>>
{

    @Inject
    BookDao bookDao;

    @Inject
    UserService service;

    @Override
    public boolean isSingleTask()
    {
        return true;
    }

    @Override
    protected List<Book> run(Account account) throws Exception
    {
        return this.loadWaitUploadBooks(account);
    }

    public LoadUserWaitUploadBookListNew(Context context)
    {
        super(context);
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel()
    {
        return LoginCheckLevel.HIGH;
    }

    @Override
    protected boolean isOpened()
    {
        return true;
    }

    protected List<Book> loadWaitUploadBooks(Account account) throws Exception
    {
        String userName = account.name;

        if (StringUtil.isEmpty(userName))
            return null;

        List<Book> bookLst = bookDao.getBookListByImported();
        if (bookLst == null || bookLst.size() == 0)
            return null;

        String[] excludeSuffix = new String[] { ".umd", ".ebk2", ".mobi" };

        List<Book> list = new ArrayList<Book>();

        for (int index = 0; index < bookLst.size(); index++)
        {
            Book one = bookLst.get(index);
            String impFilePath = StringUtil.isEmpty(one.getBookURL()) ? one.getTmpImportFilePath() : PathUtil.getBookFilePath(one);
            File impFile = null;
            if (FileUtil2.fileExist(impFilePath))
            {
                impFile = new File(impFilePath);
            } else if (FileUtil2.fileExist(one.getTmpImportFilePath()))
            {
                impFile = new File(one.getTmpImportFilePath());
            }
            if (impFile == null)
            {
                continue;
            }
            // The suffix comparison ignores case, so a .MOBI file is excluded as well.
            boolean isFind = false;
            String suffix = FileUtil2.getFileSuffix(impFile);
            for (String tmp : excludeSuffix)
            {
                if (suffix.equalsIgnoreCase(tmp))
                {
                    isFind = true;
                    break;
                }
            }
            if (isFind)
            {
                continue;
            }
            list.add(one);
        }

        if (list.size() == 0)
            return null;

        String dir = getBookDirPath(userName);
        // The folder is filled from the server only while it is absent; once it exists, later runs
        // read only the local files and never refresh them.
        if (!FileUtil2.fileExist(dir))
        {
            // 本地没有文件名存储目录，从服务器获取md5码和书名，存储到本地
            try
            {
                // A failed request is logged and the task goes on. If nothing was written, the
                // folder is still missing, list() returns null and every kept book is returned.
                List<BookFileInfo> bfiLst = service.getMd5ByUserId(userName);
                for (BookFileInfo one : bfiLst)
                {
                    String fn = dir + one.getMD5HasCode();
                    // A failure saving one title is logged and the loop moves to the next book.
                    try
                    {
                        FileUtil.saveTextToFilePath(fn, one.getBookTitle());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Map<String, Book> bookMap = new HashMap<String, Book>();

        for (Book one : list)
        {
            // Keying by title merges books that share a title into one entry, keeping the later
            // book.
            bookMap.put(one.getBookTitle(), one);
        }

        File dirFile = new File(dir);
        String[] fs = dirFile.list();
        if (fs != null && fs.length > 0)
        {
            for (String str : fs)
            {
                try
                {
                    // Each file's whole text is compared with the titles exactly; a read failure
                    // is logged and that file is ignored.
                    String oneName = FileUtil.getTextByFilePath(dir + str);
                    if (bookMap.containsKey(oneName))
                    {
                        bookMap.remove(oneName);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // HashMap order is undefined, so the result is not in database order; an empty list, not
        // null, means every kept book matched a stored title.
        return new ArrayList<Book>(bookMap.values());
    }

    /**
     * The trailing slash matters, because file names are appended to this path directly.
     */
    private String getBookDirPath(String userName)
    {
        return PathUtil.getUploadPath() + userName + "/";
    }
}
