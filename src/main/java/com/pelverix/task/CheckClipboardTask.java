/*
 * Reads the clipboard when the task is created. If it holds a #tag# code and no code has been
 * received yet, the code is exchanged for a book id, that book's details are loaded and the book
 * is saved locally. The task then fetches a pass code text and, on success, copies it to the
 * clipboard. The task result is null; whether a book was saved is read through getSavedCount.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import app.api.UserService;
import app.bookmodel.BookInfo;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import commonutil.ClipboardHelper;
import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckClipboardTask extends BaseRoboAsyncTask {

    @Inject
    BookDao bookDao;

    @Inject
    BookApi bookService;

    /**
     * Set to 1 once a book has been saved; it stays 0 otherwise.
     */
    private final AtomicInteger savedCount = new AtomicInteger(0);

    /**
     * Written on the run path and read in onSuccess.
     */
    private volatile String copyText=null;

    private String clipboardText;

    public CheckClipboardTask(Context context) {
        super(context);
        try {
            clipboardText = ClipboardHelper.paste(context);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    protected void handleResult(Void result) throws Exception {
        super.onSuccess(result);

        // Nothing is copied when the pass code request failed or returned an empty string.
        if(StringUtil.isNotEmpty(copyText))
        {
            ClipboardHelper.copy(copyText, SupperApplication.getInstance());
        }
    }

    private static List<String> extractTags(String text) {
        String regex = "#([a-zA-Z0-9_]+)#";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        List<String> result = new ArrayList<String>();
        while (matcher.find()) {
            String tag = matcher.group(1);
            result.add(tag);
        }
        return result;
    }

    private boolean downloadClipboardBook() {
        // Once a code has been received, later tasks skip the clipboard entirely.
        boolean registerCodeSucc = AppPreferences.isCodeRegistered();
        if (registerCodeSucc) {
            return false;
        }
        if (StringUtil.isEmpty(clipboardText)) {
            return false;
        }
        List<String> sl = extractTags(this.clipboardText);
        if (sl == null || sl.size() == 0) {
            return false;
        }
        String code = sl.get(0);
        BookApi api = new BookApi();
        String bookId = null;
        try {
            // The registered flag is set as soon as this call returns, even if the book id is
            // empty. If the call throws, the flag stays unset.
            bookId = api.receiveLinkCode(code);
            AppPreferences.markCodeRegistered();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (StringUtil.isEmpty(bookId)) {
            return false;
        }

        BookInfo br = null;

        int tryCount = 5;
        // Up to five detail requests are made back to back with no pause, stopping at the first
        // non-null answer.
        for (int i = 1; i <= tryCount; i++) {
            try {
                br = bookService.getBookDetail(bookId, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (br != null) {
                break;
            }
        }

        if (br == null) {
            return false;
        }


        try {

            Book book = br.getBook();
            // The book is stored with primary category "1" and the current time as its download
            // time. An event carrying the title and built text joined by '_' is reported before
            // the save.
            book.setPrimaryCategory("1");
            book.setDownloadTime(System.currentTimeMillis());
            DroidUtil.reportEventWithKeyValue("Shelf_Inside_Book_Done",
                    book.getBookTitle() + "_" + book.getBuiltText());
            bookDao.saveBook(book);

            savedCount.set(1);

            return true;
        } catch (Exception err) {
            err.printStackTrace();
        }

        return false;
    }

    public int getSavedCount() {
        return savedCount.get();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    @Override
    public boolean isSingleTask() {
        return true;
    }

    @Override
    protected void onSuccess(Object d) throws Exception {
        handleResult((Void)d);
    }

    @Override
    protected Object run() throws Exception
    {
        return fetchCopyText();
    }


    protected Void fetchCopyText() throws Exception {
        // The pass code is fetched whatever downloadClipboardBook returned.
        downloadClipboardBook();

        try
        {
            copyText=UserService.getInstance().getAlipayPassCode();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


}
