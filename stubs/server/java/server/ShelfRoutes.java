package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.Community.obj;

/**
 * Part of the stand-in for the app's backend: the cloud shelf, progress, reading records, notes and the user's uploaded books.
 */
class ShelfRoutes {

    /** The page size of the cloud shelf's category lists. */
    static final int CLOUD_PAGE = 25;

    static void register(final AppServer s) {
        final Community c = Community.of(s);

        // ---- cloud progress: kept per user and book as the app sent it
        c.route("/sync_cloud_books", call -> {
            Community.Kept k = c.kept(call.userId());
            if (s.data.user(call) == null) {
                return notLoggedIn();
            }
            for (JsonElement e : new JsonParser().parse(call.param("[]", "BookData")).getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                if (p.has("bookid")) {
                    k.progress.remove(p.get("bookid").getAsString());
                    k.progress.put(p.get("bookid").getAsString(), p);
                }
            }
            return Reply.api(new JsonObject());
        });
        c.route("/GoodBooks/GetProgressBookByUserID", call -> {
            if (!passwordOk(s, call)) {
                return Reply.wrapper("0", "用户名或密码错误", null, null);
            }
            return Reply.wrapper(Community.array(progress(c, call.userId(), null, null)));
        });
        c.route("/GoodBooks/getProgrossBookByCategoryID", call -> {
            if (!passwordOk(s, call)) {
                return Reply.wrapper("0", "用户名或密码错误", null, null);
            }
            List<JsonObject> all = progress(c, call.userId(), call.param("categoryID"), null);
            return Reply.wrapper(Community.array(Community.page(all, call.intParam("pageNumber", 1), CLOUD_PAGE, new boolean[1])));
        });
        c.route("/GoodBooks/GetProgrossBooksByKeyWords", call ->
                Reply.wrapper(Community.array(progress(c, call.userId(), null, call.param("", "keywords")))));
        c.route("/GoodBooks/DeleteBookProgressByID", call -> {
            boolean gone = c.kept(call.userId()).progress.remove(call.param("", "bookID")) != null;
            return gone ? Reply.wrapper("1", "", new String[0], null) : Reply.wrapper("0", "没有该书的进度", null, null);
        });
        c.route("/get_category", call -> {
            if (s.data.user(call) == null) {
                return notLoggedIn();
            }
            Community.Kept k = c.kept(call.userId());
            Map<String, JsonObject> cats = new LinkedHashMap<String, JsonObject>();
            for (JsonObject p : progress(c, call.userId(), null, null)) {
                JsonObject cat = category(c, p.get("bookid").getAsString());
                String id = cat.get("id").getAsString();
                if (!cats.containsKey(id)) {
                    cats.put(id, obj("count", 0, "category", cat));
                }
                JsonObject item = cats.get(id);
                item.addProperty("count", item.get("count").getAsInt() + 1);
            }
            return Reply.api(obj("uploadCount", k.uploads.size(), "count", k.progress.size(),
                    "items", Community.array(new ArrayList<JsonObject>(cats.values()))));
        });
        // the reading list of a user's home page and the user's own progress list
        c.route("/get_book_progress_list", call -> {
            boolean[] end = new boolean[1];
            List<JsonObject> books = new ArrayList<JsonObject>();
            for (JsonObject p : Community.page(progress(c, call.param("", "OtherUserId"), null, null),
                    call.intParam("PageIndex", 1), call.intParam("PageSize", 15), end)) {
                books.add(c.summary(p.get("bookid").getAsString()));
            }
            return Reply.api(obj("books", Community.array(books), "bookCount", c.kept(call.param("", "OtherUserId")).progress.size(), "isEnd", end[0]));
        });

        // the shelf's header tag and banners, from the data set
        c.route("/get_book_shelf_tag", call -> Reply.api(obj("shelfTag", s.data.json("shelf").getAsJsonObject().get("shelfTag"))));
        c.route("/get_bookshelf_banner", call -> Reply.api(obj("banners", s.data.json("shelf").getAsJsonObject().get("banners"))));

        // ---- the categories the user chose, and their books
        c.route("/GoodBooks/WebApi/User/FindUserCategories", call -> Reply.wrapper(c.kept(call.param("", "userId")).categories));
        c.route("/GoodBooks/WebApi/User/SaveUserCategory", call -> {
            if (!s.data.users.containsKey(call.param("", "userId"))) {
                return Reply.json(obj("isSuccess", false));
            }
            List<String> cats = c.kept(call.param("userId")).categories;
            cats.clear();
            for (String id : call.param("", "CategoryIds").split(",")) {
                if (!id.trim().isEmpty()) {
                    cats.add(id.trim());
                }
            }
            return Reply.json(obj("isSuccess", true));
        });
        c.route("/GoodBooks/WebApi/User/FindUserCategoryBooks", call -> {
            JsonArray out = new JsonArray();
            List<String> cats = c.kept(call.param("", "userId")).categories;
            for (JsonObject b : Books.all(s.data)) {
                if (cats.contains(b.get("categoryId").getAsString())) {
                    out.add(CommunityRoutes.book(c.summary(b.get("id").getAsString())));
                }
            }
            return Reply.wrapper(out);
        });

        // ---- notes: kept per user, counted and read back per book
        c.route("/GoodBooks/UpdateUserNoteProgress", call -> {
            if (s.data.user(call) == null) {
                return Reply.wrapper("0", "用户不存在", null, null);
            }
            Community.Kept k = c.kept(call.userId());
            for (JsonElement e : new JsonParser().parse(call.param("[]", "jsonData")).getAsJsonArray()) {
                JsonObject n = e.getAsJsonObject();
                String raw = n.has("rawID") ? n.get("rawID").getAsString() : null;
                for (int i = k.notes.size() - 1; raw != null && i >= 0; i--) {
                    if (k.notes.get(i).has("rawID") && raw.equals(k.notes.get(i).get("rawID").getAsString())) {
                        k.notes.remove(i);
                    }
                }
                // A note sent with chapter index -1 is one the reader deleted.
                if (!n.has("chapterIndex") || n.get("chapterIndex").getAsInt() != -1) {
                    k.notes.add(n);
                }
            }
            return Reply.wrapper("1", "", new String[0], null);
        });
        c.route("/GoodBooks/getUserNoteBookIDForUserID", call -> {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (JsonObject n : c.kept(call.userId()).notes) {
                String b = n.has("bookID") ? n.get("bookID").getAsString() : "";
                counts.put(b, counts.containsKey(b) ? counts.get(b) + 1 : 1);
            }
            JsonArray out = new JsonArray();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                out.add(obj("bookID", e.getKey(), "num", String.valueOf(e.getValue())));
            }
            return Reply.wrapper(out);
        });
        c.route("/GoodBooks/getUserNoteProgressByBookID", call -> {
            JsonArray out = new JsonArray();
            for (JsonObject n : c.kept(call.userId()).notes) {
                if (n.has("bookID") && n.get("bookID").getAsString().equals(call.param("bookID"))) {
                    out.add(n);
                }
            }
            return Reply.wrapper(out);
        });

