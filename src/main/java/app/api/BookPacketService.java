package app.api;

import com.google.gson.reflect.TypeToken;
import com.pelverix.model.ApiRequest;
import com.pelverix.model.ApiResponse;
import com.pelverix.model.BookCountResult;
import com.pelverix.model.ExPage;
import com.pelverix.model.RechargePackage;
import com.pelverix.model.RewardList;
import com.pelverix.model.SeriesInfo;
import com.pelverix.model.SpecialBookDetail;
import com.pelverix.model.SpecialTag;
import com.pelverix.model.UserManager;
import com.pelverix.model.WritePostRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import enums.SearchType;

/**
 * The endpoints of the user's own books and book lists (书单): uploads and their status, the
 * series lists, handing and buying books, rewards, vip levels and sign models. Reads are GETs of
 * the app host, writes JWT POSTs; each returns the reply's data or throws a KeyedException.
 */
public class BookPacketService extends ApiClient {

    /**
     * Rewards the uploader of a book with gold from the user's balance.
     */
    public Boolean rewardBook(String bookId, String userId, int gold) throws Exception {
        return requestOk(new WritePostRequest("reward_upload_book"), params("bookId", bookId, "userId", userId, "gold", gold));
    }

    public ExPage getChapterByIndex(String bookId, int chapterIndex) throws Exception {
        return requestData(new ApiRequest("/get_chapter_by_index"), params("bookId", bookId, "chapterIndex", chapterIndex),
                ExPage.class);
    }

    /**
     * One page of the book lists of a kind (created or collected); with a user id, that user's.
     */
    public UserManager loadSeriesPage(SearchType listType, int page, String userId) throws Exception {
        return requestData(new ApiRequest("/get_user_series"), params("type", listType.name(), "pageIndex", page, "userId", userId),
                UserManager.class);
    }

    /**
     * The book lists of a group, of the kind named by shelfType ("create", "favourited", ...).
     */
    public List<SeriesInfo> loadSeriesList(int groupId, String shelfType, String userName) throws Exception {
        return requestData(new ApiRequest("/get_series_list"),
                params("groupId", groupId, "type", shelfType, "userName", userName),
                new TypeToken<List<SeriesInfo>>() {}.getType());
    }

    public List<RechargePackage> getVipLevels() throws Exception {
        return requestData(new ApiRequest("/get_vip_levels"), null, new TypeToken<List<RechargePackage>>() {}.getType());
    }

    public List<Object> getSignFixedModels() throws Exception {
        return requestData(new ApiRequest("/get_sign_fixed_models"), null, new TypeToken<List<Object>>() {}.getType());
    }

    /**
     * Which of the files, a JSON list of their MD5s, the server already holds: MD5 to status.
     */
    public Map<String, String> checkUploadStatus(String md5Json, String userName) throws Exception {
        return requestData(new WritePostRequest("check_upload_status"), params("md5s", md5Json, "userName", userName),
                new TypeToken<HashMap<String, String>>() {}.getType());
    }

    /**
     * Hands a book in to the user's collection (收藏).
     */
    public boolean handBook(String bookId, String userName) throws Exception {
        return requestOk(new WritePostRequest("hand_book"), params("bookId", bookId, "userName", userName));
    }

    /**
     * Creates a book list as a multipart form: title its name, author its description, intro the
     * JSON of its books ([{"bookID", "status"}]); a book file goes with it when one is given.
     */
    public Boolean uploadBook(String title, String author, String intro, String userName, File bookFile) throws Exception {
        Map<String, File> files = new HashMap<>();
        files.put("file", bookFile);
        String url = toMainUrl("/Api/Book/UploadBook");
        ApiResponse<?> resp = uploadFiles(files, url,
                params("title", title, "author", author, "intro", intro, "userName", userName), ApiResponse.class);
        throwOnBadResult(resp, getFileNameFromUrl(url));
        return true;
    }

    public RewardList loadRewardList(String bookId, int pageIndex) throws Exception {
        return requestData(new ApiRequest("/get_reward_list"), params("bookId", bookId, "pageIndex", pageIndex),
                RewardList.class);
    }

    /**
     * Buys an uploaded book for gold.
     */
    public boolean buyBook(int gold, String bookId, String userName) throws Exception {
        return requestOk(new WritePostRequest("buy_upload_book"), params("gold", gold, "bookId", bookId, "userName", userName));
    }

    public List<SpecialTag> getSpecialTags(String type) throws Exception {
        return requestData(new ApiRequest("/get_special_tags"), params("type", type),
                new TypeToken<List<SpecialTag>>() {}.getType());
    }

    /**
     * One page (pageSize is the page index) of the book lists in an order (userId) and of a tag
     * (token, "" for all).
     */
    public BookCountResult queryBookCount(int userId, String token, int pageSize) throws Exception {
        return requestData(new ApiRequest("/query_book_count"), params("userId", userId, "token", token, "pageSize", pageSize),
                BookCountResult.class);
    }

    /**
     * A book list's page: its summary and books.
     */
    public SpecialBookDetail getBookStatus(String bookId) throws Exception {
        return requestData(new ApiRequest("/get_book_status"), params("bookId", bookId), SpecialBookDetail.class);
    }
}
