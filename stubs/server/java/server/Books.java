package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the app's backend: the books of its data set (stubs/server/data/
 * books.json) and their chapters, and the shapes the replies give them. Each book has its id,
 * title, author, desc, intro, format (4 online, 6 cartoon, 7 mp3, 3 txt), img (a path under
 * /GoodBooks), categoryId, audience (the readers it is for, by the app's hobby ids: 1 men, 2 women,
 * 22 readers of published books), tagIds, words, writingStatus (1 writing, 2 finished), rating and its chapters; each chapter its
 * id, name, coin (its price, 0 free) and text, or pages (a cartoon's images) or audio (an mp3); a
 * chapter added while the server runs (Data.addChapter) its addTime too.
 */
public class Books {

    public static final int ONLINE = 4;
    public static final int CARTOON = 6;
    public static final int MP3 = 7;

    /** Every book of the data set, in its order. */
    public static List<JsonObject> all(Data data) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : data.json("books").getAsJsonArray()) {
            out.add(e.getAsJsonObject());
            synchronized (data) {
                for (JsonObject c : data.addedChapters.getOrDefault(e.getAsJsonObject().get("id").getAsString(), new ArrayList<JsonObject>())) {
                    e.getAsJsonObject().getAsJsonArray("chapters").add(c.deepCopy());
                }
            }
        }
        return out;
    }

    /** The book of this id, null if none. */
    public static JsonObject book(Data data, String id) {
        for (JsonObject b : all(data)) {
            if (b.get("id").getAsString().equals(id)) {
                return b;
            }
        }
        return null;
    }

    /** The books of these ids, in the order given, unknown ids left out. */
    public static List<JsonObject> books(Data data, Iterable<String> ids) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (String id : ids) {
            JsonObject b = book(data, id.trim());
            if (b != null) {
                out.add(b);
            }
        }
        return out;
    }

    /** The chapters of a book, in order; empty if it has none. */
    public static List<JsonObject> chapters(JsonObject book) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (book != null && book.has("chapters")) {
            for (JsonElement e : book.getAsJsonArray("chapters")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The chapter of this id in the book, null if none. */
    public static JsonObject chapter(JsonObject book, String chapterId) {
        for (JsonObject c : chapters(book)) {
            if (c.get("id").getAsString().equals(chapterId)) {
                return c;
            }
        }
        return null;
    }

    /** A chapter's price in coins; 0 = free. */
    public static int coin(JsonObject chapter) {
        return chapter.has("coin") ? chapter.get("coin").getAsInt() : 0;
    }

    /** Whether the user bought the chapter (Data.bought), or the whole book (User.books). */
    public static boolean owns(Data data, User user, JsonObject book, JsonObject chapter) {
        java.util.Set<String> bought = user == null ? null : data.bought.get(user.id);
        return user != null && (user.books.contains(book.get("id").getAsString())
                || bought != null && bought.contains(chapter.get("id").getAsString()));
    }

    public static int format(JsonObject book) {
        return book.get("format").getAsInt();
    }

    /**
     * A chapter's content as FindChapterContent and PurchaseChapter give it (PurchaseResult):
     * chapterId and content (the text; an mp3 book's: the mp3's address), and a cartoon's imgs
     * (CartoonPage list). Addresses are absolute, on the server the call reached.
     */
    public static JsonObject content(Call call, JsonObject book, JsonObject chapter) {
        JsonObject r = new JsonObject();
        r.addProperty("chapterId", chapter.get("id").getAsString());
        int format = format(book);
        if (format == CARTOON) {
            JsonArray imgs = new JsonArray();
            JsonArray pages = chapter.getAsJsonArray("pages");
            for (int i = 0; i < pages.size(); i++) {
                JsonObject p = new JsonObject();
                p.addProperty("chapterIndex", chapter.get("order").getAsInt() - 1);
                p.addProperty("pageIndex", i);
                p.addProperty("pageSize", pages.size());
                p.addProperty("width", 60);
                p.addProperty("height", 80);
                p.addProperty("url", url(call, pages.get(i).getAsString()));
                imgs.add(p);
            }
            r.add("imgs", imgs);
            r.addProperty("content", "");
        } else if (format == MP3) {
            r.addProperty("content", url(call, chapter.get("audio").getAsString()));
        } else {
            r.addProperty("content", chapter.get("text").getAsString());
        }
        return r;
    }

    /** The absolute address of a file path of the data set, served under /GoodBooks. */
    public static String url(Call call, String path) {
        return call.base() + "/GoodBooks/" + path;
    }

    /**
     * A book as the lists give it (BookSummary, BookItem): its own fields but the chapters, with
     * its cover's absolute address and the names of its categories and tags.
     */
    public static JsonObject summary(Data data, Call call, JsonObject book) {
        JsonObject s = new JsonObject();
        for (String k : new String[] {"id", "title", "author", "desc", "intro", "format", "words",
                "rating", "price", "payWay", "subscript", "url", "size"}) {
            if (book.has(k)) {
                s.add(k, book.get(k));
            }
        }
        s.addProperty("writingStatus", writestatus(book));
        s.addProperty("img", url(call, book.get("img").getAsString()));
        s.addProperty("formatId", book.get("format").getAsString());
        s.addProperty("bookScore", book.get("rating").getAsFloat());
        JsonArray cats = new JsonArray();
        cats.add(Catalog.name(data, "categories", book.get("categoryId").getAsString()));
        s.add("categories", cats);
        JsonArray tags = new JsonArray();
        for (JsonObject t : tags(data, book)) {
            tags.add(t.get("name"));
        }
        s.add("tags", tags);
        return s;
    }

    /** The summaries of the books. */
    public static JsonArray summaries(Data data, Call call, List<JsonObject> books) {
        JsonArray a = new JsonArray();
        for (JsonObject b : books) {
            a.add(summary(data, call, b));
        }
        return a;
    }

    /** A book as its detail page gives it (app.bookmodel.BookInfo). */
    public static JsonObject detail(Data data, Call call, JsonObject book) {
        JsonObject d = summary(data, call, book);
        d.remove("categories");
        d.remove("formatId");
        JsonArray tags = new JsonArray();
        for (JsonObject t : tags(data, book)) {
            JsonObject g = new JsonObject();
            g.add("id", t.get("id"));
            g.add("name", t.get("name"));
            tags.add(g);
        }
        d.add("tags", tags);
        List<JsonObject> related = new ArrayList<JsonObject>();
        for (JsonObject b : all(data)) {
            if (b != book && b.get("categoryId").equals(book.get("categoryId")) && !b.get("id").equals(book.get("id"))) {
                related.add(b);
            }
        }
        d.add("relateds", summaries(data, call, related));
        int free = 0;
        for (JsonObject c : chapters(book)) {
            if (coin(c) > 0) {
                break;
            }
            free++;
        }
        d.addProperty("freeChaperNum", free);
        return d;
    }

    /** A book as the older /GoodBooks lists give it (com.pelverix.model.Book). */
    public static JsonObject old(Data data, Call call, JsonObject book) {
        JsonObject o = new JsonObject();
        o.add("bookID", book.get("id"));
        o.add("bookTitle", book.get("title"));
        o.add("bookAuthor", book.get("author"));
        o.add("bookDesc", book.get("desc"));
        o.add("bookIntre", book.get("intro"));
        o.addProperty("bookCoverURL", url(call, book.get("img").getAsString()));
        o.addProperty("bookFormat", formatName(format(book)));
        if (book.has("url")) {
            o.add("bookURL", book.get("url"));
            o.add("bookSize", book.get("size"));
        }
        o.add("bookWords", book.get("words"));
        o.add("bookAverageRating", book.get("rating"));
        o.addProperty("writestatus", writestatus(book));
        o.addProperty("categoryName", Catalog.name(data, "categories", book.get("categoryId").getAsString()));
        StringBuilder tags = new StringBuilder();
        for (JsonObject t : tags(data, book)) {
            tags.append(tags.length() > 0 ? "," : "").append(t.get("name").getAsString());
        }
        o.addProperty("tags", tags.toString());
        return o;
    }

    /**
     * A book's writing status as the app's Book keeps it (writestatus), which the books and their
     * summaries give: 0 a file book (downloaded whole), 101 an online book being written, 102 a
     * finished one. The data's writingStatus is the category filter's (enums.BookStatus: 1 writing,
     * 2 finished).
     */
    static int writestatus(JsonObject book) {
        return book.has("url") ? 0 : 100 + book.get("writingStatus").getAsInt();
    }

    /** The format's name, as the app's Book keeps it. */
    static String formatName(int format) {
        switch (format) {
            case 1: return "epub";
            case 3: return "txt";
            case CARTOON: return "cartoon";
            case MP3: return "mp3";
            default: return "online";
        }
    }

    /** The books whose title or author holds the keyword (any case). */
    public static List<JsonObject> search(Data data, String keyword) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        String k = keyword == null ? "" : keyword.trim().toLowerCase();
        if (k.isEmpty()) {
            return out;
        }
        for (JsonObject b : all(data)) {
            if (b.get("title").getAsString().toLowerCase().contains(k) || b.get("author").getAsString().toLowerCase().contains(k)) {
                out.add(b);
            }
        }
        return out;
    }

    /** The books whose field (categoryId, or tagIds, a list) holds the id. */
    public static List<JsonObject> having(Data data, String field, String id) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject b : all(data)) {
            JsonElement v = b.get(field);
            if (v == null) {
                continue;
            }
            if (v.isJsonArray() ? v.getAsJsonArray().contains(new com.google.gson.JsonPrimitive(id)) : v.getAsString().equals(id)) {
                out.add(b);
            }
        }
        return out;
    }

    /** The tags of a book, from tags.json. */
    public static List<JsonObject> tags(Data data, JsonObject book) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (book.has("tagIds")) {
            for (JsonElement id : book.getAsJsonArray("tagIds")) {
                JsonObject t = Catalog.find(data, "tags", id.getAsString());
                if (t != null) {
                    out.add(t);
                }
            }
        }
        return out;
    }
}
