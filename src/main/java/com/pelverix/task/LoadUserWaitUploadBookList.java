/*
 * Finds the user's imported books that the server does not have yet. For each book it locates the
 * local file and skips .umd, .ebk2 and .mobi. It keeps a per-user status file, named by the MD5 of
 * the file path, that records the content MD5 and whether the upload is confirmed (1). Books not
 * marked as confirmed are sent by content MD5 to checkUploadStatus. Each MD5 the server answers
 * with a non-empty status is marked confirmed on disk and dropped, and the remaining books are
 * returned.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.BookPacketService;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.model.FileUploadStatus;
import com.pelverix.util.PathUtil;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 加载用户未上传的书籍，返回未上传的书籍列表信息
 */
public class LoadUserWaitUploadBookList extends AccountAuthenticatedTask<List<Book>>
{

    @Inject
    BookDao bookDao;

    @Inject
    BookPacketService uploadService;

    @Override
    protected List<Book> run(Account account) throws Exception
    {
        return this.loadWaitUploadBooks(account);
    }

    @Override
    public boolean isSingleTask()
    {
        return true;
    }

    public LoadUserWaitUploadBookList(Context context)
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
        return false;
    }

    /**
     * Status files live in a folder per user under the upload path. Example: user "u" and key
     * "abc" give the upload path followed by u/abc.data.
     */
    private String getBookDataPath(String userName, String md5)
    {
        return PathUtil.getUploadPath() + userName + "/" + md5 + ".data";
    }

    protected List<Book> loadWaitUploadBooks(Account account) throws Exception
    {
        String userName = account.name;

        if (StringUtil.isEmpty(userName))
            return null;

        List<Book> bookLst = bookDao.getBookListByImported();
        if (bookLst == null || bookLst.size() == 0)
            return null;

        Map<String, Book> waitUploadBookMap = new LinkedHashMap<String, Book>();
        Map<String, String> bookFileNameMap = new HashMap<String, String>();
        for (Book one : bookLst)
        {
            String impFilePath = StringUtil.isEmpty(one.getBookURL()) ? one.getTmpImportFilePath() : PathUtil.getBookFilePath(one);
            File impFile = null;
            // Prefers the book's own copy (the import file until the reader copies it) and falls
            // back to the temporary import path; books with neither file are skipped.
            if (FileUtil2.fileExist(impFilePath))
            {
                impFile = new File(impFilePath);
            } else if (FileUtil2.fileExist(one.getTmpImportFilePath()))
            {
                impFile = new File(one.getTmpImportFilePath());
            }

            if (impFile == null)
                continue;

            // 排除umd、ebk2、mobi格式
            String bookFormat = FileUtil2.getFileSuffix(impFile);
            if (bookFormat.equalsIgnoreCase(".umd") || bookFormat.equalsIgnoreCase(".ebk2") || bookFormat.equalsIgnoreCase(".mobi"))
            {
                continue;
            }

            // 未上传的图书
            String md5 = Md5Util.toMd5(impFile.getAbsolutePath());

            String keyPath = getBookDataPath(userName, md5);
            FileUploadStatus uploadStatus = null;
            // An unreadable or unparsable status file is treated as missing and rebuilt below.
            if (FileUtil2.fileExist(keyPath))
            {
                try
                {
                    String keyJson = FileUtil.getTextByFilePath(keyPath);
                    if (StringUtil.isNotEmpty(keyJson))
                    {
                        uploadStatus = JsonUtil.getGson().fromJson(keyJson, new TypeToken<FileUploadStatus>()
                        {
                        }.getType());
                    }
                } catch (Exception e)
                {
                    uploadStatus = null;
                }
            }

            if (uploadStatus == null)
            {
                // 本地不存在用户首次上传数据，则重新根据最新的文件计算md5
                String mdfMD5 = Md5Util.toMd5(impFile);
                // A new status starts at 0 and is saved before the server check, so the content
                // hash is computed once per path. Later runs reuse the stored hash even if the
                // file has changed since.
                uploadStatus = new FileUploadStatus(mdfMD5, 0);
                waitUploadBookMap.put(mdfMD5, one);
                saveUploadStatus(keyPath, uploadStatus);
                // bookFileNameMap maps the content MD5 back to the path MD5, so the server's
                // answer can update the right status file.
                bookFileNameMap.put(mdfMD5, md5);

            } else
            {
                // Status 1 means the upload is already confirmed; such books are skipped without
                // asking the server.
                if (uploadStatus.getUploadStatus() == 1)
                    continue;
                // 正常流程，从本地文件读写起来的数据
                String originMD5 = uploadStatus.getFileMd5();
                // Books with identical content share one key: the later book replaces the earlier
                // value, and the entry keeps the position where the key was first inserted.
                waitUploadBookMap.put(originMD5, one);
                bookFileNameMap.put(originMD5, md5);
            }
        }

        if (waitUploadBookMap.size() == 0)
            return null;


        // The server receives all pending content MD5s as one JSON string array and answers with a
        // map from MD5 to status.
        String pms = JsonUtil.getGson().toJson(new ArrayList<String>(waitUploadBookMap.keySet()));
        Map<String, String> status = uploadService.checkUploadStatus(pms, userName);
        for (String result_md5 : status.keySet())
        {
            String result_status = status.get(result_md5);
            // Any non-empty status counts as uploaded, whatever its value; MD5s with an empty
            // status stay in the result.
            if (StringUtil.isNotEmpty(result_status))
            {
                if (bookFileNameMap.containsKey(result_md5))
                {
                    try
                    {
                        String fileName = bookFileNameMap.get(result_md5);
                        String keyPath = getBookDataPath(userName, fileName);
                        FileUploadStatus upStatus = new FileUploadStatus(result_md5, 1);
                        // Writing status 1 lets later runs skip this book without a server call. A
                        // failed write is ignored, and the book is still dropped from this run's
                        // result.
                        FileUtil.saveTextToFilePath(keyPath, JsonUtil.getGson().toJson(upStatus));
                    } catch (Exception e)
                    {
                    }
                }

                waitUploadBookMap.remove(result_md5);
            }
        }

        // When every book turns out to be uploaded, this returns an empty list, whereas the
        // earlier exits return null.
        return new ArrayList<Book>(waitUploadBookMap.values());
    }

    /**
     * 保存upload文件信息
     */
    private void saveUploadStatus(String keyPath, FileUploadStatus status)
    {
        try
        {
            FileUtil.saveTextToFilePath(keyPath, JsonUtil.getGson().toJson(status));
        } catch (Exception e)
        {
        }
    }

}
