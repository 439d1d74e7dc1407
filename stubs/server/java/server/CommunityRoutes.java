package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.Community.obj;

/**
 * Part of the stand-in for the app's backend: comments, the book club, book lists and rewards, friends and messages, home pages, the essay feed.
 */
class CommunityRoutes {

    /** The page size of the book club's lists. */
    static final int CLUB_PAGE = 20;

    static void register(final AppServer s) {
        final Community c = Community.of(s);

        // ---- comments on books and chapters, seek posts, chapter discussions
        c.route("/w/post_book_club_comment", call -> {
            if (s.data.user(call) == null || call.param("", "content").isEmpty()) {
                return Community.refuse(s.data.user(call) == null ? "请先登录" : "内容为空");
            }
            Community.Post p = c.add("comment", call.userId(), call.param("bookId"), call.param("chapterId"),
                    call.param("content"), call.intParam("commentType", 0));
            return Reply.api(String.valueOf(p.id));
        });
        c.route("/w/post_book_club_seek", call -> post(c, call, "seek", null, call.param("", "content")));
        c.route("/create_discuss", call -> post(c, call, "chapter", call.param("ChapterId"), call.param("", "Content")));
        c.route("/GoodBooks/GetComments", call -> {
            JsonArray out = new JsonArray();
            int top = call.intParam("topnum", 0);
            for (Community.Post p : sorted(c, "comment", call.param("", "bookID"), null, false)) {
                if (top > 0 && out.size() >= top) {
                    break;
                }
                out.add(obj("BookRating", p.rating, "BookComments", p.content, "BookCommentsByUserID", c.nick(p.userId),
                        "BookCommentsDate", Community.date(p.time), "bookAuthor", c.nick(p.userId)));
            }
            return Reply.wrapper(out);
        });
        c.route("/get_book_club_book_comments", call -> commentPage(c, sorted(c, "comment", call.param("", "bookId"), null,
                hot(call.intParam("sortType", 4))), call.intParam("pageIndex", 1)));
        c.route("/get_book_club_comments", call -> commentPage(c, sorted(c, "comment", null, null, false), call.intParam("pageIndex", 1)));
        // the "hot" and "new" squares take their page as sortType
        c.route("/get_book_club_hot_comments", call -> commentPage(c, sorted(c, "comment", null, null, true), call.intParam("sortType", 1)));
        c.route("/get_book_club_new_comments", call -> commentPage(c, sorted(c, "comment", null, null, false), call.intParam("sortType", 1)));
        c.route("/get_book_club_posts", call -> {
            List<JsonObject> posts = new ArrayList<JsonObject>();
            for (Community.Post p : sorted(c, "seek", null, null, hot(call.intParam("sortType", 1)))) {
                posts.add(obj("postId", String.valueOf(p.id), "intro", p.content, "addTime", Community.date(p.time),
                        "replyCount", p.replies.size(), "praiseCount", p.praises.size(), "user", c.userInfo(p.userId)));
            }
            boolean[] end = new boolean[1];
            List<JsonObject> page = Community.page(posts, call.intParam("pageIndex", 1), CLUB_PAGE, end);
            return Reply.api(obj("end", end[0], "posts", Community.array(page)));
        });
        c.route("/get_chapter_discuss", call -> {
            List<Community.Post> all = sorted(c, "chapter", null, call.param("", "ChapterId"), false);
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (Community.Post p : all) {
                list.add(discussComment(c, p));
            }
            List<JsonObject> hot = new ArrayList<JsonObject>();
            for (Community.Post p : sorted(c, "chapter", null, call.param("", "ChapterId"), true)) {
                // the hot discussions head the first page only; the app adds them on each page it gets
                if (hot.size() < 3 && !p.praises.isEmpty() && call.intParam("PageIndex", 1) == 1) {
                    hot.add(discussComment(c, p));
                }
            }
            boolean[] end = new boolean[1];
            List<JsonObject> page = Community.page(list, call.intParam("PageIndex", 1), call.intParam("PageSize", 15), end);
            return Reply.api(obj("discusss", Community.array(page), "end", end[0], "hotDiscusss", Community.array(hot)));
        });
        c.route("/get_chapter_comment_counts", call -> {
            JsonObject out = new JsonObject();
            for (String id : call.param("", "chapterIds").split(",")) {
                if (!id.isEmpty()) {
                    int n = 0;
                    for (Community.Post p : c.posts) {
                        n += id.equals(p.chapterId) && !"seek".equals(p.kind) ? 1 : 0;
                    }
                    out.addProperty(id, n);
                }
            }
            return Reply.api(out);
        });
        c.route("/get_book_club_discuss", call -> {
            Community.Post p = c.post(call.param("", "discussId"));
            if (p == null) {
                return Community.refuse("讨论不存在");
            }
            JsonArray praisers = new JsonArray();
            for (String u : p.praises) {
                praisers.add(c.friendIcon(u));
            }
            JsonObject header = obj("userId", p.userId, "nick", c.nick(p.userId), "icon", c.friendIcon(p.userId).get("icon"),
                    "intro", c.friendIcon(p.userId).get("intro"), "content", p.content, "date", Community.date(p.time), "stars", p.rating,
                    "praiseCount", p.praises.size(), "commentCount", p.replies.size(), "users", praisers);
            if (p.bookId != null) {
                header.add("book", c.summary(p.bookId));
            }
            List<JsonObject> replies = new ArrayList<JsonObject>();
            for (JsonObject r : p.replies) {
                // a reply to the post itself follows nobody: an empty user
                replies.add(obj("id", r.get("id"), "replyUser", c.friendIcon(r.get("userId").getAsString()),
                        "followUser", r.has("replyTo") ? c.friendIcon(r.get("replyTo").getAsString()) : new JsonObject(),
                        "content", r.get("content"), "date", r.get("date")));
            }
            boolean[] end = new boolean[1];
            List<JsonObject> page = Community.page(replies, call.intParam("pageIndex", 1), CLUB_PAGE, end);
            return Reply.api(obj("header", header, "list", Community.array(page), "isEnd", end[0]));
        });
        c.route("/w/reply_book_club_comment", call -> reply(c, call, call.param("commentId"), call.param("replyId")));
        c.route("/w/reply_book_club_seek", call -> reply(c, call, call.param("seekId"), call.param("replyId")));
        c.route("/create_discuss_reply", call -> reply(c, call, call.param("DiscussId"), call.param("ReplyId")));
        c.route("/w/praise_book_club_comment", call -> praise(c, call, call.param("commentId")));
        c.route("/w/praise_book_club_seek", call -> praise(c, call, call.param("seekId")));
        c.route("/praise_discuss", call -> praise(c, call, call.param("DiscussId")));
        // replies and likes by others on the user's posts
        c.route("/get_community_msg_by_user", call -> {
            int n = 0;
            for (Community.Post p : c.posts) {
                if (p.userId.equals(call.userId())) {
                    for (JsonObject r : p.replies) {
                        n += r.get("userId").getAsString().equals(p.userId) ? 0 : 1;
                    }
                    n += p.praises.size() - (p.praises.contains(p.userId) ? 1 : 0);
                }
            }
            return Reply.api(n);
        });

        // the community's home: its most liked seek posts on top, and all of them paged
        c.route("/get_community_hp_top", call -> {
            JsonArray top = new JsonArray();
            for (Community.Post p : sorted(c, "seek", null, null, true)) {
                if (top.size() < 3) {
                    top.add(obj("title", p.content));
                }
            }
            return Reply.api(obj("carousels", new JsonArray(), "navigations", new JsonArray(), "topics", new JsonArray(),
                    "topPosts", top, "icons", new JsonArray()));
        });
        c.route("/get_community_hp_post", call -> {
            List<JsonObject> posts = new ArrayList<JsonObject>();
            for (Community.Post p : sorted(c, "seek", null, null, call.intParam("order", 0) == 1)) {
                posts.add(obj("id", String.valueOf(p.id), "userName", c.nick(p.userId), "title", p.content, "imgs", new JsonArray(),
                        "viewCount", p.replies.size(), "addTime", Community.date(p.time), "layout", 0, "flagType", 0));
            }
            boolean[] end = new boolean[1];
            List<JsonObject> page = Community.page(posts, call.intParam("pageIndex", 1), call.intParam("pageSize", CLUB_PAGE), end);
            return Reply.api(obj("isEnd", end[0], "posts", Community.array(page)));
        });

        // ---- friends: a friendship is kept on both sides
        c.route("/create_friendship", call -> {
            User me = s.data.user(call);
            String other = call.param("", "friendId");
            if (me == null || !s.data.users.containsKey(other) || other.equals(me.id)) {
                return Community.refuse(me == null ? "请先登录" : "用户不存在");
            }
            c.kept(me.id).friends.add(other);
            c.kept(other).friends.add(me.id);
            message(c, other, "好友", c.nick(me.id) + " 和你成为了好友");
            return Reply.api(new JsonObject());
        });
        c.route("/remove_friendship", call -> {
            String other = call.param("", "friendId");
            c.kept(call.userId()).friends.remove(other);
            c.kept(other).friends.remove(call.userId());
            return Reply.api(new JsonObject());
        });
        c.route("/fetch_list_friends", call -> {
            JsonArray users = new JsonArray();
            String only = call.param("", "friendId");
            for (String f : c.kept(call.userId()).friends) {
                if (only.isEmpty() || only.equals(f)) {
                    users.add(c.imUser(f));
                }
            }
            return Reply.api(obj("users", users));
        });
        c.route("/get_contact_inf", call -> s.data.users.containsKey(call.param("", "friendId"))
                ? Reply.api(c.imUser(call.param("friendId"))) : Community.refuse("用户不存在"));
        c.route("/get_search_friends", call -> {
            JsonArray users = new JsonArray();
            String key = call.param("", "Nick");
            for (String id : s.data.users.keySet()) {
                if (!key.isEmpty() && !id.equals(call.userId()) && (c.nick(id).contains(key) || id.equals(key))) {
                    users.add(c.imUser(id));
                }
            }
            return Reply.api(obj("users", users));
        });
        c.route("/get_friends_by_ids", call -> {
            JsonArray users = new JsonArray();
            for (String id : call.param("", "friendIds").replaceAll("[\\[\\]\\s]", "").split(",")) {
                if (s.data.users.containsKey(id)) {
                    users.add(c.imUser(id));
                }
            }
            return Reply.api(obj("users", users));
        });
        c.route("/get_friend_status", call -> Reply.api(obj("status", friendStatus(c, call.userId(), call.param("", "FriendUserID")))));
        c.route("/mark_instant_messageflag", call -> flag(c, call.param("", "friendId"), true, true));
        c.route("/mark_apply_messageflag", call -> flag(c, call.param("", "friendId"), false, true));
        c.route("/remove_instant_messageflag", call -> flag(c, call.userId(), true, false));
        c.route("/remove_apply_messageflag", call -> flag(c, call.userId(), false, false));
        c.route("/check_new_im_msg", call -> Reply.api(obj("isExist", c.kept(call.userId()).instantFlag)));
        c.route("/get_apply_msg_flag", call -> Reply.api(obj("isExist", c.kept(call.userId()).applyFlag)));
        c.route("/send_sys_message", call -> {
            if (s.data.user(call) == null || !s.data.users.containsKey(call.param("", "friendId"))) {
                return Community.refuse("用户不存在");
            }
            message(c, call.param("friendId"), c.nick(call.userId()), call.param("", "message"));
            return Reply.api(new JsonObject());
        });

        // ---- the message center: notices of the data set, and the user's own messages
        c.route("/get_message_list_c", call -> Reply.api(obj("msgs", s.data.json("messages"))));
        c.route("/get_message_list_u", call -> {
            String id = call.param(call.userId(), "UserID");
            if (!s.data.users.containsKey(id)) {
                return Community.refuse("用户不存在");
            }
            List<JsonObject> mine = new ArrayList<JsonObject>(c.kept(id).messages);
            Collections.reverse(mine);
            return Reply.api(obj("msgs", Community.array(mine)));
        });

        // ---- a user's home page and reading statistics
        c.route("/get_user_home_page", call -> {
            String id = call.param("", "Id");
            if (!s.data.users.containsKey(id)) {
                return Community.refuse("用户不存在");
            }
            Community.Kept k = c.kept(id);
            List<JsonObject> read = new ArrayList<JsonObject>();
            for (JsonObject p : ShelfRoutes.progress(c, id, null, null)) {
                read.add(c.summary(p.get("bookid").getAsString()));
            }
            List<JsonObject> stored = ShelfRoutes.uploadSummaries(c, id, "");
            List<JsonObject> comments = dynamics(c, id);
            int praises = 0;
            for (Community.Post p : c.posts) {
                praises += p.userId.equals(id) ? p.praises.size() : 0;
            }
            return Reply.api(obj("user", c.friendIcon(id), "books", Community.array(read), "storeBooks", Community.array(stored),
                    "comments", Community.array(comments),
                    "friendStatus", friendStatus(c, call.userId(), id), "praises", praises,
                    "readBooks", k.progress.size(), "readTimes", readSeconds(c, id, null), "vip", s.data.users.get(id).vipEnd > System.currentTimeMillis()));
        });
        c.route("/get_user_dynamics", call -> {
            boolean[] end = new boolean[1];
            List<JsonObject> page = Community.page(dynamics(c, call.param("", "Id")), call.intParam("PageIndex", 1),
                    call.intParam("PageSize", 50), end);
            return Reply.api(obj("end", end[0], "trans", Community.array(page)));
        });
        c.route("/GoodBooks/WebApi/User/FindUserExperience", call -> {
            String id = call.param("", "UserId");
            int mine = c.kept(id).progress.size();
            int fewer = 0;
            for (Community.Kept k : c.kept.values()) {
                fewer += k.progress.size() < mine ? 1 : 0;
            }
            int rank = c.kept.size() <= 1 ? 100 : fewer * 100 / (c.kept.size() - 1);
            return Reply.wrapper(obj("readedBookCount", mine, "rankRatio", rank, "readTimes", readSeconds(c, id, null) / 3600,
                    "days", readDays(c, id).size()));
        });
        // the seconds read on each of the last seven days, oldest first
        c.route("/GoodBooks/WebApi/User/FindUserReadTimes", call -> {
            JsonArray out = new JsonArray();
            long day = 24L * 3600 * 1000;
            for (int i = 6; i >= 0; i--) {
                String d = Community.date(System.currentTimeMillis() - i * day).substring(0, 10);
                out.add(obj("readTime", readSeconds(c, call.param("", "UserId"), d)));
            }
            return Reply.wrapper(out);
        });
        c.route("/GoodBooks/WebApi/User/FindUserFavoriteCategories", call -> {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (JsonObject p : ShelfRoutes.progress(c, call.param("", "UserId"), null, null)) {
                String name = ShelfRoutes.category(c, p.get("bookid").getAsString()).get("name").getAsString();
                counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
            }
            List<Map.Entry<String, Integer>> byCount = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
            Collections.sort(byCount, new Comparator<Map.Entry<String, Integer>>() {
                @Override
                public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                    return b.getValue() - a.getValue();
                }
            });
            JsonArray out = new JsonArray();
            for (Map.Entry<String, Integer> e : byCount) {
                out.add(obj("newCategoryName", e.getKey()));
            }
            return Reply.wrapper(out);
        });

