/*
 * Turns the reading service's HTTP endpoints into blocking Java calls: each one builds a parameter
 * map, sends it, and unwraps the parsed reply into model objects. Two request styles sit side by
 * side. Older calls resolve a path with toMainUrl or toWebApiUrl, send it through postJson,
 * getJson or getJsonWithParams, and read getReturnJSON from a ResultWrapper. Newer calls take a
 * BaseRequest from ApiEndpoints, send it through requestWithConfig, and read getData from an
 * ApiResponse once throwOnBadResult or validateResponse has checked it. Many failures are rethrown
 * as KeyedException tagged with the last URL path segment. Purchase calls also report events
 * through TaskRunner and purchase records through StatUploader, and some calls update
 * AppPreferences or UpdateExtraInfoDao.
 */
package app.api;

import app.event.ActionType;
import enums.BookReqType;
import enums.BookStatus;
import enums.ChargeType;
import enums.HobbyTagEnum;
import enums.SourceType;

import ads.AdHolder;
import ads.BannerList;
import ads.BookCollection;
import ads.BookTagList;
import ads.BookTag;
import ads.ChapterList;
import ads.RewardRankInfo;
import ads.ShelfInfo;

import app.bookmodel.BookInfo;
import app.bookmodel.BookSummary;
import app.data.BookAccessInfo;
import app.data.BookList;
import app.data.DicList;
import app.data.InfoList;
import app.data.PriceList;
import app.data.TagBook;
import app.data.TagBookList;
import app.exception.CancelException;
import app.exception.KeyedException;
import app.exception.ParseException;
import app.exception.SessionException;
import app.stats.BookKey;
import app.stats.BookListData;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import app.task.TaskRunner;

import commonutil.DateUtil2;
import commonutil.ErrorUtils;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import com.google.gson.reflect.TypeToken;
import com.pelverix.db.UpdateExtraInfoDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.BookInfo3;
import com.pelverix.model.BookInfoV2;
import com.pelverix.model.BookNumInfo;
import com.pelverix.model.BookPage;
import com.pelverix.model.BookPager;
import com.pelverix.model.BookResult;
import com.pelverix.model.BookReview;
import com.pelverix.model.BookTag2;
import com.pelverix.model.BookTagListItem;
import com.pelverix.model.BookUpdateInfo;
import com.pelverix.model.BannerItem;
import com.pelverix.model.ApiEndpoints;
import com.pelverix.model.ApiResponse;
import com.pelverix.model.BaseRequest;
import com.pelverix.model.ChannelItem;
import com.pelverix.model.ClaimResult;
import com.pelverix.model.CoinPurchase;
import com.pelverix.model.ContentBlock;
import com.pelverix.model.HomePageData2;
import com.pelverix.model.PrimaryTitles;
import com.pelverix.model.PriceItem;
import com.pelverix.model.PurchaseResult;
import com.pelverix.model.RankInfo;
import com.pelverix.model.ReadLog;
import com.pelverix.model.ResultData;
import com.pelverix.model.ResultWrapper;
import com.pelverix.model.SearchResult;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.ServerConfigModel;
import com.pelverix.model.TagGroup2;
import com.pelverix.model.TaggedBookList;
import com.pelverix.model.TitleItem;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.UserListResult;
import com.pelverix.model.VersionCheckResult;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.BookComment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds only the three Type fields below to what ApiClient provides, and each method that sends
 * parameters builds its own map per call, so calls do not share request state inside this class.
 */
public class BookApi extends ApiClient {

    /**
     * Gson loses generic arguments at runtime, so anonymous TypeToken subclasses capture the full
     * nested type once per instance. The legacy list-of-Book calls below reuse this one instead of
     * rebuilding it on every request.
     */
    private final Type bookListType = new TypeToken<ResultWrapper<List<Book>>>() {}.getType();
    /**
     * Shared by getBookTags2 and getCategoryTags. getHotTags declares a local of the same name and
     * type, which hides this field inside that method.
     */
    private final Type tagListType = new TypeToken<ResultWrapper<List<BookTagListItem>>>() {}.getType();
    private final Type objectListType = new TypeToken<ResultWrapper<List<Object>>>() {}.getType();

    /**
     * Posts to GetBooks with a fixed clientVersion of "5.2" and the page number as text. A null
     * parsed reply gives null rather than an empty list, as in the other legacy list calls, so
     * callers must check for null.
     */
    public List<Book> getBooksByType(String type, int pageNumber) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("clientVersion", "5.2");
        params.put("type", type);
        params.put("pageNumber", String.valueOf(pageNumber));

        ResultWrapper<List<Book>> result = postJson(toMainUrl("GetBooks"), params, bookListType);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * The keyword goes out in the type field with a "K" prefix, so keyWord "sea" is sent as "Ksea"
     * and an empty keyword sends just "K".
     */
    public List<Book> searchBooksByKeyWord(String keyWord, int pageNumber) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("clientVersion", "5.2");
        params.put("type", "K" + keyWord);
        params.put("pageNumber", String.valueOf(pageNumber));

