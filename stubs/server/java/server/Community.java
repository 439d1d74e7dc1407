package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Part of the stand-in for the app's backend: what ShelfRoutes and CommunityRoutes keep in memory,
 * per user (cloud progress, notes, friends, uploads, messages) and for everyone (posts and their
 * replies and likes, book lists, rewards), and the shapes they answer with.
 */
public class Community {

    private static final Map<AppServer, Community> ALL = new WeakHashMap<AppServer, Community>();

    /** The state of one server. */
    public static synchronized Community of(AppServer s) {
        Community c = ALL.get(s);
        if (c == null) {
            c = new Community(s);
            ALL.put(s, c);
        }
        return c;
    }

    /** What the server keeps for one user. */
    public static class Kept {
        /** Cloud reading progress by book id, as the app sent it (ReadProgress). */
        public final Map<String, JsonObject> progress = new LinkedHashMap<String, JsonObject>();
        /** Notes (RawNote) as the app uploaded them. */
        public final List<JsonObject> notes = new ArrayList<JsonObject>();
        public final Set<String> friends = new LinkedHashSet<String>();
        /** Uploaded books: id, title, author, md5, size, fileName, date, img (the path of a plain cover). */
        public final List<JsonObject> uploads = new ArrayList<JsonObject>();
        /** Collected books (type 1) and book lists (type 2) by id. */
        public final Set<String> collectedBooks = new LinkedHashSet<String>();
        public final Set<String> collectedLists = new LinkedHashSet<String>();
        /** The category ids the user chose. */
        public final List<String> categories = new ArrayList<String>();
        /** Message-center messages (MessageItem), newest last. */
        public final List<JsonObject> messages = new ArrayList<JsonObject>();
        public boolean instantFlag;
        public boolean applyFlag;
    }

    /** A comment on a book or chapter, a seek post or a chapter discussion, with its replies. */
    public static class Post {
        public final int id;
        /** "comment", "seek" or "chapter". */
        public final String kind;
        public final String userId;
        public final String bookId;
        public final String chapterId;
        public final String content;
        public final int rating;
        public final long time = System.currentTimeMillis();
        public final Set<String> praises = new LinkedHashSet<String>();
        /** Replies: id, userId, replyTo (user id), content, date. */
        public final List<JsonObject> replies = new ArrayList<JsonObject>();

        Post(int id, String kind, String userId, String bookId, String chapterId, String content, int rating) {
            this.id = id;
            this.kind = kind;
            this.userId = userId;
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.content = content;
            this.rating = rating;
        }
    }

    public final AppServer server;
    public final Map<String, Kept> kept = new LinkedHashMap<String, Kept>();
    /** Newest last. */
    public final List<Post> posts = new ArrayList<Post>();
    /** Book lists (SeriesInfo shape plus createDate), from the data set. */
    public final List<JsonObject> lists = new ArrayList<JsonObject>();
    /** Rewards: userId, targetId (book or list), gift name, icon, coin, date; newest last. */
    public final List<JsonObject> rewards = new ArrayList<JsonObject>();
    private int nextId = 1;

    private Community(AppServer s) {
        server = s;
        for (JsonElement e : s.data.json("booklists").getAsJsonArray()) {
            lists.add(e.getAsJsonObject());
        }
    }

    public Kept kept(String userId) {
        Kept k = kept.get(userId);
        if (k == null) {
            k = new Kept();
            kept.put(userId, k);
        }
        return k;
    }

    int nextId() {
        return nextId++;
    }

    Post add(String kind, String userId, String bookId, String chapterId, String content, int rating) {
        Post p = new Post(nextId(), kind, userId, bookId, chapterId, content, rating);
        posts.add(p);
        return p;
    }

    Post post(String id) {
        for (Post p : posts) {
            if (String.valueOf(p.id).equals(id)) {
                return p;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ shapes

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    /** A call refused (ApiResponse status 400), with the reason. */
    static Reply refuse(String msg) {
        return Reply.api(400, msg, 0, null);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add(String.valueOf(kv[i]), Reply.toJson(kv[i + 1]));
        }
        return o;
    }

    String nick(String userId) {
        User u = server.data.users.get(userId);
        if (u == null) {
            return userId;
        }
        return u.nickName != null && !u.nickName.isEmpty() ? u.nickName : u.account != null ? u.account : u.id;
    }

    /** FriendIcon: id, nick, icon, intro. */
    JsonObject friendIcon(String userId) {
        User u = server.data.users.get(userId);
        return obj("id", userId, "nick", nick(userId), "icon", u == null ? null : u.icon, "intro", u == null ? null : u.intro);
    }

    /** UserInfo2: FriendIcon and its own names for the same. */
    JsonObject userInfo(String userId) {
        JsonObject o = friendIcon(userId);
        o.addProperty("userID", userId);
        o.addProperty("nickName", nick(userId));
        o.add("userIconURL", o.get("icon"));
        return o;
    }

    /** IMUser: id, nick, icon and the initial letter the contact list sorts by. */
    JsonObject imUser(String userId) {
        JsonObject o = friendIcon(userId);
        String n = nick(userId);
        o.addProperty("initialLetter", n.isEmpty() ? "#" : n.substring(0, 1).toUpperCase());
        return o;
    }

    /** The call being answered (set by {@link #route}), for the addresses the replies give. */
    Call call;

    /** Gives a path its behaviour, with the call at hand for the shapes below. */
    void route(String path, final AppServer.Handler handler) {
        server.route(path, new AppServer.Handler() {
            @Override
            public Reply handle(Call c) throws Exception {
                call = c;
                return handler.handle(c);
            }
        });
    }

    /** A book of the data set as a BookSummary; only its id when the data set lacks it. */
    JsonObject summary(String bookId) {
        JsonObject b = book(bookId);
        return b == null ? obj("id", bookId) : Books.summary(server.data, call, b);
    }

    /** A book of the data set, null if none. */
    JsonObject book(String bookId) {
        return Books.book(server.data, bookId);
    }

    /** One page (1-based) of a list: its items, and "end" when no page follows. */
    static <T> List<T> page(List<T> all, int index, int size, boolean[] end) {
        int from = Math.max(0, (Math.max(index, 1) - 1) * size);
        int to = Math.min(all.size(), from + size);
        end[0] = to >= all.size();
        return from >= to ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, to));
    }

    static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) {
            a.add(o);
        }
        return a;
    }
}