        // ---- book lists of the data set: browse, a user's, detail
        // a new list: its name, its description (sent as author) and its books (intro, JSON)
        c.route("/GoodBooks/Api/Book/UploadBook", call -> {
            User u = s.data.users.get(call.param("", "userName"));
            JsonArray books = new JsonArray();
            for (JsonElement b : new com.google.gson.JsonParser().parse(call.param("[]", "intro")).getAsJsonArray()) {
                books.add(b.getAsJsonObject().get("bookID"));
            }
            if (u == null || call.param("", "title").isEmpty() || books.size() == 0) {
                return Community.refuse(u == null ? "请先登录" : "书单不完整");
            }
            c.lists.add(obj("seriesID", "s" + (c.lists.size() + 1), "seriesName", call.param("title"), "seriesDesc", call.param("", "author"),
                    "imageUrl", "", "createUserID", u.id, "createDate", Community.now(), "tag", "", "books", books));
            return Reply.api(new JsonObject());
        });
        c.route("/get_special_tags", call -> Reply.api(s.data.json("listtags")));
        // the list screen: lists of a tag ("" for all) in an order (0 popular, 1 collected, 2 rewarded, 3 newest), paged
        c.route("/query_book_count", call -> {
            final int order = call.intParam("userId", 3);
            String tag = call.param("", "token");
            List<JsonObject> lists = new ArrayList<JsonObject>();
            for (JsonObject l : newestLists(c)) {
                if (tag.isEmpty() || tag.equals(ShelfRoutes.text(l, "tag"))) {
                    lists.add(l);
                }
            }
            if (order != 3) {
                Collections.sort(lists, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return weight(c, b, order) - weight(c, a, order);
                    }
                });
            }
            List<JsonObject> out = new ArrayList<JsonObject>();
            String me = call.header("IrcUserId") == null ? "" : call.header("IrcUserId");
            for (JsonObject l : lists) {
                JsonObject series = bookSeries(c, l, me);
                if (order == 2) {
                    // ordered by rewards, a list counts the readers who rewarded it ("人打赏")
                    Set<String> rewarders = new HashSet<String>();
                    for (JsonObject r : rewards(c, l.get("seriesID").getAsString())) {
                        rewarders.add(r.get("userId").getAsString());
                    }
                    series.addProperty("num", String.valueOf(rewarders.size()));
                }
                out.add(series);
            }
            return seriesPage(out, call.intParam("pageSize", 1));
        });
        c.route("/get_user_series", call -> {
            String userId = call.param("", "userId");
            boolean created = "Create".equalsIgnoreCase(call.param("", "type"));
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject l : newestLists(c)) {
                String id = l.get("seriesID").getAsString();
                boolean keep = userId.isEmpty() || (created ? userId.equals(ShelfRoutes.text(l, "createUserID"))
                        : c.kept(userId).collectedLists.contains(id));
                if (keep) {
                    out.add(bookSeries(c, l, call.userId()));
                }
            }
            return seriesPage(out, call.intParam("pageIndex", 1));
        });
        c.route("/get_series_list", call -> {
            String user = call.param("", "userName");
            boolean created = "create".equals(call.param("", "type"));
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject l : newestLists(c)) {
                if (created ? user.equals(ShelfRoutes.text(l, "createUserID")) : c.kept(user).collectedLists.contains(l.get("seriesID").getAsString())) {
                    out.add(seriesInfo(c, l));
                }
            }
            return Reply.api(Community.array(Community.page(out, call.intParam("groupId", 1), CLUB_PAGE, new boolean[1])));
        });
        c.route("/get_book_status", call -> {
            JsonObject l = list(c, call.param("", "bookId"));
            if (l == null) {
                return Community.refuse("书单不存在");
            }
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonElement b : l.getAsJsonArray("books")) {
                items.add(c.summary(b.getAsString()));
            }
            String owner = ShelfRoutes.text(l, "createUserID");
            return Reply.api(obj("items", Community.array(items), "summary", obj("name", l.get("seriesName"), "desc", l.get("seriesDesc"),
                    "img", l.get("imageUrl"), "createDate", l.get("createDate"), "userID", owner, "nickName", c.nick(owner),
                    "icon", c.friendIcon(owner).get("icon"), "num", collectors(c, l.get("seriesID").getAsString()))));
        });
        c.route("/GoodBooks/getBooksBySeriesID", call -> {
            JsonObject l = list(c, call.param("", "seriesID"));
            JsonArray out = new JsonArray();
            for (JsonElement b : l == null ? new JsonArray() : l.getAsJsonArray("books")) {
                out.add(book(c.summary(b.getAsString())));
            }
            return Reply.wrapper(out);
        });

        // ---- rewards: gifts to a book, gold to a list or an uploaded book, from the user's coins
        c.route("/reward", call -> {
            JsonObject gift = null;
            for (JsonElement g : s.data.json("gifts").getAsJsonArray()) {
                if (g.getAsJsonObject().get("id").getAsString().equals(call.param("configId"))) {
                    gift = g.getAsJsonObject();
                }
            }
            User me = s.data.user(call);
            if (me == null || gift == null) {
                return Community.refuse(me == null ? "请先登录" : "礼物不存在");
            }
            if (me.coin < gift.get("coinNum").getAsInt()) {
                return Reply.api(200, "余额不足", 1003, null);
            }
            reward(c, me, call.param("bookId"), gift.get("coinNum").getAsInt(), gift.get("name").getAsString(), gift.get("icon").getAsString());
            return Reply.api(obj("coin", String.valueOf(me.coin)));
        });
        c.route("/w/reward_upload_book", call -> gold(c, call, call.param("", "bookId")));
        c.route("/w/buy_upload_book", call -> gold(c, call, call.param("", "bookId")));
        c.route("/get_book_award_info", call -> {
            List<JsonObject> all = rewards(c, call.param("", "bookId"));
            List<String> users = new ArrayList<String>();
            int coins = 0;
            for (JsonObject r : all) {
                coins += r.get("coin").getAsInt();
                if (!users.contains(r.get("userId").getAsString())) {
                    users.add(r.get("userId").getAsString());
                }
            }
            JsonArray icons = new JsonArray();
            for (String u : users) {
                icons.add(c.friendIcon(u).get("icon"));
            }
            return Reply.api(obj("ranking", 0, "awardUserTotal", users.size(), "awardCoinTotal", coins, "awardUserIcons", icons,
                    "gifts", s.data.json("gifts")));
        });
        c.route("/get_book_award_list", call -> {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject r : rewards(c, call.param("", "bookId"))) {
                out.add(obj("awardTime", r.get("date"), "giftIcon", r.get("icon"), "giftName", r.get("gift"),
                        "nickName", c.nick(r.get("userId").getAsString())));
            }
            boolean[] end = new boolean[1];
            int size = "true".equals(call.param("onlyTop3")) ? 3 : call.intParam("pageSize", 20);
            return Reply.api(obj("awardRecords", Community.array(Community.page(out, call.intParam("pageIndex", 1), size, end)), "end", end[0]));
        });
        c.route("/get_reward_list", call -> rewardPage(c, call.param("", "bookId"), call.intParam("pageIndex", 1), "rewards"));
        c.route("/get_chapter_by_index", call -> rewardPage(c, call.param("", "bookId"), call.intParam("chapterIndex", 1), "exs"));

        // ---- the short-essay feed, paged through the data set's essays of the asked categories
        c.route("/GoodBooks/WebApi/Essay/Query", call -> {
            JsonObject req = new com.google.gson.JsonParser().parse(call.text()).getAsJsonObject();
            JsonObject params = req.getAsJsonObject("data").getAsJsonObject("contentParams");
            List<String> cats = new ArrayList<String>();
            if (params.has("catIds") && params.get("catIds").isJsonArray()) {
                for (JsonElement e : params.getAsJsonArray("catIds")) {
                    cats.add(e.getAsString());
                }
            }
            List<JsonObject> essays = new ArrayList<JsonObject>();
            for (JsonElement e : s.data.json("essays").getAsJsonArray()) {
                if (cats.isEmpty() || cats.contains(e.getAsJsonObject().get("catId").getAsString())) {
                    essays.add(e.getAsJsonObject());
                }
            }
            JsonArray items = new JsonArray();
            for (JsonObject e : Community.page(essays, params.has("pageIndex") ? params.get("pageIndex").getAsInt() : 1, 10, new boolean[1])) {
                items.add(obj("data", Reply.GSON.toJson(e)));
            }
            return Reply.json(obj("baseResponse", obj("code", 200), "items", items));
        });
    }

    private static boolean hot(int sortType) {
        return sortType == 2 || sortType == 3;
    }

    /** The posts of a kind (of a book, of a chapter), the most liked or the newest first. */
    private static List<Community.Post> sorted(Community c, String kind, String bookId, String chapterId, boolean hot) {
        List<Community.Post> out = new ArrayList<Community.Post>();
        for (Community.Post p : c.posts) {
            if (p.kind.equals(kind) && (bookId == null || bookId.equals(p.bookId)) && (chapterId == null || chapterId.equals(p.chapterId))) {
                out.add(0, p);
            }
        }
        if (hot) {
            Collections.sort(out, new Comparator<Community.Post>() {
                @Override
                public int compare(Community.Post a, Community.Post b) {
                    return b.praises.size() - a.praises.size();
                }
            });
        }
        return out;
    }

    private static Reply post(Community c, Call call, String kind, String chapterId, String content) {
        if (c.server.data.user(call) == null || content.isEmpty()) {
            return Community.refuse(c.server.data.user(call) == null ? "请先登录" : "内容为空");
        }
        c.add(kind, call.userId(), null, chapterId, content, 0);
        return Reply.api(new JsonObject());
    }

    private static Reply commentPage(Community c, List<Community.Post> posts, int pageIndex) {
        List<JsonObject> comments = new ArrayList<JsonObject>();
        for (Community.Post p : posts) {
            comments.add(obj("commentId", String.valueOf(p.id), "content", p.content, "dateMills", p.time, "book", c.summary(p.bookId),
                    "user", c.userInfo(p.userId), "reply", p.replies.size(), "rank", p.praises.size(), "ranking", p.rating));
        }
        boolean[] end = new boolean[1];
        List<JsonObject> page = Community.page(comments, pageIndex, CLUB_PAGE, end);
        return Reply.api(obj("comments", Community.array(page), "end", end[0]));
    }

    private static JsonObject discussComment(Community c, Community.Post p) {
        return obj("id", p.id, "user", c.userInfo(p.userId), "content", p.content, "createDate", Community.date(p.time),
                "replyNum", p.replies.size(), "pariseNum", p.praises.size(), "chapterId", p.chapterId);
    }

    /** A reply to a post, or to one of its replies (replyId); the post's author hears of it. */
    private static Reply reply(Community c, Call call, String postId, String replyId) {
        Community.Post p = c.post(postId);
        String content = call.param("", "content", "Content");
        if (c.server.data.user(call) == null || p == null || content.isEmpty()) {
            return Community.refuse(c.server.data.user(call) == null ? "请先登录" : p == null ? "帖子不存在" : "内容为空");
        }
        JsonObject r = obj("id", String.valueOf(c.nextId()), "userId", call.userId(), "content", content, "date", Community.now());
        for (JsonObject old : p.replies) {
            if (old.get("id").getAsString().equals(replyId)) {
                r.add("replyTo", old.get("userId"));
            }
        }
        p.replies.add(r);
        if (!p.userId.equals(call.userId())) {
            // the notice opens the post replied to (landType 22: 0 a book's comment, 1 a chapter's, 2 a seek post)
            message(c, p.userId, c.nick(call.userId()) + " 回复了你", content).add("land", obj("landType", "22",
                    "param1", String.valueOf(java.util.Arrays.asList("comment", "chapter", "seek").indexOf(p.kind)), "param2", String.valueOf(p.id), "paramCount", 2));
        }
        return Reply.api(new JsonObject());
    }

    /** A like, once per user. */
    private static Reply praise(Community c, Call call, String postId) {
        Community.Post p = c.post(postId);
        if (c.server.data.user(call) == null || p == null) {
            return Community.refuse(p == null ? "帖子不存在" : "请先登录");
        }
        if (!p.praises.add(call.userId())) {
            return Community.refuse("已经赞过了");
        }
        return Reply.api(new JsonObject());
    }

    static JsonObject message(Community c, String userId, String title, String content) {
        JsonObject m = obj("id", "m" + c.nextId(), "title", title, "content", content, "dateTime", Community.now());
        c.kept(userId).messages.add(m);
        return m;
    }

    private static Reply flag(Community c, String userId, boolean instant, boolean on) {
        if (instant) {
            c.kept(userId).instantFlag = on;
        } else {
            c.kept(userId).applyFlag = on;
        }
        return Reply.api(new JsonObject());
    }

    /** 0: the user's own page; 2: friends; 1: not (yet) friends. */
    private static int friendStatus(Community c, String me, String other) {
        return me.equals(other) ? 0 : c.kept(me).friends.contains(other) ? 2 : 1;
    }

    /** What the user wrote, newest first, as CommentItem (0 book comment, 2 post, 4 chapter; replies one more). */
    private static List<JsonObject> dynamics(Community c, String userId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Community.Post p : c.posts) {
            int type = "comment".equals(p.kind) ? 0 : "seek".equals(p.kind) ? 2 : 4;
            String name = p.bookId == null ? null : ShelfRoutes.text(c.summary(p.bookId), "title");
            JsonElement chapter = null;
            // a chapter's discussion is named by the book and the chapter it is on
            for (JsonObject b : "chapter".equals(p.kind) ? Books.all(c.server.data) : new ArrayList<JsonObject>()) {
                if (Books.chapter(b, p.chapterId) != null) {
                    name = b.get("title").getAsString();
                    chapter = Books.chapter(b, p.chapterId).get("name");
                }
            }
            if (p.userId.equals(userId)) {
                out.add(0, obj("id", String.valueOf(p.id), "commentType", type, "content", p.content, "date", Community.date(p.time),
                        "name", name, "chapterName", chapter,
                        "rank", String.valueOf(p.praises.size()), "reply", String.valueOf(p.replies.size())));
            }
            for (JsonObject r : p.replies) {
                if (r.get("userId").getAsString().equals(userId)) {
                    // a reply opens the post it answers, named as the post is
                    out.add(0, obj("id", String.valueOf(p.id), "commentType", type + 1, "content", r.get("content"), "date", r.get("date"),
                            "name", name, "chapterName", chapter, "originalContent", p.content));
                }
            }
        }
        return out;
    }

    /** The seconds the user read (uploaded reading time), on one day or (null) in all. */
    private static int readSeconds(Community c, String userId, String day) {
        User u = c.server.data.users.get(userId);
        int n = 0;
        for (Map.Entry<String, Integer> e : u == null ? new LinkedHashMap<String, Integer>().entrySet() : u.readSeconds.entrySet()) {
            n += day == null || day.equals(e.getKey()) ? e.getValue() : 0;
        }
        return n;
    }

    /** The days (yyyy-MM-dd) on which the user read: reading time uploaded, or a book of the cloud shelf last read. */
    private static List<String> readDays(Community c, String userId) {
        User u = c.server.data.users.get(userId);
        List<String> days = new ArrayList<String>(u == null ? new ArrayList<String>() : u.readSeconds.keySet());
        for (JsonObject p : c.kept(userId).progress.values()) {
            String d = ShelfRoutes.text(p, "lastReadDate");
            d = d.length() >= 10 ? d.substring(0, 10) : d;
            if (!d.isEmpty() && !days.contains(d)) {
                days.add(d);
            }
        }
        return days;
    }

    private static List<JsonObject> newestLists(Community c) {
        List<JsonObject> out = new ArrayList<JsonObject>(c.lists);
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return ShelfRoutes.text(b, "createDate").compareTo(ShelfRoutes.text(a, "createDate"));
            }
        });
        return out;
    }

    private static JsonObject list(Community c, String id) {
        for (JsonObject l : c.lists) {
            if (l.get("seriesID").getAsString().equals(id)) {
                return l;
            }
        }
        return null;
    }

    private static int collectors(Community c, String listId) {
        int n = 0;
        for (Community.Kept k : c.kept.values()) {
            n += k.collectedLists.contains(listId) ? 1 : 0;
        }
        return n;
    }

    /** One page of lists (UserManager). */
    private static Reply seriesPage(List<JsonObject> lists, int index) {
        boolean[] end = new boolean[1];
        List<JsonObject> page = Community.page(lists, index, CLUB_PAGE, end);
        return Reply.api(obj("end", end[0], "seriess", Community.array(page)));
    }

    /** How high a list stands in an order: its collectors, or (2) the coins it was rewarded. */
    private static int weight(Community c, JsonObject l, int order) {
        String id = l.get("seriesID").getAsString();
        if (order != 2) {
            return collectors(c, id);
        }
        int coins = 0;
        for (JsonObject r : rewards(c, id)) {
            coins += r.get("coin").getAsInt();
        }
        return coins;
    }

    /** BookSeries: the list as the list screens show it, seen by the calling user. */
    private static JsonObject bookSeries(Community c, JsonObject l, String me) {
        String id = l.get("seriesID").getAsString();
        JsonArray urls = new JsonArray();
        for (JsonElement b : l.getAsJsonArray("books")) {
            JsonElement img = c.summary(b.getAsString()).get("img");
            if (img != null && urls.size() < 3) {
                urls.add(img);
            }
        }
        return obj("id", id, "name", l.get("seriesName"), "desc", l.get("seriesDesc"), "urls", urls,
                "num", String.valueOf(collectors(c, id)), "createDate", l.get("createDate"), "tag", Catalog.name(c.server.data, "listtags", ShelfRoutes.text(l, "tag")),
                "isCollected", c.kept(me).collectedLists.contains(id), "isMyPublish", !me.isEmpty() && me.equals(ShelfRoutes.text(l, "createUserID")));
    }

    /** SeriesInfo: the list with its books (Book shape). */
    private static JsonObject seriesInfo(Community c, JsonObject l) {
        JsonArray books = new JsonArray();
        for (JsonElement b : l.getAsJsonArray("books")) {
            books.add(book(c.summary(b.getAsString())));
        }
        String id = l.get("seriesID").getAsString();
        return obj("seriesID", id, "seriesName", l.get("seriesName"), "seriesDesc", l.get("seriesDesc"), "imageUrl", l.get("imageUrl"),
                "createUserID", l.get("createUserID"), "favouritedNum", collectors(c, id), "bookInfos", books);
    }

    /** A BookSummary in the older Book shape. */
    static JsonObject book(JsonObject summary) {
        return obj("bookID", summary.get("id"), "bookTitle", summary.get("title"), "bookAuthor", summary.get("author"),
                "bookCoverURL", summary.get("img"), "bookDesc", summary.get("desc"));
    }

    private static void reward(Community c, User me, String targetId, int coin, String gift, String icon) {
        me.coin -= coin;
        c.rewards.add(obj("userId", me.id, "targetId", targetId, "coin", coin, "gift", gift, "icon", icon, "date", Community.now()));
    }

    /** Gold to a book list or an uploaded book. */
    private static Reply gold(Community c, Call call, String targetId) {
        User me = c.server.data.users.get(call.param(call.userId(), "userId", "userName"));
        int gold = call.intParam("gold", 0);
        if (me == null || gold <= 0) {
            return Community.refuse(me == null ? "请先登录" : "金额无效");
        }
        if (me.coin < gold) {
            return Reply.api(400, "余额不足", 1003, null);
        }
        reward(c, me, targetId, gold, "金币", null);
        return Reply.api(obj("coin", String.valueOf(me.coin)));
    }

    private static List<JsonObject> rewards(Community c, String targetId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject r : c.rewards) {
            if (r.get("targetId").getAsString().equals(targetId)) {
                out.add(0, r);
            }
        }
        return out;
    }

    /** Who rewarded a target and with how much in all (BookReward), the most first, one page. */
    private static Reply rewardPage(Community c, String targetId, int pageIndex, String key) {
        Map<String, Integer> sums = new LinkedHashMap<String, Integer>();
        for (JsonObject r : rewards(c, targetId)) {
            String u = r.get("userId").getAsString();
            sums.put(u, (sums.containsKey(u) ? sums.get(u) : 0) + r.get("coin").getAsInt());
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Map.Entry<String, Integer> e : sums.entrySet()) {
            out.add(obj("id", e.getKey(), "name", c.nick(e.getKey()), "icon", c.friendIcon(e.getKey()).get("icon"), "num", e.getValue()));
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("num").getAsInt() - a.get("num").getAsInt();
            }
        });
        boolean[] end = new boolean[1];
        List<JsonObject> page = Community.page(out, pageIndex, CLUB_PAGE, end);
        int total = 0;
        for (int v : sums.values()) {
            total += v;
        }
        return Reply.api(obj(key, Community.array(page), "num", total, "count", out.size(), "isEnd", end[0]));
    }
}
