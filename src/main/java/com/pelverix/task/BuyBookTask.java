/*
 * Buys a whole book for the logged-in account and mirrors the purchase locally. run hands the
 * account to buyBook, which returns true at once when the local buy record already lists the book.
 * Otherwise it calls one of two store endpoints, chosen by book type. On success it logs
 * analytics, subtracts the price from the cached gold balance, saves the user and stores a buy
 * record, so the next run returns early.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import app.api.BookApi;
import com.pelverix.base.SupperApplication;
import commonutil.StringUtil;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.db.UserDao;
import com.pelverix.model.BfdParams;
import com.pelverix.model.Book;
import com.pelverix.model.BookBuyRecord;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.DroidUtil;

import java.util.Map;

/**
 * 书籍购买任务
 */
public class BuyBookTask extends AccountAuthenticatedTask {

    @Inject
    BookApi bookService;
    @Inject
    UserDao userDao;
    private Book book;
    /**
     * Loaded from userDao inside buyBook; getUser returns null until the task has run.
     */
    private UserInfo2 user = null;
    /**
     * Gold amount sent to the buy endpoint and subtracted from the local balance on success.
     */
    private int price = 0;
    @Inject
    BuyRecordDao buyRecordDao;

    @Override
    protected Object run(Account account) throws Exception {
        return buyBook(account);
    }

    public BuyBookTask(Context context, Book book, int price) {
        super(context);
        this.book = book;
        this.price = price;
    }

    protected Boolean buyBook(Account account) throws Exception {
        String userName = account.name;
        this.user = userDao.getUser(userName);
        // Balance before the purchase, narrowed to int; it is also sent as the pay_gold_num
        // analytics value.
        int userNum = (int) user.getAndroidGoldNum();
        String password = getLoginPwd();
        String bookId = book.getBookID();
        boolean isBuyed = buyRecordDao.isBuyed(bookId, userName);
        if (isBuyed) return true;

        VipMembership vipMembership = AppPreferences.getVipInfo();
        // VIP free time counts only when a membership is stored and its free time is positive; the
        // flag goes only to the non-file buy endpoint.
        boolean isVipFree = vipMembership != null
                && vipMembership.getVipFreeTime() > 0L;

        boolean result = false;
        if (book.getBookType() == Book.BookType.EPUB || book.getBookType() == Book.BookType.PDFV2) {
            String userID = user.getUserID();
            String bookID = book.getBookID();
            // File-based books (EPUB, PDFV2) are bought by user id and book id; a null response is
            // the only failure signal and is thrown rather than returned.
            if (bookService.purchaseFileBook(userID, bookID) == null) throw new Exception("购买失败");
            result = true;

        } else {
            result = bookService.buyBook(bookId, userName, password, price, isVipFree, book.getRequestId(), book);
        }

        if (result) {//购买成功
            Map<String, String> map = BfdParams.getBfdDefaultParamMap();
            map.put("uid", StringUtil.toLowerCase(account.name));
            map.put("pay_gold_num", "" + userNum);
            Book book1 = book;
            if (book1 != null) {
                map.put("book_id", book1.getBookID());
                map.put("book_title", book.getBookTitle());
            }
            AnalyticsHelper.recordEventWithLabel(SupperApplication.getInstance(),
                    "书籍购买", "BFD_BOOK_BUY_INFO", map);
            // Local balance update: 500 gold and a price of 120 leave 380; the server balance is
            // not re-read here.
            user.setAndroidGoldNum(userNum - price);
            userDao.saveOrUpdateUser(user);
        }
        if (result) {
            DroidUtil.reportEventWithKeyValue("Purchase_Succeed", "整本购买" + DroidUtil.getBookTypeSuffix(book));
            // A failure to store the buy record is printed and ignored, so the method still
            // returns true after a paid purchase.
            try {
                BookBuyRecord buyRecord = new BookBuyRecord();
                buyRecord.setBookId(bookId);
                buyRecord.setUserId(account.name);
                buyRecordDao.saveOrUpdate(buyRecord);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }

    public UserInfo2 getUser() {
        return user;
    }

    public String getBookId() {
        return book.getBookID();
    }

    public Book getBook() {
        return book;
    }

    public int getPrice() {
        return price;
    }
}
