/*
 * Fetches one chapter of a book through the advertising-user content API for a logged-in account
 * and, when content comes back, updates and saves the book record. purchaseChapters loads the
 * chapter list, resolves the user id, checks the network and finds the start chapter, recording
 * its index, then calls the API and the DAO. checkGuidePermission is a separate static check of
 * the guide screen's required permissions.
 */
package com.pelverix.task.online;

import commonutil.NetworkUtil;
import commonutil.StringUtil;

import android.accounts.Account;
import android.content.Context;

import app.api.BookApi;
import app.exception.DownloadException;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.activity.GuideActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.CoinPurchase;
import com.pelverix.model.ContentBlock;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import commonutil.FileUtil2;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AdvBuyChapterTask extends AccountAuthenticatedTask {

    @Inject
    BookApi bookService;
    @Inject
    BookDao bookDao;
    final int retryCount = 1;

    final Book book;
    String startChapterId;
    /**
     * Index of the start chapter in the full chapter list. It is reset to 0 at the start of each
     * run and stays 0 when no chapter matches.
     */
    private int chapterIndex = 0;
    private int totalPay=0;
    private String userId=null;

    @Override
    protected Object run(Account account) throws Exception {
        return purchaseChapters(account);
    }

    public AdvBuyChapterTask(Context context, Book book, String startChapterId) {
        super(context);
        this.book = book;
        this.startChapterId = startChapterId;
    }


    public int getTotalPay(){
        return totalPay;
    }

    protected CoinPurchase purchaseChapters(Account account) throws Exception {
        String bookID = book.getBookID();
        // The account name is only a fallback; a stored UserInfo id replaces it.
        userId =account.name;
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            userId = userInfo.getUserID();
        }
        // The chapter list is loaded before the login and network checks, so an empty list is
        // reported as a chapter error even for a logged-out user.
        List<BookChapter> bookChapterList = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(bookID);
        if (bookChapterList == null || bookChapterList.size() == 0)
            throw new Exception("获取章节信息失败");
        if (StringUtil.isEmpty(userId))
            throw new Exception("请先登录");

        if (!NetworkUtil.isAvailable(getContext()))
            throw new DownloadException();

        List<String> cIDs = new ArrayList<>();
        chapterIndex = 0;
        int coin = 0;
        List<BookChapter> bookList = new ArrayList<>();
        if (StringUtil.isNotEmpty(startChapterId)) {
            startChapterId = startChapterId.trim();
            boolean first = false;
            for (int i = 0; i < bookChapterList.size(); i++) {
                BookChapter temp = bookChapterList.get(i);
                if (temp == null)
                    continue;
                // The start id is trimmed and compared case-insensitively. Example: ids [c1, c2,
                // c3] with start " C2 " match at i = 1, so chapterIndex becomes 1 and cIDs holds
                // only c2.
                if (temp.getId().equalsIgnoreCase(startChapterId)) {
                    if (!first) {
                        chapterIndex = i;
                        first = true;
                    }
                }
                if (first) {
                    cIDs.add(temp.getId());
                    bookList.add(temp);
                    coin += temp.getCoin();
                }
                // Stops after the first matching chapter. An unmatched start id leaves cIDs empty,
                // which fails the task below.
                if (cIDs.size() >= 1) {
                    break;
                }
            }
        }
        if (cIDs.isEmpty())
            throw new Exception("获取章节信息失败");
        FileUtil2.mkDir(PathUtil.getBookOnlinePath(bookID));
        ContentBlock cb = bookService.getAdvertUserChapterContent(bookID, cIDs.get(0));
        List<ContentBlock> contents = null;
        if (cb != null) {
            contents = new ArrayList<>();
            contents.add(cb);
        }
        // Only whether a content block came back matters here. The book is then marked downloaded,
        // with the last chapter's order as its latest update.
        if (contents != null && contents.size() > 0) {
            BookChapter lastChapter = bookChapterList.get(bookChapterList.size() - 1);
            book.setLastUpdateChapterOrder(lastChapter.getOrder());
            book.setDownloadStatus(1);
            long downloadTime = System.currentTimeMillis();
            int groupId = 0;
            // An existing row supplies its group, first download time and primary category, so
            // re-saving the book keeps them. A new book gets group 0 and the current time.
            Book book2 = bookDao.getBook(book.getBookID());
            if (book2 != null) {
                groupId = book2.getGroupId();
                downloadTime = book2.getDownloadTime();
                book.setPrimaryCategory(book2.getPrimaryCategory());
            }
            book.setDownloadTime(downloadTime);
            book.setGroupId(groupId);
            bookDao.saveBook(book);
        }
        // The result is null on every path that does not throw.
        return null;
    }

    /**
     * True when the guide has no permission list; otherwise true only when every permission in
     * GuideActivity.requiredPermissions is granted.
     */
    public static boolean checkGuidePermission() {
        if (GuideActivity.isPermissionListEmpty()) {
            return true;
        }
        return EasyPermissions.hasPermissions(SupperApplication.getInstance(), GuideActivity.requiredPermissions);
    }

    @Override
    public String getUserId(){
        return userId;
    }

    public String getStartChapterId() {
        return startChapterId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }
}