        ResultWrapper<List<Book>> result = postJson(toMainUrl("GetBooksByKeyWords"), params, bookListType);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * Newer-style paged search: PageIndex, PageSize and Key go through requestWithConfig. getData
     * is returned once throwOnBadResult has seen the reply with a tag taken from the URL by
     * getFileNameFromUrl. Transport errors are rethrown with their original type, not wrapped.
     */
    public SearchResult searchBookPage(String key, int pageIndex, int pageSize) throws Exception {
        BaseRequest request = ApiEndpoints.GET_BOOKS_BY_KEY_WORDS();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("PageIndex", pageIndex);
        params.put("PageSize", pageSize);
        params.put("Key", key);

        String excpTag = getFileNameFromUrl(url2Push);
        Type resultType = new TypeToken<ApiResponse<SearchResult>>() {}.getType();
        ApiResponse<SearchResult> result;
        try {
            result = requestWithConfig(request, params, resultType);
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    /**
     * Shortcut for getMyBooksByType with UserBookType 1.
     */
    public List<Book> getMyBooks(String userId, String bookStorePwd, int pageNumber) throws Exception {
        return getMyBooksByType(userId, bookStorePwd, pageNumber, 1);
    }

    /**
     * Fetches the user's stored books of one UserBookType as raw text and parses it here. That
     * lets an empty body or a bare "0" mean "no books", returning null, instead of counting as a
     * parse failure. Transport errors are wrapped in KeyedException with the endpoint tag.
     */
    public List<Book> getMyBooksByType(String userId, String bookStorePwd, int pageNumber, int userBookType) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("BookStore_uID", userId);
        // String.valueOf on a null password sends the four-letter text "null" rather than leaving
        // the field out.
        params.put("BookStore_pWD", String.valueOf(bookStorePwd));
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("UserBookType", String.valueOf(userBookType));

        String mainUrl = toMainUrl("GetMyBooks");
        Map<String, String> logMap = new HashMap<>();
        logMap.put("UserBookType", String.valueOf(userBookType));

        // The error tag is the text after the last slash, so a URL ending in "/GetMyBooks" gives
        // "GetMyBooks". With no slash at all, lastIndexOf returns -1, the start index becomes 0,
        // and the whole URL is the tag.
        String excpTag = mainUrl.substring(mainUrl.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(mainUrl, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }

        List<Book> lstBooks = null;
        // The "0" check trims first, so " 0 " also counts as no books. A whitespace-only body is
        // not caught by the isEmpty test unless StringUtil treats it as empty, and otherwise goes
        // on to Gson.
        if (!(StringUtil.isEmpty(respStr) || "0".equals(respStr.trim()))) {
            ResultWrapper<List<Book>> respModel = null;
            try {
                // Any Gson exception is swallowed and leaves respModel null. Malformed JSON and a
                // JSON literal null therefore both surface as the same "data convert exception".
                respModel = (ResultWrapper<List<Book>>) JsonUtil.getGson().fromJson(respStr, bookListType);
            } catch (Exception e) {}
            if (respModel == null) {
                throw new KeyedException(excpTag, "data convert exception");
            }
            lstBooks = respModel.getReturnJSON();
        }
        return lstBooks;
    }

    /**
     * Buys a whole book through PurchaseHistory with UserBookType 9 and the gold amount. It
     * returns true only when the trimmed reply equals "true" in any letter case; any other text,
     * or a null reply, gives false.
     */
    public Boolean buyBook(String bookID, String userID, String userPassword, int goldNum, boolean isVip, String txtFrom, Book book) throws Exception {
        // The Buy event is reported before the request, so it is logged even when the purchase
        // then fails or throws.
        TaskRunner.reportEvent(bookID, ActionType.Buy, txtFrom);
        Map<String, String> params = new HashMap<>();
        params.put("bookID", bookID);
        params.put("BookStore_uID", userID);
        params.put("BookStore_pWD", userPassword);
        params.put("UserBookType", "9");
        // Stays "0" when no Book is given; otherwise it is replaced by the book's own
        // getFromSource value, which is passed on even if null.
        String fromSource = "0";
        params.put("isVip", isVip ? "1" : "0");
        params.put("goldNum", String.valueOf(goldNum));
        String resp = postJson(toMainUrl("PurchaseHistory"), params, String.class);
        // A reply of exactly "-100" is the insufficient-balance case. It is raised as
        // ParseException with a top-up message before any purchase record is built.
        if ("-100".equals(resp)) {
            throw new ParseException("余额不足，请先充值！");
        }
        // Only paid purchases, with goldNum above zero, produce a purchase record; a zero or
        // negative amount skips statistics entirely.
        if (goldNum > 0) {
            try {
                String sourceDate;
                // The source date falls back to the current time, formatted as yyyy-MM-dd
                // HH:mm:ss, when either the book or its getBookSF value is missing.
                if (book == null || book.getBookSF() == null) {
                    sourceDate = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                } else {
                    sourceDate = book.getBookSF().getTime();
                }
                Map<String, String> fromMap = null;
                if (book != null) {
                    fromSource = book.getFromSource();
                    fromMap = book.getFromMap();
                }
                PurchaseRecord purchaseRecord = PurchaseRecord.createByBuy3(bookID, fromSource, fromMap);
                purchaseRecord.setGold(goldNum);
                purchaseRecord.setSourceDate(sourceDate);
                StatUploader.submit(purchaseRecord);
            } catch (Exception e) {
                // Statistics failures are printed and swallowed, so a broken record cannot change
                // the purchase result returned below.
                e.printStackTrace();
            }
        }
        return resp != null && resp.trim().equalsIgnoreCase("true");
    }

    /**
     * The type field is kind followed by the current millisecond count. Two calls a moment apart
     * therefore send different type values even with the same kind.
     */
    public List<Book> getBooksBySeriesId(String seriesId, int pageNumber, String kind) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("seriesID", seriesId);
        params.put("type", kind + System.currentTimeMillis());
        params.put("pageNumber", String.valueOf(pageNumber));

        ResultWrapper<List<Book>> result = postJson(toMainUrl("getBooksBySeriesID"), params, bookListType);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * topnum is included only for a positive topNum. Zero or a negative value leaves the key out
     * of the request altogether.
     */
    public List<BookReview> getBookComments(String bookId, int topNum) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("bookID", bookId);
        if (topNum > 0) {
            params.put("topnum", String.valueOf(topNum));
        }

        Type type = new TypeToken<ResultWrapper<List<BookReview>>>() {}.getType();
        ResultWrapper<List<BookReview>> result = postJson(toMainUrl("GetComments"), params, type);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * Fetches the hotkeys text with GET and splits it on ":::", so "a:::b:::c" becomes three
     * items. An empty or null body is raised as an error rather than returned as an empty list.
     */
    public ArrayList<String> getHotKeys() throws Exception {
        String mainUrl = toMainUrl("hotkeys");
        String excpTag = mainUrl.substring(mainUrl.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = getJson(mainUrl, String.class);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(excpTag, "respStr is empty");
        }
        ArrayList<String> lstBaseUrl = new ArrayList<>();
        // String.split drops trailing empty pieces, so "a:::b:::" yields two items. A leading
        // ":::" keeps an empty first item.
        String[] urlArr = respStr.split(":::");
        if (urlArr.length > 0) {
            lstBaseUrl.addAll(Arrays.asList(urlArr));
        }
        return lstBaseUrl;
    }


    /**
     * Looks up book details in batches and joins the results in request order. An empty id string
     * returns null, not an empty list.
     */
    public List<Book> getBooksByIds(String bookIDs) throws Exception {
        if (StringUtil.isEmpty(bookIDs)) {
            return null;
        }
        BaseRequest request = ApiEndpoints.GET_BOOK_INFOS();
        String excpTag = getFileNameFromUrl(request.getUrl());
        // Both ":::" and "," work as separators, so "1:::2,3" becomes the pieces 1, 2 and 3. These
        // pass through BookComment.normalizeIds, and each entry it returns is sent as one BookIds
        // request.
        bookIDs = bookIDs.replace(":::", ",");
        List<String> bookIdList = BookComment.normalizeIds(Arrays.asList(bookIDs.split(",")));
        List<Book> lstBooksInfo = new ArrayList<>();
        for (String idList : bookIdList) {
            // Empty entries are skipped without a request.
            if (StringUtil.isEmpty(idList)) {
                continue;
            }

            Map<String, Object> params = new HashMap<>();
            idList = idList.replace(":::", ",");
            params.put("BookIds", idList);
            ApiResponse<BookListData> result;
            try {
                // Each entry is its own request. An exception on any batch aborts the whole call,
                // and the books already collected are discarded with it.
                result = requestWithConfig(request, params, new TypeToken<ApiResponse<BookListData>>() {}.getType());
            } catch (Exception e) {
                throw e;
            }
            throwOnBadResult(result, excpTag);
            BookCollection dataList = result.getData().toLstBook();
            // A batch whose BookListData converts to null adds nothing but does not stop the loop.
            if (dataList == null) {
                continue;
            }
            lstBooksInfo.addAll(dataList.getBooks());
            // The cap is checked after a whole batch is added, so the total can pass 500. With 480
            // collected and a 40-book batch, the list ends at 520 and no further batches are sent.
            if (lstBooksInfo.size() >= 500) {
                break;
            }
        }
        return lstBooksInfo;
    }

    /**
     * Fetches every chapter of a book and also stores the book's chapter count through
     * UpdateExtraInfoDao before returning the list.
     */
    public List<BookChapter> getChapterInfos(String bookId) throws Exception {
        BaseRequest request = ApiEndpoints.GET_ALL_CHAPTER_INFO_BY_BOOKID();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("bookId", bookId);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        ApiResponse<ChapterList> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<ChapterList>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(result, excpTag);
        ChapterList chapterList = result.getData();
        // A missing payload returns null before anything is stored.
        if (chapterList == null) {
            return null;
        }

        List<BookChapter> chapters = chapterList.getChapters();
        int num = chapterList.getCount();
        // A positive server count wins; otherwise the list size is used. Count 0 with 12 chapters
        // stores 12, and count 0 with a null list stores 0.
        if (num <= 0 && chapters != null) {
            num = chapters.size();
        }

        // The label passed along combines TAG with a method name. The record is written before the
        // return, so an exception from create propagates and the chapters are not returned.
        UpdateExtraInfoDao.create(BookUpdateInfo.getInstance(bookId, num), TAG + "_getChapterInfoNewListByBookId()");
        return chapters;
    }

    /**
     * Returns the raw ChapterList of recently updated chapters, without the count bookkeeping that
     * getChapterInfos does.
     */
    public ChapterList getLastUpdateChapters(String bookId) throws Exception {
        BaseRequest request = ApiEndpoints.GET_LAST_UPDATE_CHAPTER_LIST();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("bookId", bookId);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        ApiResponse<ChapterList> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<ChapterList>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    /**
     * Asks which chapters of a book the user has bought, sending chapterNums as countOfPurchased.
     * Transport errors and an empty body both become KeyedException.
     */
    public List<String> getPurchasedChapterIds(String bookID, String uID, int chapterNums) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("bookID", bookID);
        params.put("BookStore_uID", uID);
        params.put("countOfPurchased", String.valueOf(chapterNums));

        String mainUrl = toMainUrl("getPurchaseChaptersByUserID");
        String excpTag = mainUrl.substring(mainUrl.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(mainUrl, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(excpTag, "respStr is empty");
        }
        respStr = respStr.trim();
        // A trimmed reply of "1" in any case, held in buyAll, returns null before any JSON
        // parsing. Any other reply must parse as a ResultWrapper of id strings, or the call throws
        // "data convert exception".
        boolean buyAll = respStr.equalsIgnoreCase("1");
        if (buyAll) {
            return null;
        }
        Type idsType = new TypeToken<ResultWrapper<List<String>>>() {}.getType();
        ResultWrapper<List<String>> respModel = null;
        try {
            respModel = (ResultWrapper<List<String>>) JsonUtil.getGson().fromJson(respStr, idsType);
        } catch (Exception e) {}
        if (respModel == null) {
            throw new KeyedException(excpTag, "data convert exception");
        }
        return respModel.getReturnJSON();
    }

    /**
     * Unlike most legacy calls this uses GET with no parameters. A null reply gives null.
     */
    public List<Object> getXPathList() throws Exception {
        Type objectListType = new TypeToken<ResultWrapper<List<Object>>>() {}.getType();
        ResultWrapper<List<Object>> result = getJson(toMainUrl("GetXpath"), objectListType);
        if (result == null) {
            return null;
        }
        return result.getReturnJSON();
    }

    /**
     * The partner id is sent under the key userID, with the page number as text.
     */
    public List<Book> getBooksByPartner(String partnerID, int pageNumber) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("userID", partnerID);
        params.put("pageNumber", String.valueOf(pageNumber));

        ResultWrapper<List<Book>> result = postJson(toMainUrl("GetBooksByPartner"), params, bookListType);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * GET with no parameters; a null parsed reply gives null.
     */
    public List<RankInfo> getAllRanks() throws Exception {
        Type rankListType = new TypeToken<ResultWrapper<List<RankInfo>>>() {}.getType();
        ResultWrapper<List<RankInfo>> result = getJson(toMainUrl("GetAllRank"), rankListType);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * Rank-based and author-based paging follow the same post-and-unwrap pattern as
     * getBooksByType, each with its own id key.
     */
    public List<Book> getBooksByRankId(String rankId, int pageNumber) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("rankID", rankId);
        params.put("pageNumber", String.valueOf(pageNumber));

        ResultWrapper<List<Book>> result = postJson(toMainUrl("GetBooksByRankID"), params, bookListType);
        return result != null ? result.getReturnJSON() : null;
    }

    public List<Book> getBooksByAuthor(String bookAuthor, int pageNumber) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("bookAuthor", bookAuthor);
        params.put("pageNumber", String.valueOf(pageNumber));

        ResultWrapper<List<Book>> result = postJson(toMainUrl("GetBooksByBookAuthor"), params, bookListType);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * Hits the same book-tag endpoint as getBookTagBooks but parses the payload as ResultData.
     * Page size is fixed at 25, and transport errors are wrapped in KeyedException.
     */
    public ResultData getTagBooks2(String bookTagId, int pageIndex) throws Exception {
        BaseRequest request = ApiEndpoints.GET_BOOKS_BY_BOOK_TAG();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("BookTagId", bookTagId);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 25);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type resultType = new TypeToken<ApiResponse<ResultData>>() {}.getType();
        ApiResponse<ResultData> result;
        try {
            result = requestWithConfig(request, params, resultType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }

        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    public List<Book> getBooksByTagId(String tagID, int pageNumber) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("tagID", tagID);
        params.put("pageNumber", String.valueOf(pageNumber));

        ResultWrapper<List<Book>> result = postJson(toMainUrl("GetBooksByTagID"), params, bookListType);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * The getTags path serves three lookups chosen by the type value. Here it is "BookID" with the
     * book id, "CID" in getCategoryTags, and "hot" in getHotTags, which sends no ID and uses GET.
     */
    public List<BookTagListItem> getBookTags2(String bookID) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("type", "BookID");
        params.put("ID", bookID);

        ResultWrapper<List<BookTagListItem>> result = postJson(toMainUrl("getTags"), params, tagListType);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * Same path and reply type as getBookTags2, only with type "CID" and the category id.
     */
    public List<BookTagListItem> getCategoryTags(String cid) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("type", "CID");
        params.put("ID", cid);

        ResultWrapper<List<BookTagListItem>> result = postJson(toMainUrl("getTags"), params, tagListType);
        return result != null ? result.getReturnJSON() : null;
    }

    /**
     * Fire-and-forget log call: it declares no exceptions and prints and swallows any failure, so
     * callers learn nothing about delivery.
     */
    public void recordVipUserLog(String bookID, String userID, String sourceTag, String mychapterID) {
        String url = toMainUrl("recordVIPUserLog");

        Map<String, String> params = new HashMap<>();
        params.put("bookID", bookID);
        params.put("userID", userID);
        params.put("type", sourceTag);
        // The chapter id is trimmed and sent only when something remains, so null or "  " leaves
        // mychapterID out entirely.
        if (mychapterID != null && mychapterID.trim().length() > 0) {
            params.put("mychapterID", mychapterID.trim());
        }

        try {
            postJson(url, params, String.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The int argument goes out as tagId. On a transport failure, the request and stack trace are
     * uploaded through StatUploader before the original exception is rethrown.
     */
    public BookCollection getNewRecommendBooks(int typeId) throws Exception {
        BaseRequest request = ApiEndpoints.GET_NEW_RECOMMOND_BOOKS();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("tagId", typeId);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        ApiResponse<BookListData> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<BookListData>>() {}.getType());
        } catch (Exception e) {
            StatUploader.uploadErrToServer(request, ErrorUtils.getStackTrace(e));
            throw e;
        }

        throwOnBadResult(result, excpTag);
        BookListData dataList = result.getData();
        return dataList.toLstBook();
    }

    /**
     * No parameters are sent; the empty map still goes to requestWithConfig.
     */
    public BookCollection getHomeTimeBooks() throws Exception {
        BaseRequest request = ApiEndpoints.GET_HOME_TIME_BOOKS();
        String url2Push = request.getUrl();

        HashMap<String, Object> params = new HashMap<>();

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        ApiResponse<BookListData> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<BookListData>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(result, excpTag);
        BookListData dataList = result.getData();
        return dataList.toLstBook();
    }

    /**
     * Requests a download key for one book, with IdType 0 and the book's own id. A blank key is
     * raised as SessionException, whose message embeds the blank value.
     */
    public String getBookDownloadKey(Book book) throws Exception {
        BaseRequest request = ApiEndpoints.GET_BOOK_DOWNLOAD_KEY();
        String url2Download = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("Id", book.getBookID());
        params.put("IdType", 0);

        String excpTag = url2Download.substring(url2Download.lastIndexOf("/") + 1);
        ApiResponse<BookKey> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<BookKey>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(result, excpTag);
        String bookKey = result.getData().getKey();
        if (StringUtil.isEmpty(bookKey)) {
            throw new SessionException("book key[" + bookKey + "] Invalid");
        }
        return bookKey;
    }

    /**
     * Same endpoint, with IdType 1 and the caller's bookIds string as Id. The key is checked for
     * emptiness before the whole BookKey is converted with toNewKeyModel.
     */
    public BookInfo3 getBookDownloadKeyModel(Book book, String bookIds) throws Exception {
        BaseRequest request = ApiEndpoints.GET_BOOK_DOWNLOAD_KEY();
        String url2Download = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("Id", bookIds);
        params.put("IdType", 1);

        String excpTag = url2Download.substring(url2Download.lastIndexOf("/") + 1);
        ApiResponse<BookKey> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<BookKey>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(result, excpTag);
        BookKey bookKey = result.getData();
        String keyStr = bookKey.getKey();
        if (StringUtil.isEmpty(keyStr)) {
            throw new SessionException("book key[" + keyStr + "] Invalid");
        }
        return bookKey.toNewKeyModel();
    }

    /**
     * Sends the id list object itself under BookIds, not a joined string. A null or empty info
     * list is raised as "data empty", so a successful call never returns an empty list.
     */
    public List<BookInfoV2> getUpdateFlags(List<String> ids) throws Exception {
        BaseRequest request = ApiEndpoints.GET_UPDATE_FLAG();
        String url2Download = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("BookIds", ids);

        String excpTag = getFileNameFromUrl(url2Download);
        ApiResponse<InfoList> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<InfoList>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(result, excpTag);
        List<BookInfoV2> lstBookInfo = result.getData().getInfos();
        if (lstBookInfo == null || lstBookInfo.size() == 0) {
            throw new KeyedException(excpTag, "data empty");
        }
        return lstBookInfo;
    }

    /**
     * The path given to toMainUrl already carries an "/Api/Book/" prefix, yet the error tag is
     * still just the last segment. lastTime is sent as decimal text.
     */
    public List<BookChapter> getChaptersByLastUpdateTime(String bookId, long lastTime) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("LastUpdateTime", String.valueOf(lastTime));

        String mainUrl = toMainUrl("/Api/Book/GetChaptersByLastUpdateTime");
        String excpTag = mainUrl.substring(mainUrl.lastIndexOf("/") + 1);
        ResultWrapper<List<BookChapter>> result;
        try {
            Type rType = new TypeToken<ResultWrapper<List<BookChapter>>>() {}.getType();
            result = postJson(mainUrl, params, rType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        if (result == null) {
            throw new KeyedException(excpTag, "data convert exception");
        }
        return result.getReturnJSON();
    }

    /**
     * Posts the caller's map unchanged to the VIP order-creation path under /Api/Order and returns
     * the order fields from getReturnJSON.
     */
    public Map<String, String> buildJwtToken(Map<String, String> params) throws Exception {
        String mainUrl = toMainUrl("/Api/Order/CreateWechatPayVipOrder");
        String excpTag = mainUrl.substring(mainUrl.lastIndexOf("/") + 1);
        ResultWrapper<Map<String, String>> respModel;
        try {
            Type rType = new TypeToken<ResultWrapper<Map<String, String>>>() {}.getType();
            respModel = postJson(mainUrl, params, rType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        if (respModel == null) {
            throw new KeyedException(excpTag, "data convert exception");
        }
        // The status must be present and not "0" after trimming, so values such as "1" or "2"
        // pass. A failing status raises KeyedException carrying the server's message.
        if (StringUtil.isEmpty(respModel.getStatus()) || "0".equals(respModel.getStatus().trim())) {
            throw new KeyedException(excpTag, respModel.getMessage());
        }
        Map<String, String> infoMap = respModel.getReturnJSON();
        // An empty or null map is also a failure, so success always returns at least one entry.
        if (infoMap == null || infoMap.size() == 0) {
            throw new KeyedException(excpTag, "data empty");
        }
        return infoMap;
    }

    /**
     * Loads the user's liked books. A null or empty list is raised as "data empty" rather than
     * returned.
     */
    public List<BookSummary> getUserLoveBooks(String userId) throws Exception {
        BaseRequest request = ApiEndpoints.GET_USER_LOVE_BOOKS();
        String url2Download = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("UserId", userId);

        String excpTag = getFileNameFromUrl(url2Download);
        ApiResponse<BookList> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<BookList>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(result, excpTag);
        List<BookSummary> lstBooks = result.getData().getBooks();
        if (lstBooks == null || lstBooks.size() == 0) {
            throw new KeyedException(excpTag, "data empty");
        }
        return lstBooks;
    }

    /**
     * Builds the URL from the main host plus a fixed path carrying isNew=1 and sends an empty map
     * by GET. The reply's extend info becomes a ServerConfigModel.
     */
    public ServerConfigModel fetchShowSearchConfig() throws Exception {
        Map<String, Object> params = new HashMap<>();
        String url = ApiClient.getMainHost() + "/GoodBooks/testservices/IsShowAlipayByIP.aspx?isNew=1";
        ResultWrapper<Object> model = getJsonWithParams(url, params, new TypeToken<ResultWrapper<Object>>() {}.getType());
        // Without the +1 used elsewhere, this tag keeps the leading slash and the query string,
        // e.g. "/Page.aspx?isNew=1".
        String excpTag = url.substring(url.lastIndexOf("/"));
        if (model == null) {
            throw new KeyedException(excpTag, "data convert exception");
        }
        String status = model.getStatus();
        status = StringUtil.replaceTrim_R_N(status);
        // Only a status of exactly "1" after replaceTrim_R_N passes; any other value throws with
        // the server message.
        if (!"1".equals(status)) {
            throw new KeyedException(excpTag, model.getMessage());
        }
        Map hashMap = model.getExtendInfo();
        ServerConfigModel info = new ServerConfigModel();
        // With no extend info, the model is returned just as constructed, and setIsShowSearch is
        // never called.
        if (hashMap == null) {
            return info;
        }
        String s = (String) hashMap.get("isShowSearch");
        s = StringUtil.toLowerCase(s);
        // isShowSearch is set only for the text "true" after lowercasing, so "TRUE" counts while
        // "1" or "yes" leave it unset.
        if (StringUtil.isNotEmpty(s) && "true".equals(s)) {
            info.setIsShowSearch(true);
        }
        return info;
    }

    /**
     * Hot tags come by GET with type=hot. The raw-text step lets an empty body be reported
     * separately from bad JSON.
     */
    public List<BookTagListItem> getHotTags() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("type", "hot");
        String mainUrl = ApiClient.toMainUrl("getTags");
        String excpTag = mainUrl.substring(mainUrl.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = getJsonWithParams(mainUrl, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }

        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(excpTag, "respStr is empty");
        }
        Type tagListType = new TypeToken<ResultWrapper<List<BookTagListItem>>>() {}.getType();
        ResultWrapper<List<BookTagListItem>> respModel = null;
        try {
            respModel = (ResultWrapper<List<BookTagListItem>>) JsonUtil.getGson().fromJson(respStr, tagListType);
        } catch (Exception e) {}
        if (respModel == null) {
            throw new KeyedException(excpTag, "data convert exception");
        }
        return respModel.getReturnJSON();
    }

    /**
     * Reads startChapter from the first map in the reply list. Returns the parsed number when
     * present and numeric, 0 when the key is missing, -1 when its value is empty, and -2 when it
     * will not parse, so "12" gives 12 and "abc" gives -2.
     */
    public int getStartChapter(String bookID) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("bookID", bookID);
        String mainUrl = ApiClient.toMainUrl("getBookStartChapter");
        String excpTag = mainUrl.substring(mainUrl.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = getJsonWithParams(mainUrl, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }

        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(excpTag, "respStr is empty");
        }
        Type tagListType = new TypeToken<ResultWrapper<List<Map<String, String>>>>() {}.getType();
        ResultWrapper<List<Map<String, String>>> respModel = null;
        try {
            respModel = (ResultWrapper<List<Map<String, String>>>) JsonUtil.getGson().fromJson(respStr, tagListType);
        } catch (Exception e) {}
        if (respModel == null) {
            throw new KeyedException(excpTag, "data convert exception");
        }
        String status = respModel.getStatus();
        status = StringUtil.replaceTrim_R_N(status);
        if (!"1".equalsIgnoreCase(status)) {
            throw new KeyedException(excpTag, respModel.getMessage());
        }
        List<Map<String, String>> dataList = respModel.getReturnJSON();
        // An empty or null list is an error here; it does not fall back to a default start
        // chapter.
        if (dataList == null || dataList.size() == 0) {
            throw new KeyedException(excpTag, "data empty");
        }
        Map<String, String> hashMap = dataList.get(0);
        if (!hashMap.containsKey("startChapter")) {
            return 0;
        }
        String start = hashMap.get("startChapter");
        if (StringUtil.isEmpty(start)) {
            return -1;
        }
        try {
            return Integer.parseInt(start);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Asks CheckBuyBookForUserID about this user and book. Returns true only when extend info has
     * isBuy equal to "true" in any case, and false when extend info is absent.
     */
    public boolean formatGoodBooksUrl(String userID, String bookID) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("userID", userID);
        params.put("bookID", bookID);
        String mainUrl = ApiClient.toMainUrl("CheckBuyBookForUserID");
        String excpTag = mainUrl.substring(mainUrl.lastIndexOf("/") + 1);
        String respStr;

        try {
            respStr = getJsonWithParams(mainUrl, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }

        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(excpTag, "respStr is empty");
        }
        Type tagListType = new TypeToken<ResultWrapper<Object>>() {}.getType();
        ResultWrapper<Object> respModel = null;
        try {
            respModel = (ResultWrapper<Object>) JsonUtil.getGson().fromJson(respStr, tagListType);
        } catch (Exception e) {}
        if (respModel == null) {
            throw new KeyedException(excpTag, "data convert exception");
        }
        Map<String, String> hashMap = respModel.getExtendInfo();
        if (hashMap == null) {
            return false;
        }
        String buyStr = (String) hashMap.get("isBuy");
        return "true".equalsIgnoreCase(buyStr);
    }

    /**
     * Errors are printed and swallowed, so null means either that no icons came back or that the
     * request failed.
     */
    public List<ChannelItem> getMenuIcons(String userId) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("UserId", userId);
        String mainUrl = toWebApiUrl("/Menu/FindMenuIcons");
        List<ChannelItem> lstMenuIcon = null;
        try {
            ResultWrapper<List<ChannelItem>> rst = postJson(mainUrl, params, new TypeToken<ResultWrapper<List<ChannelItem>>>() {}.getType());
            if (rst != null) {
                lstMenuIcon = rst.getReturnJSON();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lstMenuIcon;
    }

    /**
     * Buys chapters with coins or coupons. Returns a CoinPurchase holding one ContentBlock built
     * from the reply, plus the coin and coupon amounts charged.
     */
    public CoinPurchase purchaseChapters(Book book, String userId, List<String> lstId, String channelId, boolean isTail, boolean isAll) throws Exception {
        String bookID = book.getBookID();
        String bookFormat = book.getBookFormat();
        // The Buy event is reported with the book's request id before the request, so failed
        // purchases are reported too.
        TaskRunner.reportEvent(bookID, ActionType.Buy, book.getRequestId());
        Map<String, String> params = new HashMap<>();
        params.put("UserId", userId);
        params.put("ChannelId", channelId);
        params.put("BookId", bookID);
        StringBuffer bf = new StringBuffer();
        // Joins ids with commas and no trailing separator, so ["11", "12", "13"] becomes
        // "11,12,13" and an empty list sends an empty string.
        for (int i = 0, c = lstId.size(); i < c; i++) {
            bf.append(lstId.get(i));
            if (i != c - 1) {
                bf.append(",");
            }
        }
        params.put("ChapterIds", bf.toString());
        // IsVip carries isTail, while the user's own VIP state goes separately in IsVipUser.
        params.put("IsVip", "" + isTail);
        params.put("IsBuyAll", "" + isAll);
        VipMembership membership = AppPreferences.getVipInfo();
        // A stored membership with a positive getVipFreeTime counts as VIP. No membership, or a
        // time of zero or less, sends "false".
        boolean isVip = membership != null && membership.getVipFreeTime() > 0;
        params.put("IsVipUser", "" + isVip);
        String url = toWebApiUrl("/User/PurchaseChapter");
        ResultWrapper<PurchaseResult> result;
        try {
            result = postJson(url, params, new TypeToken<ResultWrapper<PurchaseResult>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        if (result == null) {
            throw new Exception("result is null");
        }
        PurchaseResult purchaseResult = result.getReturnJSON();
        String msg = StringUtil.replaceTrim_R_N(result.getMessage());
        // The balance check runs before the null-payload check. Status "1003", or a message
        // containing the insufficient-balance phrase, raises ParseException even when no purchase
        // data came back.
        if ("1003".equals(result.getStatus()) || msg.contains("余额不足")) {
            throw new ParseException(msg);
        }
        if (purchaseResult == null) {
            // A missing payload with any other status is a plain Exception carrying the server
            // message.
            throw new Exception("章节内容获取失败，msg=" + result.getMessage());
        }
        try {
            // The coin and coupon balances from the reply are written into the cached user info,
            // with the coupon stored as text in extra1. Failures here are printed and ignored, so
            // the bought content is still returned.
            UserInfo2 info2 = AppPreferences.getUserInfo();
            if (info2 != null) {
                info2.setAndroidGoldNum(purchaseResult.getCoin());
                info2.setExtra1("" + purchaseResult.getCoupon());
                AppPreferences.setUserInfo2(info2, "BookService");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<ContentBlock> contentlist = new ArrayList<>();
        ContentBlock chapterContentItem = new ContentBlock();
        chapterContentItem.setID(purchaseResult.getChapterId());
        chapterContentItem.setContent(purchaseResult.getContent());
        // For books whose trimmed format is "cartoon" in any case, the content becomes the JSON
        // array of image entries, or null when the reply has no images. Text content is therefore
        // never kept for cartoon books.
        boolean isCartoon = (StringUtil.isNotEmpty(bookFormat) && "cartoon".equalsIgnoreCase(bookFormat.trim()));
        if (isCartoon) {
            if (purchaseResult.getImgs() != null && purchaseResult.getImgs().size() > 0) {
                chapterContentItem.setCartoonList(purchaseResult.getImgs());
                chapterContentItem.setContent(JsonUtil.getGson().toJson(purchaseResult.getImgs()));
            } else {
                chapterContentItem.setContent(null);
            }
        }
        contentlist.add(chapterContentItem);
        CoinPurchase coinPurchase = new CoinPurchase();
        coinPurchase.setContentlist(contentlist);
        coinPurchase.setBuyCoupon(purchaseResult.getBuyCoupon());
        coinPurchase.setBuyCoin(purchaseResult.getBuyCoin());
        // The recorded amount is coins plus coupons, e.g. 30 coins and 20 coupons give 50. A
        // purchase with both at zero writes no record.
        int buyPrice = coinPurchase.getBuyCoin() + coinPurchase.getBuyCoupon();
        if (buyPrice > 0) {
            try {
                String fromSource = book.getFromSource();
                // Source defaults to "0" when empty, and the source time falls back to the current
                // time when the book has none. Errors are printed so the purchase result is
                // unaffected.
                if (StringUtil.isEmpty(fromSource)) {
                    fromSource = "0";
                }
                Map<String, String> fromMap = book.getFromMap();
                String sourceTime = book.getBookSF() != null ? book.getBookSF().getTime() : null;
                if (StringUtil.isEmpty(sourceTime)) {
                    sourceTime = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                }
                PurchaseRecord purchaseRecord = PurchaseRecord.createByBuy3(book.getBookID(), fromSource, fromMap);
                purchaseRecord.setGold(buyPrice);
                purchaseRecord.setSourceDate(sourceTime);
                StatUploader.submit(purchaseRecord);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return coinPurchase;
    }

    /**
     * Fetches chapter content without buying. Any error is printed and swallowed, so null covers
     * both failure and an empty reply. The block's id is the requested chapterId, not one from the
     * reply.
     */
    public ContentBlock getChapterContent(String bookId, String userId, String chapterId, String channelId, String bookFormat) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("UserId", userId);
        params.put("BookId", bookId);
        params.put("ChapterId", chapterId);
        params.put("ChannelId", channelId);
        String url = toWebApiUrl("/User/FindChapterContent");
        ContentBlock contentBlock = null;
        try {
            ResultWrapper<PurchaseResult> rst = postJson(url, params, new TypeToken<ResultWrapper<PurchaseResult>>() {}.getType());
            PurchaseResult purchaseResult = null;
            if (rst != null) {
                purchaseResult = rst.getReturnJSON();
            }
            if (purchaseResult != null) {
                contentBlock = new ContentBlock();
                contentBlock.setContent(purchaseResult.getContent());
                contentBlock.setID(chapterId);

                // Same cartoon rule as in purchaseChapters: the image list replaces the text as
                // JSON, or content becomes null when there are no images.
                if (StringUtil.isNotEmpty(bookFormat) && "cartoon".equalsIgnoreCase(bookFormat.trim())) {
                    if (purchaseResult.getImgs() != null && purchaseResult.getImgs().size() > 0) {
                        contentBlock.setContent(JsonUtil.getGson().toJson(purchaseResult.getImgs()));
                        contentBlock.setCartoonList(purchaseResult.getImgs());
                    } else {
                        contentBlock.setContent(null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentBlock;
    }

    /**
     * Starts from buildCommonParams and adds the user and book ids. Parse errors are printed, then
     * reported as "data convert exception"; a valid wrapper may still yield a null payload.
     */
    public PurchaseResult purchaseFileBook(String userId, String bookID) throws Exception {
        Map<String, String> params = buildCommonParams();
        params.put("UserId", userId);
        params.put("BookId", bookID);

        String url2Push = toWebApiUrl("/User/PurchaseFileBook");
        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url2Push, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(excpTag, "respStr is empty");
        }
        ResultWrapper<PurchaseResult> respModel = null;
        try {
            Type pType = new TypeToken<ResultWrapper<PurchaseResult>>() {}.getType();
            respModel = (ResultWrapper<PurchaseResult>) JsonUtil.getGson().fromJson(respStr, pType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (respModel == null) {
            throw new KeyedException(excpTag, "data convert exception");
        }

        return respModel.getReturnJSON();
    }

    /**
     * Sends the id list as-is. An empty or null price list raises an Exception whose message joins
     * the tag and "data is null" with no separator.
     */
    public List<PriceItem> getChapterPreviews(List<String> ids) throws Exception {
        BaseRequest request = ApiEndpoints.GET_CHAPTER_PRE_VIEW();
        String url2Download = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("ids", ids);

        String excpTag = url2Download.substring(url2Download.lastIndexOf("/") + 1);
        ApiResponse<PriceList> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<PriceList>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(result, excpTag);
        List<PriceItem> lstBookInfo = result.getData().getPrcs();
        if (lstBookInfo == null || lstBookInfo.size() == 0) {
            throw new Exception(excpTag + "data is null");
        }
        return lstBookInfo;
    }

    /**
     * A blank id is rejected before any network call; from is sent only when non-empty.
     */
    public BookInfo getBookDetail(String bookId, String from) throws Exception {
        if (StringUtil.isEmpty(bookId)) {
            throw new Exception("loadBookInfoNew params bookId is null");
        }
        BaseRequest request = ApiEndpoints.GET_BOOK_DETAIL();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("BookId", bookId);
        if (StringUtil.isNotEmpty(from)) {
            params.put("from", from);
        }

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<BookInfo>>() {}.getType();

        ApiResponse<BookInfo> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    /**
     * Loads a featured tag page. Each BookTag2 is stamped with the response's getT value, so every
     * tag in one reply carries the same server time.
     */
    public HomePageData2 getJingxuanTagInfo(int tagId, int reqType, int freeTagId) throws Exception {
        BaseRequest request = ApiEndpoints.GET_JINGXUAN_TAG_INFO();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("TagId", tagId);
        params.put("ReqType", reqType);
        // freeTagId is sent only when positive, so 0 leaves it out of the request.
        if (freeTagId > 0) {
            params.put("freeTagId", freeTagId);
        }

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<HomePageData2>>() {}.getType();
        ApiResponse<HomePageData2> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        throwOnBadResult(result, excpTag);
        HomePageData2 data = result.getData();
        List<BookTag2> bookTag2s = data.getBookTags();
        if (bookTag2s != null && bookTag2s.size() > 0) {
            for (BookTag2 tag2 : bookTag2s) {
                tag2.setCurrentTime(result.getT());
            }
        }
        return data;
    }

    public HomePageData2 getJingxuanTagInfoById(String tagId, String id) throws Exception {
        BaseRequest request;
        // TitleItem.isRecommendId decides which of the two endpoint variants receives the same
        // TagId and Id parameters.
        if (TitleItem.isRecommendId(id)) {
            request = ApiEndpoints.GET_JINGXUAN_TAG_INFO_S_2();
        } else {
            request = ApiEndpoints.GET_JINGXUAN_TAG_INFO_S();
        }
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("TagId", tagId);
        params.put("Id", id);
        // For the "Free" tag in any case, freeTagId comes from the last hobby tag sent: woman
        // gives 5, publish gives 6, and man or any other value gives 4.
        if ("Free".equalsIgnoreCase(tagId)) {
            int hobbyTagId = AppPreferences.getHobbyLastSendTagId();
            int type = 4;
            if (hobbyTagId == HobbyTagEnum.man.getId()) {
                type = 4;
            } else if (hobbyTagId == HobbyTagEnum.woman.getId()) {
                type = 5;
            } else if (hobbyTagId == HobbyTagEnum.publish.getId()) {
                type = 6;
            }
            params.put("freeTagId", type);
        }

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<HomePageData2>>() {}.getType();
        ApiResponse<HomePageData2> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }

        throwOnBadResult(result, excpTag);
        HomePageData2 data = result.getData();
        List<BookTag2> bookTag2s = data.getBookTags();
        if (bookTag2s != null && bookTag2s.size() > 0) {
            for (BookTag2 tag2 : bookTag2s) {
                tag2.setCurrentTime(result.getT());
            }
        }
        return data;
    }

    public PrimaryTitles getPrimaryTitle(String tagId) throws Exception {
        BaseRequest request = ApiEndpoints.GET_PRIMARY_TITLE();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("TagId", tagId);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<PrimaryTitles>>() {}.getType();
        ApiResponse<PrimaryTitles> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    public SecondaryTitle getAdvertContent(int taskType) throws Exception {
        // Requests the advert with type 1 and returns the ad held in the AdHolder payload;
        // transport errors are wrapped with the endpoint tag.
        BaseRequest request = ApiEndpoints.GET_ADVERT_CONTENT();
        String url2download = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("type", 1);

        String excpTag = url2download.substring(url2download.lastIndexOf("/") + 1);
        Type holderType = new TypeToken<ApiResponse<AdHolder>>() {}.getType();
        ApiResponse<AdHolder> response;
        try {
            response = requestWithConfig(request, params, holderType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        throwOnBadResult(response, excpTag);

        return response.getData().getAd();
    }

    /**
     * Same as getJingxuanTagInfo, but with its own endpoint and TagId fixed at 3.
     */
    public HomePageData2 getFreeJingxuanTagInfo(int reqType, int freeTagId) throws Exception {
        BaseRequest request = ApiEndpoints.GET_JINGXUAN_TAG_INFO_BY_FREE();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("TagId", 3);
        params.put("ReqType", reqType);
        if (freeTagId > 0) {
            params.put("freeTagId", freeTagId);
        }

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<HomePageData2>>() {}.getType();
        ApiResponse<HomePageData2> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        throwOnBadResult(result, excpTag);
        HomePageData2 data = result.getData();
        List<BookTag2> bookTag2s = data.getBookTags();
        if (bookTag2s != null && bookTag2s.size() > 0) {
            for (BookTag2 tag2 : bookTag2s) {
                tag2.setCurrentTime(result.getT());
            }
        }
        return data;
    }

    /**
     * Three paged tag-book calls share one parameter set (BookTagId, PageIndex, 25 per page) and
     * differ only in endpoint: the regular one here, then the free one and the second free variant
     * below.
     */
    public BookPage getBookTagBooks(String bookTagId, int pageIndex) throws Exception {
        BaseRequest request = ApiEndpoints.GET_BOOKS_BY_BOOK_TAG();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("BookTagId", bookTagId);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 25);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<BookPage>>() {}.getType();
        ApiResponse<BookPage> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    public BookPage getFreeBookTagBooks(String bookTagId, int pageIndex) throws Exception {
        // Free-book variant of the tag listing, with identical parameters and BookPage parsing.
        BaseRequest request = ApiEndpoints.GET_BOOKS_BY_BOOK_TAG_By_FREE();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("BookTagId", bookTagId);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 25);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<BookPage>>() {}.getType();
        ApiResponse<BookPage> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    public BookPage getFreeBookTagBooksExt(String bookTagId, int pageIndex) throws Exception {
        // Second free-book variant, again with identical parameters and BookPage parsing.
        BaseRequest request = ApiEndpoints.GET_BOOKS_BY_BOOK_TAG_By_FREE_2();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("BookTagId", bookTagId);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 25);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<BookPage>>() {}.getType();
        ApiResponse<BookPage> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    /**
     * The VIP library's categories for an audience (the hobby tag id).
     */
    public List<com.pelverix.model.Category> getVipCategories(int audience) throws Exception {
        BaseRequest request = ApiEndpoints.GET_VIP_CATEGORIES();
        Map<String, Object> params = new HashMap<>();
        params.put("Audience", audience);
        Type type = new TypeToken<ApiResponse<List<com.pelverix.model.Category>>>() {}.getType();
        ApiResponse<List<com.pelverix.model.Category>> result = requestWithConfig(request, params, type);
        // The tag is a fixed string rather than taken from the URL. With no try block, transport
        // errors propagate unwrapped.
        throwOnBadResult(result, "get_vip_categories");
        return result.getData();
    }

    /**
     * One page (20 books) of a VIP category, filtered by writing status and audience, in the
     * given order; an empty category id means all categories.
     */
    public ResultData getVipBooksByCategory(String categoryId, int bookStatus, int order, int audience, int pageIndex) throws Exception {
        BaseRequest request = ApiEndpoints.GET_VIP_BOOKS_BY_CATEGORY();
        Map<String, Object> params = new HashMap<>();
        // categoryId is passed through unchanged, so the empty string reaches the server as-is.
        params.put("CategoryId", categoryId);
        params.put("BookStatus", bookStatus);
        params.put("Order", order);
        params.put("Audience", audience);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 20);
        Type type = new TypeToken<ApiResponse<ResultData>>() {}.getType();
        ApiResponse<ResultData> result = requestWithConfig(request, params, type);
        throwOnBadResult(result, "get_vip_books_by_category");
        return result.getData();
    }

    /**
     * Reads sourceType.vipReqType directly, so a null sourceType throws NullPointerException
     * before any request is made.
     */
    public ResultData getVipBooksByConditions(int pageIndex, SourceType sourceType, String key) throws Exception {
        BaseRequest request = ApiEndpoints.GET_VIP_BOOKS_BY_CONDITIONS();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("Key", key);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 20);
        params.put("VIPReqType", sourceType.vipReqType);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<ResultData>>() {}.getType();
        ApiResponse<ResultData> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    /**
     * Filters by recharge type, writing status, order and a word-count range sent as
     * StartWordCount and EndWordCount, 20 per page. A null chargeType or bookStatus fails with
     * NullPointerException before sending.
     */
    public TaggedBookList getBooksByCategory(String categoryId, String tagId, int pageIndex, ChargeType chargeType, BookStatus bookStatus, int order, int startWorkNum, int endWorkNum) throws Exception {
        BaseRequest request = ApiEndpoints.GET_BOOKS_BY_CATEGORY();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("CategoryId", categoryId);
        params.put("TagId", tagId);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 20);
        params.put("BookRechargeType", chargeType.rechargeType);
        params.put("WritingStatus", bookStatus.writingStatus);
        params.put("Order", order);
        params.put("StartWordCount", startWorkNum);
        params.put("EndWordCount", endWorkNum);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<TaggedBookList>>() {}.getType();
        ApiResponse<TaggedBookList> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    /**
     * Paged at 20, with the request kind taken from bookReqType.reqType; a null enum fails before
     * sending.
     */
    public ResultData getBooksByReqType(BookReqType bookReqType, String key, int pageIndex) throws Exception {
        BaseRequest request = ApiEndpoints.GET_BOOKS_BY_REQ_TYPE();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("Key", key);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 20);
        params.put("BookReqType", bookReqType.reqType);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<ResultData>>() {}.getType();
        ApiResponse<ResultData> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    /**
     * Sends the id list under Ids and returns the counts list from the DicList payload.
     */
    public List<BookNumInfo> getChapterDiscussCounts(List<String> idList) throws Exception {
        BaseRequest request = ApiEndpoints.GET_CHAPTER_DISCUSS_COUNT();
        String url2Download = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("Ids", idList);

        String excpTag = url2Download.substring(url2Download.lastIndexOf("/") + 1);
        ApiResponse<DicList> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<DicList>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(result, excpTag);
        return result.getData().getDics();
    }

    /**
     * The reply body is never read; the method returns true whenever no exception is raised, so it
     * never returns false.
     */
    public boolean addReadTime(String messageId, List<ReadLog> logs) throws Exception {
        BaseRequest request = ApiEndpoints.ADD_READ_TIME();
        String url2Download = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("items", logs);
        params.put("MessageId", messageId);

        String excpTag = url2Download.substring(url2Download.lastIndexOf("/") + 1);
        ApiResponse<Object> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<Object>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(result, excpTag);
        return true;
    }

    /**
     * Sends the client version string and returns the update check payload.
     */
    public VersionCheckResult getAppUpdate(String version) throws Exception {
        BaseRequest request = ApiEndpoints.GET_APP_UPDATE();
        String url2Download = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("version", version);

        String excpTag = url2Download.substring(url2Download.lastIndexOf("/") + 1);
        ApiResponse<VersionCheckResult> result;
        try {
            result = requestWithConfig(request, params, new TypeToken<ApiResponse<VersionCheckResult>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    /**
     * Paged at 25, and transport errors are wrapped in KeyedException.
     */
    public ResultData getVipZoneRankList(String id, int pageIndex) throws Exception {
        BaseRequest request = ApiEndpoints.GET_VIP_ZONE_RANK_LIST();
        String url2Push = request.getUrl();

        Map<String, Object> params = new HashMap<>();
        params.put("ID", id);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 25);

        String excpTag = url2Push.substring(url2Push.lastIndexOf("/") + 1);
        Type novelType = new TypeToken<ApiResponse<ResultData>>() {}.getType();
        ApiResponse<ResultData> result;
        try {
            result = requestWithConfig(request, params, novelType);
        } catch (Exception e) {
            throw new KeyedException(excpTag, e);
        }
        throwOnBadResult(result, excpTag);
        return result.getData();
    }

    /**
     * Paged at 50; keyword is included only when non-empty, so a blank keyword lists without a
     * filter key.
     */
    public ResultData getUploadBooks(String keyword, int pageIndex) throws Exception {
        BaseRequest request = ApiEndpoints.GET_UPLOAD_BOOK();
        String excpTag = getFileNameFromUrl(request.getUrl());
        Map<String, Object> params = new HashMap<>();
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 50);
        if (StringUtil.isNotEmpty(keyword)) {
            params.put("keyword", keyword);
        }
        ApiResponse<ResultData> resultData;
        try {
            resultData = requestWithConfig(request, params, new TypeToken<ApiResponse<ResultData>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(resultData, excpTag);
        return resultData.getData();
    }

    public ResultData getCollectedBooks(int pageIndex) throws Exception {
        // Paged at 50 with no other parameters.
        BaseRequest request = ApiEndpoints.GET_COLLECTED_BOOK();
        Map<String, Object> params = new HashMap<>();
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 50);
        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<ResultData> resultData;
        try {
            resultData = requestWithConfig(request, params, new TypeToken<ApiResponse<ResultData>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(resultData, excpTag);
        return resultData.getData();
    }

    /**
     * A Collect event is reported only for type 1 with optType 1, and before the request. The raw
     * ApiResponse token parses the body without a payload type. Returns true or throws.
     */
    public boolean addOrRemoveFavourite(String id, int type, int optType) throws Exception {
        BaseRequest request = ApiEndpoints.ADD_OR_REMOVE_MYFAVOURITE();
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("type", type);
        params.put("optType", optType);
        String excpTag = getFileNameFromUrl(request.getUrl());
        if (type == 1 && optType == 1) {
            TaskRunner.reportEvent(id, ActionType.Collect, null);
        }
        ApiResponse<Object> resultData;
        try {
            resultData = requestWithConfig(request, params, new TypeToken<ApiResponse>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(resultData, excpTag);
        return true;
    }

    public ShelfInfo getBookShelfTag() throws Exception {
        // Platform is fixed at 1.
        BaseRequest request = ApiEndpoints.GET_BOOK_SHELF_TAG();
        Map<String, Object> params = new HashMap<>();
        params.put("Platform", 1);
        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<ShelfInfo> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<ShelfInfo>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(response, excpTag);
        return response.getData();
    }

    // 签到推荐
    public List<BookSummary> getSignRecommendBooks() throws Exception {
        // Sends an empty map and returns the book list from the ResultData payload.
        BaseRequest request = ApiEndpoints.GET_SIGNRECOMMEND_ATIONS();
        HashMap<String, Object> params = new HashMap<>();
        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<ResultData> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<ResultData>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(response, excpTag);
        return response.getData().getBooks();
    }

    public List<BannerItem> getBookshelfBanners() throws Exception {
        // Sends an empty map and returns the banner list from the BannerList payload.
        BaseRequest request = ApiEndpoints.GET_BOOKSHELF_BANNER();
        HashMap<String, Object> params = new HashMap<>();
        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<BannerList> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<BannerList>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(response, excpTag);
        return response.getData().getBanners();
    }

    public List<BookTag> getPinterestBookTags(int choosedTagID, int type) throws Exception {
        // Only TagId is sent.
        BaseRequest request = ApiEndpoints.GET_PINT_EREST();
        Map<String, Object> params = new HashMap<>();
        params.put("TagId", choosedTagID);
        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<BookTagList> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<BookTagList>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(response, excpTag);
        return response.getData().getBookTags();
    }

    public RewardRankInfo getBookAwardInfo(String bookId, boolean requestTotal) throws Exception {
        // onlyUserTotal is added only when requestTotal is true, so false leaves the key out
        // rather than sending false.
        BaseRequest request = ApiEndpoints.GET_BOOK_AWARD_INFO();
        Map<String, Object> params = new HashMap<>();
        params.put("bookId", bookId);
        if (requestTotal) {
            params.put("onlyUserTotal", true);
        }
        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<RewardRankInfo> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<RewardRankInfo>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(response, excpTag);
        return response.getData();
    }

    public BookResult getBookAwardList(String bookId, boolean onlyTop3, int pageIndex, int pageSize) throws Exception {
        // onlyTop3 is sent only when true; paging values are passed through unchanged.
        BaseRequest request = ApiEndpoints.GET_BOOK_AWARD_LIST();
        Map<String, Object> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        if (onlyTop3) {
            params.put("onlyTop3", true);
        }
        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<BookResult> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<BookResult>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(response, excpTag);
        return response.getData();
    }

    /**
     * Checks the reply itself instead of calling throwOnBadResult. A null reply raises
     * KeyedException and code 1003 raises ParseException. Status 200 or 304 returns the data, and
     * any other status returns null, so null here means a non-success status.
     */
    public Map<String, String> rewardBook(String bookId, String configId) throws Exception {
        BaseRequest request = ApiEndpoints.REWARD();
        Map<String, Object> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("configId", configId);
        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<Map<String, String>> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<Map<String, String>>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        if (response == null) {
            throw new KeyedException(excpTag, excpTag + " : result is empty");
        }
        if (response.getCode() == 1003) {
            throw new ParseException("余额不足");
        }
        if (response.getStatus() == 200 || response.getStatus() == 304) {
            return response.getData();
        } else {
            return null;
        }
    }

    public BookCollection getBuiltInBooks(int amount) throws Exception {
        BaseRequest request = ApiEndpoints.GET_BUILT_IN_BOOK();
        Map<String, Object> params = new HashMap<>();
        // The amount argument is sent under the key tagId.
        params.put("tagId", amount);

        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<BookListData> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<BookListData>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }

        throwOnBadResult(response, excpTag);
        BookListData dataList = response.getData();
        return dataList.toLstBook();
    }

    public String receiveLinkCode(String cdkey) throws Exception {
        // Redeems the code and returns the book id from the payload, or null when the payload is
        // absent.
        BaseRequest request = ApiEndpoints.POST_RECEIVE_LIN_QUE();
        Map<String, Object> params = new HashMap<>();
        params.put("Code", cdkey);

        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<BookAccessInfo> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<BookAccessInfo>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(response, excpTag);
        return response.getData() != null ? response.getData().getBookId() : null;
    }

    public List<TagBook> getHobbyRecommendBooks() throws Exception {
        // Passes null instead of a parameter map, and checks the reply with validateResponse
        // against the request rather than with a URL tag.
        BaseRequest request = ApiEndpoints.GET_HOBBY_RECOMMEND_BOOKS();
        ApiResponse<TagBookList> response;
        try {
            response = requestWithConfig(request, null, new TypeToken<ApiResponse<TagBookList>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        validateResponse(response, request);
        return response.getData().getTagBooks();
    }

    public List<BookTag2> getPreferentialCards(int tagId) throws Exception {
        BaseRequest request = ApiEndpoints.GET_PREFERENTIAL_CARDS();
        ApiResponse<TagGroup2> response;
        try {
            Map<String, Object> params = new HashMap<>();
            // The tagId argument goes out under the key tagType.
            params.put("tagType", tagId);
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<TagGroup2>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        validateResponse(response, request);
        return response.getData().getTags();
    }

    public BookCollection getAppTypeBooks() throws Exception {
        // Sends an empty map and converts BookListData with toLstBook.
        BaseRequest request = ApiEndpoints.GET_APP_TYPE_BOOKS();
        HashMap<String, Object> params = new HashMap<>();
        String excpTag = getFileNameFromUrl(request.getUrl());
        ApiResponse<BookListData> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<BookListData>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        throwOnBadResult(response, excpTag);
        BookListData dataList = response.getData();
        return dataList.toLstBook();
    }

    // 获取书的限免时间
    public String getBookFreeExpireTime(String bookId) throws Exception {
        BaseRequest request = ApiEndpoints.GET_BOOK_FREE();
        Map<String, Object> params = new HashMap<>();
        params.put("bookId", bookId);
        ApiResponse<BookAccessInfo> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<BookAccessInfo>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        validateResponse(response, request);
        String expire = response.getData().getExpire();
        //expire (str):过期时间， 如果为null,表示该书不是限免
        if (StringUtil.isEmpty(expire)) {
            //返回null,代表该书非限免
            return null;
        }
        // The expiry text is parsed with the yyyy-MM-dd HH:mm:ss pattern and returned as epoch
        // milliseconds in decimal text, comparable with System.currentTimeMillis().
        long time = DateUtil2.getMillonsByDateStr(expire, "yyyy-MM-dd HH:mm:ss");
        return String.valueOf(time);
    }

    public BookPager searchRecommendBooks(String keyword) throws Exception {
        // Sends the keyword as keyWord and returns the BookPager payload once validateResponse has
        // checked it.
        BaseRequest request = ApiEndpoints.BOOK_SEARCH_RECOMMEND_BOOKD();
        Map<String, Object> params = new HashMap<>();
        params.put("keyWord", keyword);
        ApiResponse<BookPager> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<BookPager>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        validateResponse(response, request);
        return response.getData();
    }

    public ResultData searchTagBooks(String keyWords, int pageIndex) throws Exception {
        // Paged at 20 with KeyWords, checked by validateResponse.
        BaseRequest request = ApiEndpoints.SEARCH_TAG_BOOKS();
        Map<String, Object> params = new HashMap<>();
        params.put("PageIndex", pageIndex);
        params.put("PageSize", 20);
        params.put("KeyWords", keyWords);
        ApiResponse<ResultData> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<ResultData>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        validateResponse(response, request);
        return response.getData();
    }

    // 领取小说的限免
    public ClaimResult receiveFreeBook(String bookId) throws Exception {
        BaseRequest request = ApiEndpoints.SEARCH_RECEIVE_FREE_BOOKS();
        Map<String, Object> params = new HashMap<>();
        params.put("BookId", bookId);
        ApiResponse<ClaimResult> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<ClaimResult>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        // The tag is computed only after the request returns, since it is needed just for the
        // error paths below.
        String excpTag = getFileNameFromUrl(request.getUrl());
        if (response == null) {
            throw new KeyedException(excpTag, excpTag + " : result is empty");
        }
        int resultCode = response.getCode();
        // The code is checked before the status: 3001 raises CancelException, and 1001 returns the
        // result built by ClaimResult.createRepeatRFB instead of throwing.
        if (resultCode == 3001) {
            throw new CancelException();
        }
        if (resultCode == 1001) {
            return ClaimResult.createRepeatRFB();
        }

        // Status 200 or 304 returns the payload even if it is null. 201 throws the server message,
        // and 202 throws a fixed message. Other statuses throw "data empty" when there is no
        // payload, or otherwise the status number as text.
        if (response.getStatus() == 200 || response.getStatus() == 304) {
            return response.getData();
        } else if (response.getStatus() == 201) {
            throw new Exception(response.getMsg());
        } else if (response.getStatus() == 202) {
            throw new Exception("[202] 服务器打盹了");
        } else if (response.getData() == null) {
            throw new KeyedException(excpTag, "data empty");
        } else {
            throw new Exception("" + response.getStatus());
        }
    }

    public UserListResult searchTopUploadBooks(String keywords) throws Exception {
        // Sends keywords and returns the UserListResult payload after validateResponse.
        BaseRequest request = ApiEndpoints.GET_TOP_UPLOAD_BOOKS();
        Map<String, Object> params = new HashMap<>();
        params.put("keywords", keywords);
        ApiResponse<UserListResult> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<UserListResult>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        validateResponse(response, request);
        return response.getData();
    }

    public ContentBlock getAdvertUserChapterContent(String bookID, String chapterId) throws Exception {
        // The returned block's id is set to the requested chapterId, because the payload is
        // stamped with it; a null payload is returned as null.
        BaseRequest request = ApiEndpoints.GET_ADVERT_USER_CHAPTER_CONTENT();
        Map<String, Object> params = new HashMap<>();
        params.put("BookId", bookID);
        params.put("ChapterId", chapterId);

        ApiResponse<ContentBlock> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<ContentBlock>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        validateResponse(response, request);
        ContentBlock data = response.getData();
        if (data != null) {
            data.setID(chapterId);
        }
        return data;
    }

    public boolean isRemoveAdByBookId(String bookId) throws Exception {
        BaseRequest request = ApiEndpoints.IS_REMOVE_AD_BY_BOOK_ID();
        Map<String, Object> params = new HashMap<>();
        params.put("BookId", bookId);

        ApiResponse<Map<String, Object>> response;
        try {
            response = requestWithConfig(request, params, new TypeToken<ApiResponse<Map<String, Object>>>() {}.getType());
        } catch (Exception e) {
            throw e;
        }
        validateResponse(response, request);
        Map<String, Object> data = response.getData();
        // Returns true only when isRemove exists and its trimmed text equals "true" in any case,
        // so Boolean true or " TRUE " give true. A missing key, a null value or a null payload
        // gives false.
        if (data != null) {
            if (data.containsKey("isRemove")) {
                Object isRemove = data.get("isRemove");
                if (isRemove != null) {
                    String value = isRemove.toString().trim();
                    return value.equalsIgnoreCase("true");
                }
            }
        }
        return false;
    }
}