        // ---- collected books and book lists
        c.route("/add_or_remove_myfavourite", call -> {
            if (s.data.user(call) == null) {
                return notLoggedIn();
            }
            Community.Kept k = c.kept(call.userId());
            java.util.Set<String> set = call.intParam("type", 1) == 2 ? k.collectedLists : k.collectedBooks;
            if (call.intParam("optType", 1) == 1) {
                set.add(call.param("id"));
            } else {
                set.remove(call.param("id"));
            }
            return Reply.api(new JsonObject());
        });
        c.route("/get_collected_book", call -> {
            List<JsonObject> books = new ArrayList<JsonObject>();
            for (String id : c.kept(call.userId()).collectedBooks) {
                books.add(c.summary(id));
            }
            Collections.reverse(books);
            boolean[] end = new boolean[1];
            List<JsonObject> page = Community.page(books, call.intParam("PageIndex", 1), call.intParam("PageSize", 50), end);
            return Reply.api(obj("books", Community.array(page), "bookCount", books.size(), "isEnd", end[0]));
        });

        // ---- the user's own uploaded books
        c.route("/c/api/user/UserUpLoadBook", call -> {
            if (s.data.user(call) == null || !call.files.containsKey("file")) {
                return Reply.api(200, "", 0, obj("bookId", call.param("bookId"), "status", 1));
            }
            JsonObject up = upload(c, call, call.param("", "bookTitle", "title"), call.param("", "bookAuthor", "author"));
            return Reply.api(obj("bookId", up.get("id").getAsString(), "status", 0));
        });
        // pictures for posts: kept and served at addresses on this server
        c.route("/c/api/User/UpLoadImages", call -> {
            JsonArray images = new JsonArray();
            for (Map.Entry<String, byte[]> f : call.files.entrySet()) {
                String path = "/GoodBooks/upload/" + c.nextId() + "_" + call.fileNames.get(f.getKey());
                s.data.file(path, f.getValue(), "image/jpeg");
                images.add(s.url() + path);
            }
            return images.size() == 0 ? Community.refuse("没有图片") : Reply.api(obj("images", images));
        });
        // a user's reading list on the older home page
        c.route("/GoodBooks/WebApi/User/FindBookProgressList", call -> {
            JsonArray out = new JsonArray();
            for (JsonObject p : Community.page(progress(c, call.param("", "userId"), null, null), call.intParam("page", 1), CLOUD_PAGE, new boolean[1])) {
                out.add(obj("bookID", p.get("bookid"), "bookTitle", p.get("bookTitle"), "bookAuthor", p.get("bookAuthor"),
                        "bookCoverURL", p.get("bookCoverURL")));
            }
            return Reply.wrapper(out);
        });
        c.route("/get_upload_book", call -> uploads(c, call.userId(), call.param("", "keyword"), call));
        c.route("/get_user_home_page_extend", call -> uploads(c, call.param("", "UserId"), "", call));
        c.route("/search_other_upload_book", call -> uploads(c, call.param("", "UserId"), call.param("", "Keywords"), call));
        c.route("/GoodBooks/GetMD5ByUserID", call -> {
            JsonArray out = new JsonArray();
            for (JsonObject b : c.kept(call.param("", "userId")).uploads) {
                out.add(obj("MD5HasCode", b.get("md5"), "bookID", b.get("id"), "bookTitle", b.get("title"), "bookAuthor", b.get("author")));
            }
            return Reply.wrapper(out);
        });
        c.route("/w/check_upload_status", call -> {
            JsonObject out = new JsonObject();
            List<JsonObject> mine = c.kept(call.param(call.userId(), "userName")).uploads;
            for (JsonElement md5 : new JsonParser().parse(call.param("[]", "md5s")).getAsJsonArray()) {
                for (JsonObject b : mine) {
                    if (b.get("md5").getAsString().equalsIgnoreCase(md5.getAsString())) {
                        out.addProperty(md5.getAsString(), "1");
                    }
                }
            }
            return Reply.api(out);
        });
        // book friends: other readers whose uploads or cloud shelf hold a book matching a keyword
        c.route("/get_top_upload_books", call -> {
            JsonArray users = new JsonArray();
            for (String id : readers(c, call.param("", "keywords"), call.userId()).keySet()) {
                users.add(c.friendIcon(id));
            }
            return Reply.api(obj("count", users.size(), "items", users));
        });
        c.route("/get_top_upload_books_list", call -> {
            Map<String, List<JsonObject>> readers = readers(c, call.param("", "Keywords"), call.userId());
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (Map.Entry<String, List<JsonObject>> e : readers.entrySet()) {
                for (JsonObject b : e.getValue()) {
                    items.add(obj("book", b, "user", c.userInfo(e.getKey()), "hits", e.getValue().size()));
                }
            }
            boolean[] end = new boolean[1];
            List<JsonObject> page = Community.page(items, call.intParam("PageIndex", 1), call.intParam("PageSize", 20), end);
            return Reply.api(obj("end", end[0], "items", Community.array(page), "userCount", readers.size()));
        });
    }

    /** The users but one whose uploads or cloud shelf hold books matching the keyword, with those books (BookSummary). */
    private static Map<String, List<JsonObject>> readers(Community c, String key, String but) {
        Map<String, List<JsonObject>> out = new LinkedHashMap<String, List<JsonObject>>();
        for (Map.Entry<String, Community.Kept> e : c.kept.entrySet()) {
            List<JsonObject> books = new ArrayList<JsonObject>();
            for (JsonObject b : e.getValue().uploads) {
                if (matches(b, key)) {
                    books.add(uploadSummary(c, b));
                }
            }
            for (String id : e.getValue().progress.keySet()) {
                JsonObject b = c.summary(id);
                if (matches(b, key)) {
                    books.add(b);
                }
            }
            if (!books.isEmpty() && !e.getKey().equals(but)) {
                out.put(e.getKey(), books);
            }
        }
        return out;
    }

    /** The calls that carry the password: the user's, and the right one (or the ticket that a phone's code logged in with). */
    static boolean passwordOk(AppServer s, Call call) {
        User u = s.data.user(call);
        String pwd = call.param("password");
        return u != null && (u.password != null && u.password.equals(pwd) || u.ticket != null && u.ticket.equals(pwd));
    }

    static Reply notLoggedIn() {
        return Community.refuse("请先登录");
    }

    /** The user's cloud progress, last read first; only a category's books, or those whose title or author holds the keyword. */
    static List<JsonObject> progress(Community c, String userId, String categoryId, String keyword) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject p : c.kept(userId).progress.values()) {
            String bookId = p.get("bookid").getAsString();
            JsonObject b = c.summary(bookId);
            JsonObject o = p.deepCopy();
            fill(o, "bookTitle", b.get("title"));
            fill(o, "bookAuthor", b.get("author"));
            fill(o, "bookCoverURL", b.get("img"));
            if (categoryId != null && !categoryId.equals(category(c, bookId).get("id").getAsString())) {
                continue;
            }
            if (keyword != null && !(text(o, "bookTitle").contains(keyword) || text(o, "bookAuthor").contains(keyword))) {
                continue;
            }
            out.add(o);
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return text(b, "lastReadDate").compareTo(text(a, "lastReadDate"));
            }
        });
        return out;
    }

    /** The category a book is shelved under on the cloud shelf: its own, else 0 "其他". */
    static JsonObject category(Community c, String bookId) {
        JsonObject b = c.book(bookId);
        if (b != null && b.has("categoryId")) {
            String id = b.get("categoryId").getAsString();
            return obj("id", Integer.parseInt(id), "name", Catalog.name(c.server.data, "categories", id));
        }
        return obj("id", 0, "name", "其他");
    }

    private static void fill(JsonObject o, String key, JsonElement v) {
        if ((!o.has(key) || o.get(key).isJsonNull() || o.get(key).getAsString().isEmpty()) && v != null) {
            o.add(key, v);
        }
    }

    static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject upload(Community c, Call call, String title, String author) {
        byte[] file = call.files.get("file");
        String name = call.fileNames.get("file");
        if (title.isEmpty()) {
            title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        }
        String md5 = call.param("", "md5");
        if (md5.isEmpty()) {
            md5 = okio.ByteString.of(file).md5().hex();
        }
        String userId = call.userId().isEmpty() ? call.param("", "userName") : call.userId();
        String id = "u" + c.nextId();
        JsonObject up = obj("id", id, "title", title, "author", author, "md5", md5, "size", file.length,
                "fileName", name, "date", Community.now(), "img", "upload/" + id + ".png");
        c.server.data.file("/GoodBooks/upload/" + id + ".png", ReadingRoutes.png(60, 80, ReadingRoutes.color(id)), "image/png");
        c.kept(userId).uploads.add(up);
        return up;
    }

    private static boolean matches(JsonObject upload, String key) {
        return key == null || key.isEmpty() || text(upload, "title").contains(key) || text(upload, "author").contains(key);
    }

    /** An upload as a BookSummary, with the address of the plain cover that its upload was given. */
    private static JsonObject uploadSummary(Community c, JsonObject b) {
        return obj("id", b.get("id"), "title", b.get("title"), "author", b.get("author"), "intro", b.get("intro"),
                "img", Books.url(c.call, b.get("img").getAsString()));
    }

    /** A user's uploads whose title or author holds the keyword, newest first, one page. */
    private static Reply uploads(Community c, String userId, String key, Call call) {
        List<JsonObject> books = uploadSummaries(c, userId, key);
        boolean[] end = new boolean[1];
        List<JsonObject> page = Community.page(books, call.intParam("PageIndex", 1), call.intParam("PageSize", 20), end);
        return Reply.api(obj("books", Community.array(page), "bookCount", books.size(), "isEnd", end[0]));
    }

    /** A user's uploads (the private library) whose title or author holds the keyword, newest first. */
    static List<JsonObject> uploadSummaries(Community c, String userId, String key) {
        List<JsonObject> books = new ArrayList<JsonObject>();
        for (JsonObject b : c.kept(userId).uploads) {
            if (matches(b, key)) {
                books.add(0, uploadSummary(c, b));
            }
        }
        return books;
    }
}
