/*
 * Loads the signed-in account's reading progress for one category and type, then fetches the
 * matching books in one batch call by id. Each book is paired with its progress percent and
 * last-read time. For type 1 it also reads a local map of books imported to reviews, which callers
 * read through getImportedToBookReview after the run.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.model.ReadProgress;
import com.pelverix.model.ReadingProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.BookApi;
import app.api.UserService;
import commonutil.StringUtil;

/**
 * 按分类加载阅读进度及对应的书籍信息
 */
public class BookReviewImportTask extends AccountAuthenticatedTask {

    @Override
    protected Object run(Account account) throws Exception {
        return this.loadBookReviews(account);
    }

    @Inject
    UserService userService;
    @Inject
    BookApi bookApi;
    @Inject
    BookDao bookDao;
    String categoryId;
    int type;

    public BookReviewImportTask(Context context, int type, String categoryid) {
        super(context);
        this.type = type;
        this.categoryId = categoryid;
    }

    private Map<String, String> importedToBookReview;

    /**
     * Returns null when the server sends no progress. Otherwise the list follows the order in
     * which the batch call returns the books, not the order of the progress records.
     */
    protected List<ReadingProgress> loadBookReviews(Account account) throws Exception {
        List<ReadProgress> readProgresses = userService.getProgressBooksByCategory(account.name, getLoginPwd(), categoryId , ""+type);
        if (readProgresses == null || readProgresses.size() == 0) {
            return null;
        }
        List<ReadingProgress> pgList = new ArrayList<ReadingProgress>();
        StringBuilder bundlesBuilder = new StringBuilder();
        Map<String, Float> bookidTopercentMapping = new HashMap<String, Float>();
        Map<String, String> bookidToLastReadtime = new HashMap<String, String>();
        // importedToBookReview is filled only for type 1, so for any other type the getter returns
        // null.
        if (type == 1) {
            importedToBookReview = bookDao.queryForImportedToBookReview();
        }
        // Ids are joined with ":::" and no trailing separator: ids a, b and c give "a:::b:::c".
        // When an id repeats, its later record overwrites the percent and time in both maps.
        for (int i = 0; i < readProgresses.size(); i++) {
            ReadProgress rp = readProgresses.get(i);
            String bookid = rp.getBookid();
            bookidTopercentMapping.put(bookid, rp.getTotalPercent());
            bookidToLastReadtime.put(bookid, rp.getLastReadDate());
            bundlesBuilder.append(bookid);
            if (i < readProgresses.size() - 1) {
                bundlesBuilder.append(":::");
            }

        }
        List<Book> books = bookApi.getBooksByIds(bundlesBuilder.toString());
        Map<String, String> bookidCache = new HashMap<String, String>();
        for (Book b : books) {
            String bid = StringUtil.toLowerCase(b.getBookID());
            // Books are de-duplicated by lower-cased id, so only the first book for each id,
            // ignoring case, becomes a progress entry.
            if (bookidCache.containsKey(bid)) {
                continue;
            }
            ReadingProgress rp = new ReadingProgress();
            rp.setBook(b);
            String bookid = b.getBookID();
            // The lookup uses the book id exactly as returned. If its case differs from the
            // progress id, the percent and time come back null.
            rp.setTotalPercent(bookidTopercentMapping.get(bookid));
            rp.setLastReadTime(bookidToLastReadtime.get(bookid));
            pgList.add(rp);
            bookidCache.put(bid, "");
        }

        return pgList;
    }

    public int getType() {
        return type;
    }

    public Map<String, String> getImportedToBookReview() {
        return importedToBookReview;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }


}
