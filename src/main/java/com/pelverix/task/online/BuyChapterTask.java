/*
 * Buys or fetches a single chapter for the logged-in user and saves it for offline reading.
 * purchaseChapters finds the start chapter, prices it with R2aActivity.calcBatchPayInfo and checks
 * the balance. A chapter with a positive coin price goes through the purchase API and is recorded
 * as bought; otherwise it is fetched as ordinary content. Valid blocks are written to disk, the
 * book record is saved and the purchase result is returned.
 */
package com.pelverix.task.online;

import commonutil.FileUtil2;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import android.accounts.Account;
import android.content.Context;

import app.api.ApiClient;
import app.api.BookApi;
import app.exception.DownloadException;
import app.exception.ParseException;
import app.stats.TimedCode;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.activity.R2aActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.CoinPurchase;
import com.pelverix.model.ContentBlock;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 购买章节
 */
public class BuyChapterTask extends AccountAuthenticatedTask {

    @Inject
    BookApi bookService;
    @Inject
    BookDao bookDao;
    final int retryCount = 1;

    final Book book;
    String startChapterId;
    private int chapterIndex = 0;
    /**
     * Volatile so getPayNum3 can read the computed price from another thread.
     */
    private volatile int payNum=0;
    private int totalPay=0;
    private String userId=null;

    @Override
    protected Object run(Account account) throws Exception {
        return purchaseChapters(account);
    }

    public BuyChapterTask(Context context, Book book, String startChapterId) {
        super(context);
        this.book = book;
        this.startChapterId = startChapterId;
    }

    /**
     * Copies the activity's page-origin code onto the book only when three things hold: the book
     * has no source yet, the context is a SupperActivity, and that activity returns a code.
     */
    public static void setBookSourceFromActivity(Book book,Context aty){
        if(book!=null&&aty!=null&&StringUtil.isEmpty(book.getFromSource())){
            if(aty instanceof SupperActivity){
                TimedCode timedCode=((SupperActivity)aty).getPageFromUrl();
                if(timedCode!=null){
                    book.setBookSF(timedCode);
                }
            }
        }
    }

    public int getTotalPay(){
        return totalPay;
    }

    protected CoinPurchase purchaseChapters(Account account) throws Exception {
        String bookID = book.getBookID();
        // The account name is only a fallback; a stored UserInfo id wins. The same UserInfo later
        // supplies the balance.
        userId=account.name;
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            userId=userInfo.getUserID();
        }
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
        // Number of chapters to collect. The scan stops as soon as cIDs reaches it, so one chapter
        // is bought per run.
        int cicnt = 1;
        List<BookChapter> bookList = new ArrayList<>();
        if (StringUtil.isNotEmpty(startChapterId)) {
            startChapterId = startChapterId.trim();
            boolean first = false;
            for (int i = 0; i < bookChapterList.size(); i++) {
                BookChapter temp = bookChapterList.get(i);
                if (temp == null)
                    continue;
                // Example: ids [c1, c2, c3] with start "C2 " are trimmed and matched
                // case-insensitively at i = 1. That gives chapterIndex 1, cIDs [c2] and coin equal
                // to c2's price.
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
                if (cIDs.size() >= cicnt) {
                    break;
                }
            }
        }
        String channelID = ApiClient.getChannelId(getContext());
        boolean isVip = book.isVip();
        boolean hadBuyAll = book.isNeedBuyAll();
        String format = book.getBookFormat();
        // The price checked against the balance comes from calcBatchPayInfo over the chosen
        // chapters, the coin sum and the book, not from coin directly. totalPay keeps a copy.
        payNum = R2aActivity.calcBatchPayInfo(bookList, coin,book).getPayNum();
        totalPay=payNum;
        if (payNum > 0) {
            int balance = 0;
            // The balance is the gold count cast to int, plus coupons when the book allows paying
            // with both. Example: gold 30, coupon 20 and payNum 45 pass only if paySupportAll is
            // true (50 ≥ 45). Without UserInfo the balance is 0, and any positive payNum fails.
            if (userInfo != null) {
                balance = (int) userInfo.getAndroidGoldNum();
                if (book.paySupportAll()) {
                    balance += userInfo.getCoupon();
                }
            }
            if (balance < payNum) {
                throw new ParseException("余额不足");
            }
        }
        List<ContentBlock> contents = null;
        CoinPurchase coinPurchase = null;
        // A positive coin sum goes through purchase. Otherwise the chapter is fetched as free
        // content via cIDs.get(0); a start chapter that was not found fails the task there.
        if (coin > 0) {
            VipInfo vipInfo = AppPreferences.getVipInfo();
            // VIP free reading is requested only for a VIP book while the stored VipInfo shows
            // free time left.
            boolean isUsedVip = isVip && vipInfo != null && vipInfo.getVipFreeTime() > 0;
            setBookSourceFromActivity(book,getContext());
            CoinPurchase data = bookService.purchaseChapters(book, userId, cIDs, channelID, isUsedVip, hadBuyAll);
            coinPurchase = data;
            if (data == null)
                throw new Exception("购买失败！点击重试");
            contents = data.getContentlist();
            // The requested ids are stored as bought for this book as soon as the purchase call
            // returns data, before any content is saved.
            if (cIDs.size() > 0) {
                List<String> wid = new ArrayList<String>();
                for (String t : cIDs) {
                    wid.add(t);
                }
                DownloadOnlineFreeBookTask.addAndSaveBuyedList(wid, bookID);
            }

        } else {
            if (cIDs.isEmpty())
                throw new Exception("获取章节信息失败");
            // On the free path, a missing block leaves contents null, so nothing is written and
            // the book is not saved.
            ContentBlock cb = bookService.getChapterContent(bookID, userId,cIDs.get(0),channelID,format);
            if (cb != null) {
                contents = new ArrayList<>();
                contents.add(cb);
            }
        }
        if (contents != null && contents.size() > 0) {
            ContentBlock temp = null;
            for (int i = 0; i < contents.size(); i++) {
                temp = contents.get(i);
                // Each block with non-empty text is written to its own file under the book.
                // Invalid text is skipped and a write error is printed, so the remaining blocks
                // and the book save still go ahead.
                if (temp.getContent().length() > 0) {
                    try {
                        String chapterPath = PathUtil.getOnlineDatPath(bookID, temp.getID());
                        if(DownloadOnlineFreeBookTask.isValidContent(temp.getContent())) {
                            FileUtil2.saveFileForText(chapterPath, temp.getContent());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            BookChapter lastChapter = bookChapterList.get(bookChapterList.size() - 1);
            book.setLastUpdateChapterOrder(lastChapter.getOrder());
            book.setDownloadStatus(1);
            long downloadTime = System.currentTimeMillis();
            int groupId = 0;
            // An existing row supplies its group, first download time and primary category, so the
            // save keeps them. A new book gets group 0 and the current time.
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
        // The success event is sent only on the paid path; a free fetch returns null.
        if (coinPurchase != null) {
            ActivityHelper.reportEventWithKeyValue("Purchase_Succeed", "单章购买" + ActivityHelper.getBookTypeSuffix(book));
        }
        return coinPurchase;
    }

    public int getPayNum3(){
        return payNum;
    }

    @Override
    public String getUserId(){
        return userId;
    }

    public Book getBook() {
        return book;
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
