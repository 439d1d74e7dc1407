package app.api;

import com.google.gson.reflect.TypeToken;
import com.pelverix.model.ApiRequest;
import com.pelverix.model.BookClubCommentPage;
import com.pelverix.model.BookClubDetail;
import com.pelverix.model.BookClubDiscuss;
import com.pelverix.model.CategoryGroup;
import com.pelverix.model.HobbyCategory;
import com.pelverix.model.WritePostRequest;

import java.util.HashMap;
import java.util.List;

import loader.BookClubDataLoader;

/**
 * The book club (书吧) endpoints: the comment square and its pages, posts, replies and praise, the
 * categories of the library, and the user's unread community messages. Reads are GETs of the app
 * host, writes JWT POSTs; each returns the reply's data or throws a KeyedException.
 */
public class BookClubService extends ApiClient {

    public List<HobbyCategory> getHobbyCategories() throws Exception {
        return requestData(new ApiRequest("/get_hobby_categories"), null,
                new TypeToken<List<HobbyCategory>>() {}.getType());
    }

    public List<CategoryGroup> getCategoryGroups() throws Exception {
        return requestData(new ApiRequest("/get_category_groups"), null,
                new TypeToken<List<CategoryGroup>>() {}.getType());
    }

    /**
     * 书吧广场 comments, one page.
     */
    public BookClubCommentPage getCommentPage(int pageIndex) throws Exception {
        return requestData(new ApiRequest("/get_book_club_comments"), params("pageIndex", pageIndex),
                BookClubCommentPage.class);
    }

    public BookClubCommentPage getHotCommentPage(int sortType) throws Exception {
        return requestData(new ApiRequest("/get_book_club_hot_comments"), params("sortType", sortType),
                BookClubCommentPage.class);
    }

    public BookClubCommentPage getNewCommentPage(int sortType) throws Exception {
        return requestData(new ApiRequest("/get_book_club_new_comments"), params("sortType", sortType),
                BookClubCommentPage.class);
    }

    /**
     * One page of a book's comments in the order of the tab's loader.
     */
    public BookClubCommentPage getFilteredCommentPage(String bookId, BookClubDataLoader filter, int pageIndex) throws Exception {
        return requestData(new ApiRequest("/get_book_club_book_comments"),
                params("bookId", bookId, "sortType", filter.getType(), "pageIndex", pageIndex), BookClubCommentPage.class);
    }

    /**
     * One page of the seek posts in the order of the tab's loader.
     */
    public BookClubDetail getClubDetail(BookClubDataLoader filter, int pageIndex) throws Exception {
        return requestData(new ApiRequest("/get_book_club_posts"),
                params("sortType", filter.getType(), "pageIndex", pageIndex), BookClubDetail.class);
    }

    /**
     * A discussion's replies, one page; the first page also brings the discussion.
     */
    public BookClubDiscuss getDiscussDetail(String discussId, int actionType, int page) throws Exception {
        return requestData(new ApiRequest("/get_book_club_discuss"),
                params("discussId", discussId, "actionType", actionType, "pageIndex", page), BookClubDiscuss.class);
    }

    /**
     * The numbers of fancy and seek posts, by name.
     */
    public HashMap<String, Integer> getFancyAndSeekCounts() throws Exception {
        return requestData(new ApiRequest("/get_fancy_and_seek_counts"), null,
                new TypeToken<HashMap<String, Integer>>() {}.getType());
    }

    /**
     * The comment counts of the given chapters, by chapter id.
     */
    public HashMap<String, Integer> getChapterCommentCounts(List<String> chapterIds) throws Exception {
        return requestData(new ApiRequest("/get_chapter_comment_counts"), params("chapterIds", android.text.TextUtils.join(",", chapterIds)),
                new TypeToken<HashMap<String, Integer>>() {}.getType());
    }

    public Integer getUnreadMsgCount() throws Exception {
        return requestData(new ApiRequest("/get_community_msg_by_user"), null, Integer.class);
    }

    /**
     * Posts a comment on a book, or on one of its chapters; returns the new comment's id.
     */
    public String postComment(String bookId, String chapterId, String content, int commentType) throws Exception {
        return requestData(new WritePostRequest("post_book_club_comment"),
                params("bookId", bookId, "chapterId", chapterId, "content", content, "commentType", commentType), String.class);
    }

    /**
     * Publishes a seek post (求书).
     */
    public Boolean publishPost(String content) throws Exception {
        return requestOk(new WritePostRequest("post_book_club_seek"), params("content", content));
    }

    public Boolean postCommentReply(String commentId, String replyId, String content) throws Exception {
        return requestOk(new WritePostRequest("reply_book_club_comment"),
                params("commentId", commentId, "replyId", replyId, "content", content));
    }

    public Boolean postSeekReply(String seekId, String replyId, String content) throws Exception {
        return requestOk(new WritePostRequest("reply_book_club_seek"),
                params("seekId", seekId, "replyId", replyId, "content", content));
    }

    public Boolean praiseComment(String userId, String commentId) throws Exception {
        return requestOk(new WritePostRequest("praise_book_club_comment"), params("userId", userId, "commentId", commentId));
    }

    public Boolean praiseSeek(String userId, String seekId) throws Exception {
        return requestOk(new WritePostRequest("praise_book_club_seek"), params("userId", userId, "seekId", seekId));
    }
}
