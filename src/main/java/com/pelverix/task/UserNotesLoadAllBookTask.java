/*
 * Builds a map from book id to note summary. It starts from local summaries, then adds the books
 * the server lists with note counts, fetching their details in one call. A server book replaces a
 * local summary with the same id. The result is null for an empty user id, and the local map
 * alone, possibly empty, when the server lists no books.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookNumInfo2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.BookApi;
import app.api.UserService;
import commonutil.StringUtil;

/**
 * 用户的笔记的书籍view（返回全部书籍对应的笔记摘要）
 */
public class UserNotesLoadAllBookTask extends AccountAuthenticatedTask {

    @Inject
    PageInfoPositionRecordDao noteDao;
    @Inject
    UserService noteService;
    @Inject
    BookApi bookInfoService;

    @Override
    protected Object run(Account data) throws Exception {
        return this.loadAllNoteBooks(data);
    }

    public UserNotesLoadAllBookTask(Context context) {
        super(context);
    }

    protected Map<String, PageInfoPositionRecordDao.PageInfoSummary> loadAllNoteBooks(Account account) throws Exception {
        String userId=account.name;

        if(StringUtil.isEmpty(userId)){
            return null;
        }

        Map<String, PageInfoPositionRecordDao.PageInfoSummary> localAllNoteBooks = noteDao
                .getPageInfoPositionRecordAllBookId();
        // A null local result becomes an empty map, so server books can still be added.
        if (localAllNoteBooks == null)
            localAllNoteBooks = new HashMap<String, PageInfoPositionRecordDao.PageInfoSummary>();
        List<BookNumInfo2> bookNumInfoList = noteService.getNoteBookIds(userId);
        if (bookNumInfoList == null || bookNumInfoList.size() == 0) {
            return localAllNoteBooks;
        }
        int size = bookNumInfoList.size();
        Map<String, Integer> noteNumSet = new HashMap<String, Integer>();
        StringBuilder absoluteBook = new StringBuilder();
        for (int i = 0; i < size; i++) {
            BookNumInfo2 bookNumInfo = bookNumInfoList.get(i);
            // Ids are joined with ":::" and no trailing separator, so "a", "b", "c" becomes
            // "a:::b:::c".
            absoluteBook.append(bookNumInfo.getBookID());
            if (i < size - 1)
                absoluteBook.append(":::");
            // parseInt throws on a non-numeric count, which ends the task with that exception.
            noteNumSet.put(bookNumInfo.getBookID(),
                    Integer.parseInt(bookNumInfo.getNum()));
        }
        List<Book> otherBooks = bookInfoService.getBooksByIds(absoluteBook.toString());
        for (Book book : otherBooks) {
            if (book == null)
                continue;
            PageInfoPositionRecordDao.PageInfoSummary pageInfoSummary = new PageInfoPositionRecordDao.PageInfoSummary();
            pageInfoSummary.setBookId(book.getBookID());
            pageInfoSummary.setBookTitle(book.getBookTitle());
            pageInfoSummary.setBookCoverUrl(book.getBookCoverURL());
            pageInfoSummary.setBookAuthor(book.getBookAuthor());
            // The count is looked up by the same book id the server listed with its note count.
            pageInfoSummary.setNoteCount(noteNumSet.get(book.getBookID()));
            int flag = book.getBookFrom();
            // A source of 0 or 1 is stored as "1", and any other value as "0".
            if (flag == 0 || flag == 1) {
                pageInfoSummary.setBookFrom("1");
            } else {
                pageInfoSummary.setBookFrom("0");
            }
            // Overwrites any local summary for the same book with the server-derived one.
            localAllNoteBooks.put(book.getBookID(), pageInfoSummary);
        }
        return localAllNoteBooks;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }
}
