/*
 * Loads an online book's chapter list and the text of one chapter, serving each from a local cache
 * file when a usable one exists and otherwise from the server, then writing the server result back
 * to that cache. As a task, run() gets the list, picks the first chapter whose type is 2, fetches
 * that chapter's content and, if enabled, saves the book row through BookDao. Before a paid
 * chapter is fetched, canAutoDownload decides whether login, balance, VIP, free flags and the
 * auto-buy switch allow an automatic purchase. Refusals become AutoBuyException or
 * DownloadException. Bought chapter IDs are kept in a per-book JSON file and also passed to
 * BookReadingActivityNew.markBought, which canAutoDownload later consults. A static lock object
 * serialises the chapter-content cache lookup across threads.
 */
package com.pelverix.task.online;

import app.api.ApiClient;
import app.api.BookApi;
import app.exception.AutoBuyException;
import app.exception.DownloadException;
import app.exception.ErrorCodeOnlyException;
import app.exception.LoginRequiredException;
import app.exception.ParseException;
import app.exception.ResultCode;

import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import android.content.Context;
import android.text.TextUtils;

import com.core.sdk.core.Logger;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.R2aActivity;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.model.CoinPurchase;
import com.pelverix.model.ContentBlock;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class DownloadOnlineFreeBookTask extends BaseRoboAsyncTask<Boolean> {
    private static final String TAG="DownloadOnLineFreeBookTask";

    /**
     * Class simple name and message fragment that getErrorCode and the content download match
     * against, to single out network calls made on the main thread.
     */
    public static final String NetworkOnMainThreadException = "NetworkOnMainThreadException";

    /**
     * Message of the DownloadException thrown here whenever the device reports no usable network.
     */
    public static final String NETWORK_INVALABLE_TIPS="网络不好,请检查网络设置\n重新获取";

    /**
     * Guards only the cache lookup in getAndSaveChapterContentStr; the network download that
     * follows runs outside it, so two threads can fetch the same uncached chapter at once.
     */
    private static final Object lock_object = new Object();

    /**	免费	*/
    public static int  STATUS_OK=1;		//OK
    /**	未开启自动订阅	*/
    public static int  STATUS_NOT_AUTO_BUY=2;
    /**	未登录	*/
    public static int  STATUS_NOT_LOGIN=3;
    /**	金币不够	*/
    public static int  STATUS_NOT_COIN_TOO_LITTLE=4;
    /**	未连接上网络	*/
    public static int  STATUS_NOT_CONNECTION_INTERNET=5;
    /**	全本订阅书籍	*/
    public static int  STATUS_NEED_BUY_ALL_CHAPTER=6;
    /**	未知异常	*/
    public static int  STATUS_EXCEPTION=7;


    /**
     * Injected; run() uses it to look up and insert the book row.
     */
    @Inject
    BookDao bookDao;

    Book book = null;

    /**
     * When false, run() still fetches the list and content but leaves the database untouched.
     */
    boolean needSaveToDB = true;

    private boolean isNeedOpen = false;


    public DownloadOnlineFreeBookTask(Context context, Book book, String userName,String password) {
        // Only the book is kept; the user name goes to the debug log.
        super(context);
        this.book = book;
        Logger.d(TAG,"username="+userName);
    }

    public void setNeedSaveToDB(boolean needSaveToDB)
    {
        this.needSaveToDB=needSaveToDB;
    }

    public boolean isNeedOpen() {
        return isNeedOpen;
    }

    public void setNeedOpen(boolean isNeedOpen) {
        this.isNeedOpen = isNeedOpen;
    }

    @Override
    protected Boolean run() throws Exception {
        String bookId = book.getBookID();
        // Uses the flattened list, so volume entries of type 1 are already gone when the list had
        // them in its first ten entries.
        List<BookChapter> bookChapters = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(bookId);
        BookChapter sameAs=null;
        int sameIndex=0;
        // Picks the first entry of type 2 and its position; the position is passed on as the index
        // reported in AutoBuyException and ErrorCodeOnlyException.
        for (int i=0;i<bookChapters.size();i++){
            BookChapter tmp=bookChapters.get(i);
            if(tmp.getType()==2){
                sameIndex=i;
                sameAs=tmp;
                break;
            }
        }
        ContentBlock contentBlock = DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(sameAs, book, sameIndex, getContext()); //获取内容,并缓存到本地
        Logger.d(tag, "chapterId=" + contentBlock.getID());
        if (needSaveToDB && bookDao.getBook(bookId) == null) { //需要保存的时候,保存book到数据库.
            // The book is inserted only once: an existing row for this ID is left as it is, and
            // any failure while filling or saving it is printed and ignored, so run() still
            // returns true.
            try {
                AppConfig3 appConfig3 = AppPreferences.getUmengConfig();
                // Sets the update time back by the configured cache time; e.g. with a cache time
                // of 3600000 ms the stored value is one hour before now.
                book.setLastUpdateTimeForOnLine(String.valueOf(System.currentTimeMillis() - appConfig3.getBookCacheTime())); //设置一个最新的更新时间
                if (bookChapters.size() > 0) {//设置最新一个章节.
                    BookChapter bookChapter = bookChapters.get(bookChapters.size() - 1);
                    book.setLastUpdateChapterOrder(bookChapter.getOrder());
                }
                book.setDownloadStatus(1);
                book.setDownloadTime(System.currentTimeMillis());
                book.setPrimaryCategory("0");
                bookDao.saveBook(book);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        return true;
    }

    public static List<BookChapter> getAndSaveChapterInfoList(String bookId) throws Exception {
        // Delegates with toNew set to true, so callers get the flattened list.
        return getAndSaveChapterInfoList(bookId, true);
    }

    public static void checkNetworkAvailable() throws DownloadException {
        if (!NetworkUtil.isAvailable(SupperApplication.getInstance())) { //无法连接上网络,直接抛出异常,以免进行无用的请求
            throw new DownloadException(NETWORK_INVALABLE_TIPS);
        }
    }

    /**
     * 获取章节列表,并且保存到本地.
     */
    public static List<BookChapter> getAndSaveChapterInfoList(String bookId, boolean toNew) throws Exception {
        // A cache file of 10 bytes or less is treated as absent; a cache that fails to parse is
        // deleted and the server is asked instead, as happens for an empty parsed list.
        List<BookChapter> bookChapters = null;

        String chapterListFilePath = PathUtil.getChapterInfoListPath(bookId); // 章节地址
        File cacheFile = new File(chapterListFilePath);

        if (cacheFile.exists() && cacheFile.length() > 10l) { //本地存在章节文件,直接获取.
            try {
                Type type = new TypeToken<List<BookChapter>>() {
                }.getType();
                String content = FileUtil2.getFileForText(cacheFile.getAbsolutePath());
                bookChapters = JsonUtil.getGson().fromJson(content, type);
            } catch (Exception ex) {
                FileUtil2.deleteFile(cacheFile); // 删除本地文件.
                bookChapters = null;
            }
        }

        if (bookChapters != null && bookChapters.size() > 0) {//章节有数据,直接显示.
            // The cache always holds the server list unconverted, so the conversion runs again on
            // every cached read.
            return toNew?toNewChapterInfoList(bookChapters):bookChapters;
        }

        // Throws DownloadException when offline, before any server request is made.
        checkNetworkAvailable();

        //从章节地址获取,同时保存到本地.

        BookApi bookApi = new BookApi();

        List<BookChapter> serverChapterList;

        // A first failure triggers exactly one more request; an exception from that second attempt
        // propagates to the caller.
        try {
            serverChapterList = bookApi.getChapterInfos(bookId);
        } catch (Exception ex) {
            // 失败时再请求一次
            serverChapterList = bookApi.getChapterInfos(bookId);
        }

        // A null or empty server answer is an error, and nothing is written to the cache.
        if (serverChapterList == null || serverChapterList.size() == 0) {
            throw new Exception("获取章节列表失败！");
        }

        FileUtil2.mkDir(PathUtil.getBookOnlinePath(bookId));

        for (BookChapter bookChapter : serverChapterList) { //先重新设置一下bookid.
            if (bookChapter != null) {
                bookChapter.setBookId(bookId);
            }
        }

        //保存到本地.
        try {
            // A failed write is only printed; the list is still returned, and the next call will
            // simply ask the server again.
            String serverChapterListJson = JsonUtil.getGson().toJson(serverChapterList);

            FileUtil2.saveFileForText(chapterListFilePath, serverChapterListJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toNew?toNewChapterInfoList(serverChapterList):serverChapterList;
    }

    /**
     * 获取章节数，不下载章节信息
     */
    public static int getChapterSizeIfExists(String bookId){
        // Reads only the cache and never contacts the server: returns 0 when the file is missing,
        // at most 10 bytes, unparseable (then deleted) or an empty list. The count includes volume
        // entries, since no conversion is applied.
        List<BookChapter> bookChapters = null;
        try {
            String chapterListFilePath = PathUtil.getChapterInfoListPath(bookId); // 章节地址
            File cacheFile = new File(chapterListFilePath);
            if (cacheFile.exists() && cacheFile.length() > 10l) { //本地存在章节文件,直接获取.
                try {
                    Type type = new TypeToken<List<BookChapter>>() {
                    }.getType();
                    String content = FileUtil2.getFileForText(cacheFile.getAbsolutePath());
                    bookChapters = JsonUtil.getGson().fromJson(content, type);
                } catch (Exception ex) {
                    FileUtil2.deleteFile(cacheFile); // 删除本地文件.
                }
            }
        }
        catch (Exception ex){ex.printStackTrace();}
        return bookChapters!=null&&bookChapters.size()>0?bookChapters.size():0;
    }

    /**
     * 将旧版章节结构(抽离出卷和章节)，转化为新版章节结构(卷和章节都是章节的扁平结构)
     */
    public static List<BookChapter> toNewChapterInfoList(List<BookChapter> oldChapterInfos){
        // For null or empty input a new empty list is returned.
        List<BookChapter> newChapterInfos = new ArrayList<>();
        if(oldChapterInfos==null||oldChapterInfos.size()==0){
            return newChapterInfos;
        }
        boolean isConvert=false;
        //扫描前10个,判断是否含有卷结构，有的话表示可转换
        for (int i = 0,count=oldChapterInfos.size(); i < count && i < 10; i++) {
            BookChapter bookChapter = oldChapterInfos.get(i);
            if(bookChapter.getType()==1){
                isConvert = true;
                break;
            }
        }
        if(isConvert){
            // Once conversion is chosen, every type-1 entry in the whole list is dropped; e.g.
            // types [1,2,2,1,2] give the three type-2 chapters in their original order.
            for (int i = 0,count=oldChapterInfos.size(); i < count; i++) {
                BookChapter bookChapter = oldChapterInfos.get(i);
                if(bookChapter.getType()!=1){
                    newChapterInfos.add(bookChapter);
                }
            }
            return newChapterInfos;
        }

        // Without conversion the same list instance is returned, not a copy.
        return oldChapterInfos;
    }

    /**
     * 下载并保存章节,
     */
    public static ContentBlock getAndSaveChapterContentStr(BookChapter bookChapter,
                                                           Book book2, int index, Context context) throws Exception {

        // Both bookChapter and book2 are dereferenced before any check, so callers must pass
        // non-null values; the book format read here is sent only with the free-chapter request.
        String booksource=book2.getBookFormat();

        String chapterCacheFilePath;

        synchronized (lock_object) {
            chapterCacheFilePath = PathUtil.getOnlineDatPath(book2.getBookID(), bookChapter.getId());

            File cacheFile = new File(chapterCacheFilePath);
            // Uses the same 10-byte threshold as the chapter list cache.
            boolean cacheFileExits = cacheFile.exists() && cacheFile.length() > 10L;

            Logger.e(TAG, "fileExists=" + cacheFileExits + ",title=" + bookChapter.getName());

            ContentBlock cacheContentBlock = null;

            if (cacheFileExits) {
                try {
                    String content = FileUtil2.getFileForText(cacheFile.getAbsolutePath());

                    // An empty file falls through to the download without being deleted; a read
                    // error deletes it.
                    if (StringUtil.isNotEmpty(content)) {
                        cacheContentBlock = new ContentBlock();
                        cacheContentBlock.setID(bookChapter.getId());
                        cacheContentBlock.setContent(content);
                    }
                } catch (Exception ex) {
                    cacheContentBlock = null;
                    FileUtil2.deleteFile(cacheFile);
                }
            }

            if (cacheContentBlock != null) {
                return cacheContentBlock;
            }
        }

        // Holds exactly one entry, the ID of the requested chapter.
        List<String> bookId = new ArrayList<String>(); // 自动下载只下一章.
        bookId.add(bookChapter.getId());

        BuyChapterTask.setBookSourceFromActivity(book2,context);

        // With both counters at 1 the loop body runs once; the break checks below only cut that
        // single pass short, so no second attempt is ever made.
        int maxTryCount = 1;

        int tryCount = 1;

        Exception exception = null;

        ContentBlock contentBlock = null;

        while (tryCount <= maxTryCount) {
            try {
                UserInfo2 userInfo = AppPreferences.getUserInfo();
                // Without a stored user the ID is the empty string, which is sent as is and later
                // stamped on the result.
                String userID = userInfo == null ? "" : userInfo.getUserID();

                BookApi bookApi=new BookApi();

                try {
                    CoinPurchase coinPurchase = null;

                    //检查是否被禁止自动下载，看第一章能否免费下载.

                    int payGoldNum = bookChapter.getCoin();

                    List<BookChapter> bookChapterList = new ArrayList<BookChapter>() ;
                    bookChapterList.add(bookChapter) ;

                    // The price comes from calcBatchPayInfo for a one-chapter batch, which can
                    // differ from the chapter's own coin value held in payGoldNum.
                    int needPayCoin = R2aActivity.calcBatchPayInfo(bookChapterList, bookChapter.getCoin(), book2).getPayNum() ;

                    Logger.e(TAG, "getAndSaveChapterContentStr(),payGoldNum=" + payGoldNum + ",needPayCoin=" + needPayCoin);

                    VipMembership vipMembership = AppPreferences.getVipInfo();

                    if (needPayCoin > 0) {//要花费金币才能下载的.
                        int state = canAutoDownload(bookChapter, book2, needPayCoin);

                        Logger.e(TAG, "getAndSaveChapterContentStr(),state=" + state);

                        if (state != STATUS_OK) {
                            if (state == STATUS_NOT_CONNECTION_INTERNET) {
                                throw new DownloadException(NETWORK_INVALABLE_TIPS);
                            }
                            throw new AutoBuyException(state, bookChapter, index);
                        }

                    } else {
                        // Chapters that cost nothing skip the purchase checks and only need a
                        // network.
                        checkNetworkAvailable();
                    }

                    String channelId = ApiClient.getChannelId(SupperApplication.getInstance());

                    if (bookChapter.isUseAdvertRequest() && AdvBuyChapterTask.checkGuidePermission()) { //是广告书并且广点通现在可用的状态下
                        Logger.e(TAG, "getAndSaveChapterContentStr(),A001");
                        contentBlock = bookApi.getAdvertUserChapterContent(book2.getBookID(), bookId.get(0));
                    } else {
                        // The purchase path is chosen by the chapter's own coin price, not by
                        // needPayCoin. A chapter with a coin price whose computed payment is 0
                        // therefore passes no canAutoDownload check, yet it still goes through
                        // purchaseChapters.
                        if (payGoldNum > 0) { //应该花费用户的金币才能获得的章节.
                            Logger.e(TAG, "getAndSaveChapterContentStr(),A002");
                            boolean vipFreePermission = book2.isVip() && vipMembership != null && vipMembership.getVipFreeTime() > 0;
                            coinPurchase = bookApi.purchaseChapters(book2, userID, bookId, channelId, vipFreePermission, false);
                            if (coinPurchase == null) {
                                throw new Exception("购买失败！点击重试");
                            } else {
                                List<ContentBlock> list = coinPurchase.getContentlist();
                                // An empty content list leaves contentBlock null, which is turned
                                // into a failure below.
                                if (list != null && list.size() > 0) {
                                    contentBlock = list.get(0);
                                    contentBlock.setSelfUsedCoin(coinPurchase.getBuyCoin() + coinPurchase.getBuyCoupon()); //设置使用了哪些金币.
                                }
                            }
                        } else {//获取的是免费章节.
                            contentBlock = bookApi.getChapterContent(book2.getBookID(),
                                    userID,
                                    bookId.get(0),
                                    channelId,
                                    booksource);
                        }
                    }
                } catch (Exception ex) {
                    // Errors are remapped in this order: a message naming
                    // NetworkOnMainThreadException becomes ErrorCodeOnlyException, a
                    // ParseException becomes a coin-shortage AutoBuyException, a lost network
                    // becomes the network DownloadException, and anything else is rethrown.
                    String errorMsg = BaseRoboAsyncTask.getErrorMessage(ex);
                    if (StringUtil.isNotEmpty(errorMsg)) {
                        if (errorMsg.contains(NetworkOnMainThreadException)) {
                            throw new ErrorCodeOnlyException(index);
                        }
                    }

                    if (ex instanceof ParseException) {
                        throw new AutoBuyException(STATUS_NOT_COIN_TOO_LITTLE, bookChapter, index);
                    }

                    checkNetworkAvailable();

                    throw ex;
                }

                if (contentBlock != null) {
                    // Stamps the result with the user ID used for the request.
                    contentBlock.setSelfUserId(userID);
                } else
                    throw new Exception("获取章节[C]:" + bookChapter.getName() + "(" + bookChapter.getCoin() + ")失败！");
            } catch (Exception ex) {
                // Caught here instead of thrown so that the stop checks and the final throw after
                // the loop decide what the caller sees.
                exception = ex;
            }
            if (exception != null) {
                // The login-required code CODE_001, exceptions the base task marks as not to
                // retry, and auto-buy refusals each stop the loop at once.
                if (exception instanceof LoginRequiredException &&
                        ((LoginRequiredException) exception).getCode() == ResultCode.CODE_001) {
                    break;
                }

                if (exception != null && BaseRoboAsyncTask.isDontNeedRetryException(exception)) {
                    break;
                }
                if (exception != null && exception instanceof AutoBuyException) {
                    break;
                }
            }

            if (contentBlock != null && contentBlock.getSelfUsedCoin() > 0) {//消耗过金币了,就不用再去尝试获取了,以便判定到底用了哪些金币
                // Records the returned block's ID, not the requested one, in the bought list
                // before leaving the loop.
                List<String> idList = new ArrayList<String>();
                idList.add(contentBlock.getID());
                addAndSaveBuyedList(idList, book2.getBookID());//增加已购买记录
                break;
            }

            tryCount++;
        }

        // A stored exception is rethrown only when no content arrived.
        if (contentBlock == null && exception != null) {
            throw exception;
        }

        // A result with an empty ID or empty text fails even when no exception was raised.
        if (contentBlock == null || TextUtils.isEmpty(contentBlock.getID()) || TextUtils.isEmpty(contentBlock.getContent())) {
            throw new Exception("获取章节ID:"
                    + bookChapter.getId() + "的内容失败");
        }

        try {
            // Advert chapters are never cached, and neither is text under 20 characters, so both
            // are fetched again next time; a write failure is only printed.
            if (!bookChapter.isUseAdvertRequest() && isValidContent(contentBlock.getContent())) {//是否可用
                FileUtil2.saveFileForText(chapterCacheFilePath, contentBlock.getContent());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return contentBlock;
    }

    public static ResultCode getErrorCode(Throwable throwable) {//网络不好的错误代码
        // Matches by simple class name ignoring case; null and every other throwable give
        // CODE_NORMAL.
        if (throwable == null) {
            return ResultCode.CODE_NORMAL;
        }
        if (NetworkOnMainThreadException.equalsIgnoreCase(
                throwable.getClass().getSimpleName())) {
            return ResultCode.CODE_001;
        }
        return ResultCode.CODE_NORMAL;
    }

    public Book getBook() {
        return book;
    }

    public static boolean isValidContent(String content) {
        // Valid means non-empty and at least 20 characters long; e.g. a 19-character text is
        // rejected.
        boolean result = false;
        if (StringUtil.isNotEmpty(content) && content.length() >= 20) {
            result = true;
        }
        return result;
    }

    /**
     * 根据当前的章节和当前用户的金币状态判断当前是否能够进行自动下载,或自动订阅.
     */
    public static int canAutoDownload(BookChapter bookChapter ,
                                      Book book, float needPayCoin) {

        // Checks run in a fixed order and the first match wins: null input, a zero price, the
        // advert auto-buy flag, a free book or global free, VIP free time, already bought, login,
        // global free, whole-book purchase, balance, the per-book auto-buy switch and finally the
        // network.
        if (book == null || bookChapter == null) {
            Logger.e(TAG, "canAutoDownload(),001");
            return STATUS_EXCEPTION;
        }

        if (bookChapter.getCoin() <= 0) {//能低于等于0的,就不需要走下面的逻辑了
            Logger.e(TAG, "canAutoDownload(),002");
            return STATUS_OK;
        }

        if (AppPreferences.hasAdvertGdt() && PathUtil.getAdvertAutoBuyFlag(book.getBookID())) {
            Logger.e(TAG, "canAutoDownload(),003");
            return STATUS_OK;
        }

        if (book.hasFree() || UserInfo2.hasGlobalFree()) {//书籍免费或拥有全局免费
            Logger.e(TAG, "canAutoDownload(),004");
            return STATUS_OK;
        }

        VipMembership vipMembership = AppPreferences.getVipInfo();

        if(book.isVip()&&vipMembership!=null&&vipMembership.getVipFreeTime()>0){
            Logger.e(TAG, "canAutoDownload(),005");
            return STATUS_OK;
        }

        if (BookReadingActivityNew.isBought(bookChapter.getId())) {//这个章节已经被购买过,直接下载阅读.
            Logger.e(TAG, "canAutoDownload(),006");
            return STATUS_OK;
        }

        UserInfo2 userInfo = AppPreferences.getUserInfo();

        if (userInfo == null || StringUtil.isEmpty(userInfo.getUserID())) {//验证用户是否登录.
            Logger.e(TAG, "canAutoDownload(),007");
            return STATUS_NOT_LOGIN;
        }

        if (UserInfo2.hasGlobalFree()) {//当前用户是否有免费阅读.
            Logger.e(TAG, "canAutoDownload(),008");
            return STATUS_OK;
        }

        if (book.isNeedBuyAll()) {//判断是否拥有全本自动订阅.
            Logger.e(TAG, "canAutoDownload(),009");
            return STATUS_NEED_BUY_ALL_CHAPTER;
        }

        // The balance is gold truncated to an int plus coupons; e.g. 30 gold and 5 coupons make
        // 35.
        int totalGoldNum = (int) userInfo.getAndroidGoldNum() + userInfo.getCoupon();

        // The caller's needPayCoin is replaced by the discount price when the book has a discount,
        // otherwise by a non-negative calcBatchPayInfo result; a negative result keeps the passed
        // value.
        if (book.hasDiscount()) {
            needPayCoin = book.getDiscountGoldNum();
        } else {
            List<BookChapter> bookChapterList = new ArrayList<BookChapter>();
            bookChapterList.add(bookChapter);
            int payNum = R2aActivity.calcBatchPayInfo(bookChapterList, bookChapter.getCoin(), book).getPayNum();
            if (payNum >= 0) {
                needPayCoin = payNum;
            }
        }

        // E.g. a balance of 35 against a price of 40 returns STATUS_NOT_COIN_TOO_LITTLE even when
        // auto-buy is off, because the balance is tested first.
        if (totalGoldNum < needPayCoin) {
            Logger.e(TAG, "canAutoDownload(),010");
            return STATUS_NOT_COIN_TOO_LITTLE;
        }

        // A price of 0 skips the auto-buy switch.
        if (needPayCoin > 0) {
            if (!PathUtil.isAutoBuy(book.getBookID())) {//当前书籍的自动订阅开关,如果没有开启,直接返回未开启自动订阅.
                Logger.e(TAG, "canAutoDownload(),011");
                return STATUS_NOT_AUTO_BUY;
            }
        }

        // The network is tested only after every other check has passed.
        boolean netState = NetworkUtil.isAvailable(SupperApplication.getInstance());

        if (!netState) {
            Logger.e(TAG, "canAutoDownload(),012");
            return STATUS_NOT_CONNECTION_INTERNET;
        }
        Logger.e(TAG, "canAutoDownload(),013");
        return STATUS_OK;
    }

    public static List<String> getBuyedList(String bookId) {
        // Returns an empty list rather than null when the file is missing, at most 10 bytes or
        // unparseable; an unparseable file is deleted.
        String listFilePath = PathUtil.getBuyedListPath(bookId);

        List<String> result = null;

        File listFile = new File(listFilePath);
        if (listFile.exists() && listFile.length() > 10l) {
            try {
                String txt = FileUtil2.getFileForText(listFile.getAbsolutePath());
                Type type = new TypeToken<List<String>>() {
                }.getType();
                result = JsonUtil.getGson().fromJson(txt, type);
            } catch (Exception ex) {
                FileUtil2.delete(listFile.getAbsolutePath());
                result = null;
            }
        }

        if (result == null) {
            result = new ArrayList<String>();
        }

        return result;
    }

    /**
     * 添加已购买列表,并保存到本地文件.
     */
    public static synchronized boolean addAndSaveBuyedList(List<String> newBuyedList, String bookID) {
        // Synchronized on the class, so concurrent appends do not overwrite each other's
        // read-modify-write. Returns false for null or empty input or for any failure, otherwise
        // the save result.
        boolean result = false;
        if (newBuyedList != null && newBuyedList.size() != 0) {
            try {
                List<String> buyedList = getBuyedList(bookID);

                // IDs are appended without removing duplicates, so an ID added twice is stored
                // twice.
                buyedList.addAll(newBuyedList);

                String json = JsonUtil.getGson().toJson(buyedList);

                boolean saved = FileUtil2.saveFileForText(PathUtil.getBuyedListPath(bookID), json);

                // Every ID in the merged list is marked, not only the new ones, and the marking
                // happens even when the save returned false.
                for (String chapterId : buyedList) {
                    BookReadingActivityNew.markBought(chapterId);
                }
                result = saved;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }
    /**
     * 用新的已购买列表覆盖本地文件.
     */
    public static boolean addAndSaveBuyedListNew(List<String> newBuyedList, String bookID) {
        // Replaces the whole file with the given IDs; null or empty input leaves the existing file
        // untouched and returns false. This method does not take the class lock that
        // addAndSaveBuyedList holds.
        boolean result = false;
        if (newBuyedList != null && newBuyedList.size() != 0) {
            try {
                String json = JsonUtil.getGson().toJson(newBuyedList);

                boolean saved = FileUtil2.saveFileForText(PathUtil.getBuyedListPath(bookID), json);

                for (String chapterId : newBuyedList) {
                    BookReadingActivityNew.markBought(chapterId);
                }
                result = saved;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    private static String getChapterContentFromInternet(String url, String xPath) throws Exception {
        // Downloads and parses the page at url with HtmlCleaner, then evaluates xPath on the
        // cleaned tree.
        HtmlCleaner htmlCleaner = new HtmlCleaner();
        Object[] objArr = htmlCleaner.clean(new URL(url)).evaluateXPath(xPath);
        StringBuffer sb = new StringBuffer();
        // Only TagNode results contribute their text; other XPath results, such as plain strings,
        // are skipped.
        for (Object obj : objArr) {
            if (obj instanceof TagNode) {
                sb.append(((TagNode) obj).getText());
            }
        }
        // Decodes three entities after joining; e.g. "a&lt;b&nbsp;c" becomes "a<b c".
        return sb.toString().replaceAll("&nbsp;", " ").replaceAll("&gt;", ">").replaceAll("&lt;", "<");
    }



}
