/*
 * Buys a book for the signed-in account. The local purchase record skips books already bought, and
 * new purchases are recorded after the API returns a result.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.model.BookBuyRecord;

import app.api.BookApi;

public class BuyBookTask2 extends AccountAuthenticatedTask {

    String bookId = null;

    public BuyBookTask2(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }

    @Override
    public Object run(Account account) throws Exception {
        return buyBook(account);
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * The account name serves as the user ID for both the local check and the purchase call. Any
     * non-null API result counts as a purchase, and only then is a record saved; exceptions from
     * the API or DAO propagate to the caller.
     */
    public Boolean buyBook(Account account) throws Exception {
        if(buyRecordDao.isBuyed(bookId,account.name)){
            return true;
        }
        boolean flag = bookService.purchaseFileBook(account.name, bookId) != null;
        if (flag) {
            BookBuyRecord bbr=new BookBuyRecord();
            bbr.setBookId(bookId);
            bbr.setUserId(account.name);
            buyRecordDao.saveOrUpdate(bbr);
        }
        return flag;
    }

    @Inject
    BookApi bookService;

    @Inject
    BuyRecordDao buyRecordDao;



}
