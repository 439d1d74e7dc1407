/*
 * Buys a book with gold for the signed-in account and, when the server reports success, lowers the
 * gold balance in the locally stored user record to match.
 */
package com.pelverix.task.specialbook;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.UserDao;
import com.pelverix.model.UserInfo;

import app.api.BookPacketService;

public class BookPurchaseTask extends AccountAuthenticatedTask {

    @Inject
    UserDao userDatabase;

    public BookPurchaseTask(Context context, int goldCost, String bookId) {
        super(context);
        this.goldCost = goldCost;
        this.bookId = bookId;
    }

    private final int goldCost;

    private final String bookId;

    @Inject
    BookPacketService bookService;

    @Override
    public AccountAuthenticatedTask.LoginCheckLevel getCheckLoginLevel() {
        return AccountAuthenticatedTask.LoginCheckLevel.NORMAL;
    }

    /**
     * Returns the server's answer unchanged; the local balance changes only on success and only if
     * a user row exists for account.name, e.g. a stored 100 gold minus a cost of 30 is saved as
     * 70.
     */
    public Boolean purchaseBook(Account account) throws Exception {
        boolean isPurchased = bookService.buyBook(goldCost, bookId, account.name);
        if (isPurchased) {
            UserInfo userInfo = userDatabase.getUser(account.name);
            if (userInfo != null) {
                userInfo.setAndroidGoldNum(userInfo.getAndroidGoldNum() - this.goldCost);
                userDatabase.saveOrUpdateUser(userInfo);
            }
        }
        return isPurchased;
    }

    @Override
    public Object run(Account account) throws Exception {
        return purchaseBook(account);
    }
}
