/*
 * Hands a book to the signed-in account through the service and keeps a record of handed book IDs
 * in a static map shared by every instance and by BookShelfLoadTask. The map is created on first
 * access; markHanded stores each ID as a key with a null value, so only the keys matter.
 */
package com.pelverix.task.specialbook;

import android.accounts.Account;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;

import app.api.BookPacketService;

import java.util.HashMap;
import java.util.Map;

public class HandedBookTask extends AccountAuthenticatedTask{

    @Inject
    protected BookPacketService bookService;

    protected String bookId;

    private static Map<String,String> handedBookMap;

    /**
     * A book is marked handed only after the service returns true; a false or throwing call leaves
     * the record unchanged.
     */
    protected Boolean giveBook(Account account) throws Exception {
        boolean re= bookService.handBook(bookId, account.name);
        if(re) markHanded(bookId);
        return re;
    }

    @Override
    public AccountAuthenticatedTask.LoginCheckLevel getCheckLoginLevel() {
        return AccountAuthenticatedTask.LoginCheckLevel.HIGH;
    }

    protected HandedBookTask() {
        super(null);
    }

    @Override
    protected Object run(Account account) throws Exception {
        return giveBook(account);
    }

    public static Map<String, String> getHandedMap() {
        if(handedBookMap==null){
           handedBookMap=new HashMap<>();
        }
        return handedBookMap;
    }

    /**
     * markHanded and unmarkHanded ignore null, empty or whitespace-only IDs, and isHanded returns
     * false for them.
     */
    public static boolean isHanded(String bookId){
        if(bookId==null||bookId.trim().length()==0) return false;
        return getHandedMap().containsKey(bookId);
    }

    public static void markHanded(String bookId){
        if(bookId==null||bookId.trim().length()==0) return ;
        getHandedMap().put(bookId,null);
    }

    public static void unmarkHanded(String bookId){
        if(bookId==null||bookId.trim().length()==0) return ;
        if(getHandedMap().containsKey(bookId)) getHandedMap().remove(bookId);
    }

    public static void clearHanded(){
        getHandedMap().clear();
    }
}
