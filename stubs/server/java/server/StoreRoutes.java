package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the app's backend: the store: channels, cards, icons, categories, rankings, tags, free-limit, VIP zone, search, book detail.
 */
class StoreRoutes {

    static void register(final AppServer s) {
        final Data data = s.data;
        for (JsonObject c : Catalog.list(data, "channels")) {
            for (String list : new String[] {"carousels", "icons", "buglets"}) {
                if (c.has(list)) {
                    for (JsonElement e : c.getAsJsonArray(list)) {
                        String img = e.getAsJsonObject().get(list.equals("icons") ? "icon" : list.equals("buglets") ? "url" : "img").getAsString();
                        data.file("/GoodBooks/" + img, ReadingRoutes.png(60, 60, ReadingRoutes.color(img)), "image/png");
                    }
                }
            }
        }

        // ---- book detail and access

        s.route("/get_book_detail", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject book = Books.book(data, call.param("", "BookId"));
                if (book == null) {
                    return Reply.api(404, "书籍不存在", 0, null);
                }
                return Reply.api(Books.detail(data, call, book));
            }
        });

        s.route("/get_book_infos", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.add("books", Books.summaries(data, call, Books.books(data, ids(call.param("", "BookIds")))));
                return Reply.api(d);
            }
        });

        // a book's state of updates: its chapter count, and the time of its latest chapter added while
        // the server runs (addTime); the data's own chapters have none, and give no update dates
        // (the app then marks no book as updated)
        s.route("/get_update_flag", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray infos = new JsonArray();
                for (JsonObject b : Books.books(data, ids(call.param("", "BookIds")))) {
                    JsonObject i = new JsonObject();
                    i.add("bookId", b.get("id"));
                    i.addProperty("lastChapterCount", Books.chapters(b).size());
                    long added = 0;
                    for (JsonObject c : Books.chapters(b)) {
                        added = c.has("addTime") ? Math.max(added, c.get("addTime").getAsLong()) : added;
                    }
                    if (added > 0) {
                        i.addProperty("chapterUpdateDate", date(added));
                        i.addProperty("lastUpdateDate", date(added));
                    }
                    infos.add(i);
                }
                JsonObject d = new JsonObject();
                d.add("infos", infos);
                return Reply.api(d);
            }
        });

        // a limited-free book's end of the free time (the free channel's cards), else none
        s.route("/get_book_free", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.addProperty("bookId", call.param("", "bookId"));
                Long until = freeUntil(data, call.param("", "bookId"));
                if (until != null) {
                    d.addProperty("expire", date(until));
                }
                return Reply.api(d);
            }
        });

        // a limited-free book claimed by the user: theirs to read (User.books), once
        s.route("/search_receive_free_books", new AppServer.Handler() {
            public Reply handle(Call call) {
                String id = call.param("", "BookId");
                User user = data.user(call);
                Long until = freeUntil(data, id);
                if (user == null) {
                    return Reply.api(201, "请先登录", 0, null);
                }
                if (until == null || until < System.currentTimeMillis()) {
                    return Reply.api(201, "该书不在限免中", 0, null);
                }
                if (user.books.contains(id)) {
                    return Reply.api(200, "已领取", 1001, null);
                }
                WalletRoutes.own(data, user, id);
                JsonObject r = new JsonObject();
                r.addProperty("status", 200);
                r.addProperty("message", "领取成功");
                JsonObject d = new JsonObject();
                d.add("data", r);
                return Reply.api(d);
            }
        });

        // a link code shared on the clipboard ("#code#"): the book it names
        s.route("/post_receive_lin_que", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonElement id = data.json("search").getAsJsonObject().getAsJsonObject("linkCodes").get(call.param("", "Code"));
                if (id == null) {
                    return Reply.api(201, "口令无效", 0, null);
                }
                JsonObject d = new JsonObject();
                d.add("bookId", id);
                return Reply.api(d);
            }
        });

        // a writer's page: the author and their books
        s.route("/get_book_author_info", new AppServer.Handler() {
            public Reply handle(Call call) {
                String author = call.param("", "bookAuthor");
                List<JsonObject> books = new ArrayList<JsonObject>();
                for (JsonObject b : Books.all(data)) {
                    if (b.get("author").getAsString().equals(author)) {
                        books.add(b);
                    }
                }
                int index = call.intParam("pageIndex", 1);
                int size = call.intParam("pageSize", 10);
                JsonObject a = new JsonObject();
                a.addProperty("author", author);
                a.addProperty("intro", books.isEmpty() ? "" : author + "，著有《" + books.get(0).get("title").getAsString() + "》");
                JsonObject d = new JsonObject();
                d.add("author", a);
                d.addProperty("totalBooks", books.size());
                d.add("books", Books.summaries(data, call, Catalog.page(books, index, size, 1)));
                d.addProperty("isEnd", Catalog.isEnd(books, index, size, 1));
                d.addProperty("masterBookId", call.param("", "masterBookId"));
                return Reply.api(d);
            }
        });

        s.route("/is_remove_ad_by_book_id", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.addProperty("isRemove", false);
                return Reply.api(d);
            }
        });

        // how many chapters of a book are free
        s.route("/GoodBooks/getBookStartChapter", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject book = Books.book(data, call.param("", "bookID"));
                if (book == null) {
                    return Reply.wrapper("0", "书籍不存在", null, null);
                }
                JsonObject m = new JsonObject();
                m.addProperty("startChapter", String.valueOf(Books.detail(data, call, book).get("freeChaperNum").getAsInt()));
                JsonArray a = new JsonArray();
                a.add(m);
                return Reply.wrapper(a);
            }
        });

        // ---- channels, cards and icons

        s.route("/get_primary_title", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray titles = new JsonArray();
                for (JsonObject c : Catalog.list(data, "channels")) {
                    JsonObject t = new JsonObject();
                    t.add("id", c.get("id"));
                    t.add("name", c.get("name"));
                    t.addProperty("eventType", 0);
                    JsonObject e = new JsonObject();
                    e.add("bigTagType", c.get("bigTagType"));
                    t.add("eventData", e);
                    titles.add(t);
                }
                JsonObject d = new JsonObject();
                d.add("primaryTitle", titles);
                return Reply.api(d);
            }
        });

        // a channel's page, by its id (Id) or big tag type (TagId); the VIP zone's (TagId Vip) holds a card of each tag of the VIP books,
        // then one of each ranking that holds VIP books (tagType 1: its 更多 opens the zone's list of that ranking)
        s.route(new String[] {"/get_jingxuan_tag_info_s", "/get_jingxuan_tag_info_s_2"}, new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject channel = channel(data, "id", call.param("", "Id"));
                if (channel == null) {
                    channel = channel(data, "bigTagType", call.param("", "TagId"));
                }
                if (channel == null && "Vip".equalsIgnoreCase(call.param("", "TagId"))) {
                    channel = new JsonObject();
                    JsonArray cards = new JsonArray();
                    List<JsonObject> sections = Catalog.list(data, "tags");
                    sections.addAll(Catalog.list(data, "rankings"));
                    for (JsonObject t : sections) {
                        boolean rank = t.has("books");
                        JsonArray books = new JsonArray();
                        for (JsonObject b : vip(rank ? Catalog.books(data, t) : Books.having(data, "tagIds", t.get("id").getAsString()))) {
                            books.add(b.get("id"));
                        }
                        if (books.size() > 0) {
                            JsonObject card = new JsonObject();
                            card.add("id", t.get("id"));
                            card.add("name", t.get("name"));
                            card.addProperty("layout", 9);
                            card.addProperty("tagType", rank ? 1 : 0);
                            card.add("books", books);
                            cards.add(card);
                        }
                    }
                    channel.add("cards", cards);
                }
                return channel == null ? Reply.api(404, "频道不存在", 0, null) : Reply.api(page(data, call, channel));
            }
        });

        // a channel's page by its number (1 man, 2 woman, 3 free); ReqType 0 asks for its parts but the cards, which the
        // app takes from the reply to ReqType 1
        s.route(new String[] {"/get_jingxuan_tag_info", "/get_jingxuan_tag_info_by_free"}, new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject channel = channel(data, "tagId", call.param("", "TagId"));
                if (channel == null) {
                    return Reply.api(404, "频道不存在", 0, null);
                }
                JsonObject page = page(data, call, channel);
                if (call.intParam("ReqType", 0) == 0) {
                    page.remove("bookTags");
                }
                return Reply.api(page);
            }
        });

        // the limited-free cards, with the books of the reader's choice (tagType: 1 men, 2 women, 22 published books)
        s.route("/get_preferential_cards", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.add("tags", page(data, call, channel(data, "tagId", "3")).get("bookTags"));
                return Reply.api(d);
            }
        });

        // the tag wall: a card of each tag
        s.route("/get_pint_erest", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray tags = new JsonArray();
                for (JsonObject t : Catalog.list(data, "tags")) {
                    JsonObject card = new JsonObject();
                    card.addProperty("layout", 1);
                    card.addProperty("tagDataSource", 1);
                    card.add("books", Books.summaries(data, call, Books.having(data, "tagIds", t.get("id").getAsString())));
                    tags.add(card);
                }
                JsonObject d = new JsonObject();
                d.add("bookTags", tags);
                return Reply.api(d);
            }
        });

        s.route("/GoodBooks/WebApi/Menu/FindMenuIcons", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray icons = new JsonArray();
                for (JsonElement e : channel(data, "tagId", "1").getAsJsonArray("icons")) {
                    JsonObject i = e.getAsJsonObject();
                    JsonObject c = new JsonObject();
                    c.add("title", i.get("name"));
                    c.addProperty("iconUrl", Books.url(call, i.get("icon").getAsString()));
                    c.add("land", i.get("land"));
                    icons.add(c);
                }
                return Reply.wrapper(icons);
            }
        });

        // ---- categories

        // a category's books of a tag (TagId, all when empty), of the writing status and in the order asked (sorted);
        // with the category's tags
        s.route("/get_books_by_category", new AppServer.Handler() {
            public Reply handle(Call call) {
                String categoryId = call.param("", "CategoryId");
                String tagId = call.param("", "TagId");
                List<JsonObject> books = new ArrayList<JsonObject>();
                JsonArray tags = new JsonArray();
                for (JsonObject b : Books.having(data, "categoryId", categoryId)) {
                    for (JsonObject t : Books.tags(data, b)) {
                        JsonObject tag = new JsonObject();
                        tag.add("id", t.get("id"));
                        tag.add("name", t.get("name"));
                        if (!tags.contains(tag)) {
                            tags.add(tag);
                        }
                    }
                    if (tagId.isEmpty() || b.getAsJsonArray("tagIds").contains(new com.google.gson.JsonPrimitive(tagId))) {
                        books.add(b);
                    }
                }
                books = sorted(s, call, books, "WritingStatus");
                JsonObject d = resultData(data, call, books, call.intParam("PageIndex", 1), call.intParam("PageSize", 20));
                d.add("tags", tags);
                return Reply.api(d);
            }
        });

        // the categories that hold VIP books of the audience (Audience)
        s.route("/get_vip_categories", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray cats = new JsonArray();
                for (JsonObject c : Catalog.list(data, "categories")) {
                    for (JsonObject b : audience(Books.having(data, "categoryId", c.get("id").getAsString()), call.intParam("Audience", 0))) {
                        if (b.get("vip").getAsBoolean()) {
                            c.addProperty("vip", true);
                            cats.add(c);
                            break;
                        }
                    }
                }
                return Reply.api(cats);
            }
        });

        // the VIP books of a category (all when empty) for the audience (Audience), of the status (BookStatus) and in the order asked
        s.route("/get_vip_books_by_category", new AppServer.Handler() {
            public Reply handle(Call call) {
                String categoryId = call.param("", "CategoryId");
                List<JsonObject> books = vip(categoryId.isEmpty() ? Books.all(data) : Books.having(data, "categoryId", categoryId));
                books = sorted(s, call, audience(books, call.intParam("Audience", 0)), "BookStatus");
                return Reply.api(resultData(data, call, books, call.intParam("PageIndex", 1), call.intParam("PageSize", 20)));
            }
        });

        // the VIP zone: its books, those of a keyword when one is given
        s.route("/get_vip_books_by_conditions", new AppServer.Handler() {
            public Reply handle(Call call) {
                String key = call.param("", "Key");
                List<JsonObject> books = vip(key.isEmpty() ? Books.all(data) : Books.search(data, key));
                return Reply.api(resultData(data, call, books, call.intParam("PageIndex", 1), call.intParam("PageSize", 20)));
            }
        });

        s.route("/GoodBooks/getTags", new AppServer.Handler() {
            public Reply handle(Call call) {
                String type = call.param("", "type");
                String id = call.param("", "ID");
                List<JsonObject> tags = new ArrayList<JsonObject>();
                if ("BookID".equalsIgnoreCase(type)) {
                    JsonObject book = Books.book(data, id);
                    if (book != null) {
                        tags = Books.tags(data, book);
                    }
                } else if ("CID".equalsIgnoreCase(type)) {
                    for (JsonObject t : Catalog.list(data, "tags")) {
                        for (JsonObject b : Books.having(data, "categoryId", id)) {
                            if (b.getAsJsonArray("tagIds").contains(t.get("id"))) {
                                tags.add(t);
                                break;
                            }
                        }
                    }
                } else {
                    tags = Catalog.list(data, "tags");
                }
                JsonArray a = new JsonArray();
                for (JsonObject t : tags) {
                    JsonObject i = new JsonObject();
                    i.add("tagID", t.get("id"));
                    i.add("tagName", t.get("name"));
                    i.addProperty("tagColor", Integer.parseInt(t.get("color").getAsString().substring(1), 16) | 0xFF000000);
                    a.add(i);
                }
                return Reply.wrapper(a);
            }
        });

        // ---- rankings

        s.route("/GoodBooks/GetAllRank", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray a = new JsonArray();
                for (JsonObject r : Catalog.list(data, "rankings")) {
                    JsonObject i = new JsonObject();
                    i.add("iD", r.get("id"));
                    i.addProperty("isServices", "0");
                    i.add("rankName", r.get("name"));
                    a.add(i);
                }
                return Reply.wrapper(a);
            }
        });

        s.route("/GoodBooks/GetBooksByRankID", new AppServer.Handler() {
            public Reply handle(Call call) {
                String id = call.param("", "rankID");
                List<JsonObject> books = "new".equals(id) ? newest(data) : Catalog.books(data, Catalog.find(data, "rankings", id));
                return oldBooks(data, call, books);
            }
        });

        // a list by its type: a ranking's id, "new" (the newest), a category's or a tag's id
        s.route("/GoodBooks/GetBooks", new AppServer.Handler() {
            public Reply handle(Call call) {
                String type = call.param("", "type");
                JsonObject rank = Catalog.find(data, "rankings", type);
                List<JsonObject> books = rank != null ? Catalog.books(data, rank) : "new".equals(type) ? newest(data)
                        : Catalog.find(data, "categories", type) != null ? Books.having(data, "categoryId", type)
                        : Books.having(data, "tagIds", type);
                return oldBooks(data, call, books);
            }
        });

        s.route("/get_vip_zone_rank_list", new AppServer.Handler() {
            public Reply handle(Call call) {
                List<JsonObject> books = Catalog.books(data, Catalog.find(data, "rankings", call.param("1", "ID")));
                return Reply.api(resultData(data, call, books, call.intParam("PageIndex", 1), call.intParam("PageSize", 25)));
            }
        });

        // ---- tags

        s.route("/GoodBooks/GetBooksByTagID", new AppServer.Handler() {
            public Reply handle(Call call) {
                return oldBooks(data, call, Books.having(data, "tagIds", call.param("", "tagID")));
            }
        });

        s.route(new String[] {"/get_books_by_book_tag", "/get_books_by_book_tag_by_free", "/get_books_by_book_tag_by_free_2"},
                new AppServer.Handler() {
                    public Reply handle(Call call) {
                        // a store card's books (its 更多), else a tag's
                        JsonObject card = card(data, call.param("", "BookTagId"));
                        List<JsonObject> books = card != null ? Catalog.books(data, card) : Books.having(data, "tagIds", call.param("", "BookTagId"));
                        return Reply.api(resultData(data, call, books, call.intParam("PageIndex", 1), call.intParam("PageSize", 25)));
                    }
                });

        s.route("/search_tag_books", new AppServer.Handler() {
            public Reply handle(Call call) {
                // a store card's books (its 更多, asked by the card's id), a book-end card's (its category's, by its id),
                // else a tag's by its name
                JsonObject card = card(data, call.param("", "KeyWords"));
                List<JsonObject> books = card != null ? Catalog.books(data, card)
                        : Catalog.find(data, "categories", call.param("", "KeyWords")) != null
                        ? Books.having(data, "categoryId", call.param("", "KeyWords")) : new ArrayList<JsonObject>();
                for (JsonObject t : Catalog.list(data, "tags")) {
                    if (t.get("name").getAsString().equals(call.param("", "KeyWords"))) {
                        books = Books.having(data, "tagIds", t.get("id").getAsString());
                    }
                }
                return Reply.api(resultData(data, call, books, call.intParam("PageIndex", 1), call.intParam("PageSize", 20)));
            }
        });

        // ---- other lists

        s.route("/GoodBooks/GetBooksByBookAuthor", new AppServer.Handler() {
            public Reply handle(Call call) {
                List<JsonObject> books = new ArrayList<JsonObject>();
                for (JsonObject b : Books.all(data)) {
                    if (b.get("author").getAsString().equals(call.param("", "bookAuthor"))) {
                        books.add(b);
                    }
                }
                return oldBooks(data, call, books);
            }
        });

        // lists by kind (BookReqType) and the shelf's suggestions: the newest books
        s.route("/get_books_by_req_type", new AppServer.Handler() {
            public Reply handle(Call call) {
                return Reply.api(resultData(data, call, newest(data), call.intParam("PageIndex", 1), call.intParam("PageSize", 20)));
            }
        });

        s.route(new String[] {"/get_new_recommond_books", "/get_home_time_books", "/get_app_type_books", "/get_built_in_book"},
                new AppServer.Handler() {
                    public Reply handle(Call call) {
                        // the books of the chosen audience's channel (tagId: 1 man, 2 woman) when one is asked
                        JsonObject channel = channel(data, "tagId", call.param("", "tagId"));
                        List<JsonObject> all = Books.all(data);
                        if (channel != null) {
                            all = new ArrayList<JsonObject>();
                            for (JsonElement c : channel.getAsJsonArray("cards")) {
                                for (JsonObject b : Catalog.books(data, c.getAsJsonObject())) {
                                    if (!all.contains(b)) {
                                        all.add(b);
                                    }
                                }
                            }
                        }
                        List<JsonObject> books = new ArrayList<JsonObject>();
                        for (JsonObject b : all) {
                            if (Books.format(b) == Books.ONLINE) {
                                books.add(b);
                            }
                        }
                        JsonObject d = new JsonObject();
                        d.add("books", Books.summaries(data, call, books.subList(0, Math.min(3, books.size()))));
                        return Reply.api(d);
                    }
                });

        // "you may like" and the sign-in page's books: the bestsellers
        s.route("/get_user_love_books", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonObject d = new JsonObject();
                d.add("books", Books.summaries(data, call, Catalog.books(data, Catalog.list(data, "rankings").get(0))));
                return Reply.api(d);
            }
        });
        s.route("/get_signrecommend_ations", new AppServer.Handler() {
            public Reply handle(Call call) {
                List<JsonObject> books = Catalog.books(data, Catalog.list(data, "rankings").get(0));
                return Reply.api(resultData(data, call, books, 1, books.size()));
            }
        });

        // the day's recommendation: one book a day, going back from the date asked (today when none)
        s.route("/get_rec_books_by_date", new AppServer.Handler() {
            public Reply handle(Call call) throws Exception {
                java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
                String asked = call.param("", "date");
                long from = asked.isEmpty() ? System.currentTimeMillis() : day.parse(asked).getTime() - 86400000L;
                List<JsonObject> all = Books.all(data);
                JsonArray books = new JsonArray();
                String last = asked;
                for (int i = 0; i < 3; i++) {
                    long t = from - i * 86400000L;
                    JsonObject b = all.get((int) ((t / 86400000L) % all.size()));
                    JsonObject r = new JsonObject();
                    r.add("bookId", b.get("id"));
                    r.add("title", b.get("title"));
                    r.add("bookName", b.get("title"));
                    r.addProperty("bookCover", Books.url(call, b.get("img").getAsString()));
                    r.add("recommendTxt", b.get("desc"));
                    r.addProperty("bookScore", b.get("rating").getAsFloat());
                    // a limited-free book, in its time: 限时免费 (subscript 3) until it ends
                    Long until = freeUntil(data, b.get("id").getAsString());
                    if (until != null && until > System.currentTimeMillis()) {
                        r.addProperty("subscript", 3);
                        r.addProperty("expire", date(until));
                    }
                    // the readers who read it: those whose cloud progress holds it
                    int readers = 0;
                    for (Community.Kept k : Community.of(s).kept.values()) {
                        readers += k.progress.containsKey(b.get("id").getAsString()) ? 1 : 0;
                    }
                    r.addProperty("readPeopleCount", readers);
                    last = day.format(new java.util.Date(t));
                    r.addProperty("time", last);
                    books.add(r);
                }
                JsonObject d = new JsonObject();
                d.add("books", books);
                d.addProperty("end", false);
                d.addProperty("lastDate", last);
                return Reply.api(d);
            }
        });

        // the library's categories, grouped by the channels whose cards hold their books
        s.route(new String[] {"/get_hobby_categories", "/get_category_groups"}, new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray groups = new JsonArray();
                for (JsonObject ch : Catalog.list(data, "channels")) {
                    JsonArray cats = new JsonArray();
                    for (JsonObject c : Catalog.list(data, "categories")) {
                        for (JsonElement card : ch.getAsJsonArray("cards")) {
                            boolean holds = false;
                            for (JsonObject b : Catalog.books(data, card.getAsJsonObject())) {
                                holds |= b.get("categoryId").equals(c.get("id"));
                            }
                            if (holds) {
                                c.addProperty("img", Books.url(call, "icon/category.png"));
                                cats.add(c);
                                break;
                            }
                        }
                    }
                    JsonObject g = new JsonObject();
                    g.add("id", ch.get("id"));
                    g.add("name", ch.get("name"));
                    g.add("cats", cats);
                    groups.add(g);
                }
                return Reply.api(groups);
            }
        });

        // a partner's books: the data set has no partners
        s.route("/GoodBooks/GetBooksByPartner", new AppServer.Handler() {
            public Reply handle(Call call) {
                return Reply.wrapper(new JsonArray());
            }
        });

        // ---- search

        s.route("/get_books_by_key_words", new AppServer.Handler() {
            public Reply handle(Call call) {
                List<JsonObject> books = Books.search(data, call.param("", "Key"));
                // a category's or a tag's name: its books, under a row of that category (categoryRst) or tag (tagRst, with its books' category)
                JsonObject row = null;
                String rowName = null;
                for (String list : new String[] {"categories", "tags"}) {
                    for (JsonObject o : Catalog.list(data, list)) {
                        if (books.isEmpty() && o.get("name").getAsString().equals(call.param("", "Key").trim())) {
                            rowName = list.equals("tags") ? "tagRst" : "categoryRst";
                            books = Books.having(data, list.equals("tags") ? "tagIds" : "categoryId", o.get("id").getAsString());
                            row = list.equals("tags") ? o.deepCopy() : new JsonObject();
                            if (rowName.equals("categoryRst")) {
                                row.add("cats", o);
                            }
                        }
                    }
                }
                JsonObject d = resultData(data, call, books, call.intParam("PageIndex", 1), call.intParam("PageSize", 20));
                if (row != null && !books.isEmpty()) {
                    if (rowName.equals("tagRst")) {
                        row.add("cats", Catalog.find(data, "categories", books.get(0).get("categoryId").getAsString()));
                    }
                    row.add("books", Books.summaries(data, call, books.subList(0, Math.min(3, books.size()))));
                    d.add(rowName, row);
                }
                // a writer's name: the writer, above their books
                for (JsonObject b : books) {
                    if (b.get("author").getAsString().equals(call.param("", "Key").trim())) {
                        JsonObject a = new JsonObject();
                        a.add("author", b.get("author"));
                        d.add("author", a);
                        break;
                    }
                }
                return Reply.api(d);
            }
        });

        s.route("/GoodBooks/GetBooksByKeyWords", new AppServer.Handler() {
            public Reply handle(Call call) {
                String type = call.param("", "type");
                return oldBooks(data, call, Books.search(data, type.startsWith("K") ? type.substring(1) : type));
            }
        });

        // books like those of the keyword: the others of their categories
        s.route("/book_search_recommend_bookd", new AppServer.Handler() {
            public Reply handle(Call call) {
                List<JsonObject> found = Books.search(data, call.param("", "keyWord"));
                List<JsonObject> books = new ArrayList<JsonObject>();
                for (JsonObject f : found) {
                    for (JsonObject b : Books.having(data, "categoryId", f.get("categoryId").getAsString())) {
                        if (!found.contains(b) && !books.contains(b)) {
                            books.add(b);
                        }
                    }
                }
                JsonObject d = new JsonObject();
                d.addProperty("desc", "猜你喜欢");
                // 1: the reader may receive them, each being limited-free now; 2: the reader has received them all
                boolean free = !books.isEmpty();
                User user = data.user(call);
                boolean received = user != null;
                for (JsonObject b : books) {
                    Long until = freeUntil(data, b.get("id").getAsString());
                    free &= until != null && until > System.currentTimeMillis();
                    received &= user != null && user.books.contains(b.get("id").getAsString());
                }
                d.addProperty("recResult", !free ? 0 : received ? 2 : 1);
                JsonArray summaries = Books.summaries(data, call, books);
                // each opens its book's page (the app opens the land of a book it guessed)
                for (JsonElement b : summaries) {
                    JsonObject land = new JsonObject();
                    land.addProperty("landType", 7);
                    land.add("param1", b.getAsJsonObject().get("id"));
                    land.addProperty("paramCount", 1);
                    b.getAsJsonObject().add("land", land);
                }
                d.add("books", summaries);
                // nothing found: no recommendation, and the app shows the ranking
                return Reply.api(found.isEmpty() ? null : d);
            }
        });

        // the hot words; those of a reader's choice (tagType: 1 men, 2 women) find books for those readers
        s.route(new String[] {"/get_search_hot_words", "/get_recommend_hot_words"}, new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray words = new JsonArray();
                int i = 0;
                for (JsonElement w : data.json("search").getAsJsonObject().getAsJsonArray("hotWords")) {
                    if (audience(Books.search(data, w.getAsString()), call.intParam("tagType", 0)).isEmpty()) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("index", i++);
                    o.add("words", w);
                    words.add(o);
                }
                JsonObject d = new JsonObject();
                d.add("searchHotWords", words);
                return Reply.api(d);
            }
        });

        s.route("/GoodBooks/hotkeys", new AppServer.Handler() {
            public Reply handle(Call call) {
                StringBuilder b = new StringBuilder();
                for (JsonElement w : data.json("search").getAsJsonObject().getAsJsonArray("hotWords")) {
                    b.append(b.length() > 0 ? ":::" : "").append(w.getAsString());
                }
                return Reply.text(b.toString());
            }
        });

        // the search field's words: those whose book is for the reader's choice (bigTagType: 1 men, 2 women)
        s.route("/get_search_default_words", new AppServer.Handler() {
            public Reply handle(Call call) {
                JsonArray items = new JsonArray();
                for (JsonElement w : data.json("search").getAsJsonObject().getAsJsonArray("defaultWords")) {
                    if (!audience(Books.books(data, ids(w.getAsJsonObject().get("bookId").getAsString())), call.intParam("bigTagType", 0)).isEmpty()) {
                        items.add(w);
                    }
                }
                JsonObject d = new JsonObject();
                d.add("items", items);
                return Reply.api(d);
            }
        });

        // suggestions while typing: titles, authors (0), categories (1) and tags (2) that hold the keyword
        s.route("/get_search_lenovo", new AppServer.Handler() {
            public Reply handle(Call call) {
                String k = call.param("", "keyword").trim();
                JsonArray titles = new JsonArray();
                JsonArray authors = new JsonArray();
                for (JsonObject b : Books.all(data)) {
                    if (!k.isEmpty() && b.get("title").getAsString().contains(k)) {
                        titles.add(b.get("title"));
                    }
                    if (!k.isEmpty() && b.get("author").getAsString().contains(k)) {
                        authors.add(suggestion(0, b.get("author").getAsString(), b.get("author").getAsString()));
                    }
                }
                JsonObject d = new JsonObject();
                d.add("books", titles);
                d.add("authors", authors);
                d.add("category", suggestions(data, "categories", 1, k));
                d.add("tag", suggestions(data, "tags", 2, k));
                return Reply.api(d);
            }
        });

        // what a search with no result shows: the first ranking
        s.route("/book_search_without_data", new AppServer.Handler() {
            public Reply handle(Call call) {
                List<JsonObject> books = Catalog.books(data, Catalog.list(data, "rankings").get(0));
                int index = call.intParam("pageIndex", 1);
                int size = call.intParam("pageSize", 50);
                JsonObject d = new JsonObject();
                d.add("books", Books.summaries(data, call, Catalog.page(books, index, size, 1)));
                d.addProperty("end", Catalog.isEnd(books, index, size, 1));
                return Reply.api(d);
            }
        });
    }

    /** When a book's limited-free time ends (it is on a card of the free channel), null if it isn't free. */
    static Long freeUntil(Data data, String bookId) {
        for (JsonElement e : channel(data, "tagId", "3").getAsJsonArray("cards")) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("expireHours") && c.getAsJsonArray("books").contains(new com.google.gson.JsonPrimitive(bookId))) {
                return data.startTime + c.get("expireHours").getAsLong() * 3600000L;
            }
        }
        return null;
    }

    static String date(long millis) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(millis));
    }

    /** The ids of a comma list. */
    static List<String> ids(String list) {
        return Arrays.asList(list.replace("[", "").replace("]", "").split(","));
    }

    static JsonObject channel(Data data, String field, String value) {
        for (JsonObject c : Catalog.list(data, "channels")) {
            if (c.get(field).getAsString().equalsIgnoreCase(value)) {
                return c;
            }
        }
        return null;
    }

    /** A channel's page (HomePageData2): carousels, icons and cards (BookTag2) with their books. */
    static JsonObject page(Data data, Call call, JsonObject channel) {
        JsonObject d = new JsonObject();
        JsonArray carousels = new JsonArray();
        if (channel.has("carousels")) {
            for (JsonElement e : channel.getAsJsonArray("carousels")) {
                JsonObject c = e.getAsJsonObject();
                c.addProperty("img", Books.url(call, c.get("img").getAsString()));
                carousels.add(c);
            }
        }
        d.add("carousels", carousels);
        JsonArray icons = new JsonArray();
        if (channel.has("icons")) {
            for (JsonElement e : channel.getAsJsonArray("icons")) {
                JsonObject i = e.getAsJsonObject();
                i.addProperty("icon", Books.url(call, i.get("icon").getAsString()));
                icons.add(i);
            }
        }
        d.add("icons", icons);
        // the rolling bulletins (小喇叭)
        JsonArray buglets = new JsonArray();
        if (channel.has("buglets")) {
            for (JsonElement e : channel.getAsJsonArray("buglets")) {
                JsonObject b = e.getAsJsonObject();
                b.addProperty("url", Books.url(call, b.get("url").getAsString()));
                buglets.add(b);
            }
        }
        d.add("buglets", buglets);
        JsonArray cards = new JsonArray();
        // a free sub-channel (freeTagId 4 men, 5 women, 6 published) of the free channel (the app sends it with the
        // other channels' pages too, where it is not read), or the limited-free cards of a reader's choice (tagType),
        // holds the books of its audience
        int free = channel.has("tagId") && channel.get("tagId").getAsInt() == 3 ? call.intParam("freeTagId", 0) : 0;
        int audience = free >= 4 && free <= 6 ? new int[] {1, 2, 22}[free - 4] : call.intParam("tagType", 0);
        for (JsonElement e : channel.getAsJsonArray("cards")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject card = new JsonObject();
            card.add("id", c.get("id"));
            card.add("name", c.get("name"));
            card.add("layout", c.get("layout"));
            if (c.has("tagType")) {
                card.add("tagType", c.get("tagType"));
            }
            // 1 hides the card's 更多
            card.addProperty("hideMore", c.has("hideMore") ? c.get("hideMore").getAsInt() : 0);
            card.addProperty("tagDataSource", 1);
            if (c.has("expireHours")) {
                card.addProperty("expire", date(data.startTime + c.get("expireHours").getAsLong() * 3600000L));
            }
            card.add("books", Books.summaries(data, call, audience(Catalog.books(data, c), audience)));
            cards.add(card);
        }
        d.add("bookTags", cards);
        return d;
    }

    /** A page of books as ResultData, BookPage and TaggedBookList give it: books, bookCount, isEnd. */
    static JsonObject resultData(Data data, Call call, List<JsonObject> books, int index, int size) {
        JsonObject d = new JsonObject();
        d.add("books", Books.summaries(data, call, Catalog.page(books, index, size, 1)));
        d.addProperty("bookCount", books.size());
        d.addProperty("isEnd", Catalog.isEnd(books, index, size, 1));
        return d;
    }

    /** A page (pageNumber, 1 first, 10 a page) of the older lists, as a ResultWrapper of Books. */
    static Reply oldBooks(Data data, Call call, List<JsonObject> books) {
        JsonArray a = new JsonArray();
        for (JsonObject b : Catalog.page(books, call.intParam("pageNumber", 1), 10, 1)) {
            a.add(Books.old(data, call, b));
        }
        return Reply.wrapper(a);
    }

    /** The store card (of any channel) of this id, null if none. */
    static JsonObject card(Data data, String id) {
        for (JsonObject c : Catalog.list(data, "channels")) {
            for (JsonElement e : c.getAsJsonArray("cards")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * The books of the writing status asked under statusParam (1 writing, 2 finished, 0 all), in the order asked (Order:
     * 1 hot, the bestsellers first; 5 collections, the readers who collected each book, most first, then hot; 2 newest;
     * 3 rating).
     */
    static List<JsonObject> sorted(AppServer s, Call call, List<JsonObject> of, String statusParam) {
        int status = call.intParam(statusParam, 0);
        List<JsonObject> books = new ArrayList<JsonObject>();
        for (JsonObject b : of) {
            if (status == 0 || b.get("writingStatus").getAsInt() == status) {
                books.add(b);
            }
        }
        int order = call.intParam("Order", 1);
        order(s.data, books, order == 5 ? 1 : order);
        if (order == 5) {
            final Community c = Community.of(s);
            books.sort(java.util.Comparator.comparingInt(b -> {
                int readers = 0;
                for (Community.Kept k : c.kept.values()) {
                    readers += k.collectedBooks.contains(b.get("id").getAsString()) ? 1 : 0;
                }
                return -readers;
            }));
        }
        return books;
    }

    /** Sorts the books in a category list's order: 1 hot (the bestsellers first), 2 newest, 3 rating; others as listed. */
    static void order(Data data, List<JsonObject> books, int order) {
        final List<JsonObject> ranked = order == 1 ? Catalog.books(data, Catalog.list(data, "rankings").get(0)) : newest(data);
        if (order == 1 || order == 2) {
            books.sort(java.util.Comparator.comparingInt(b -> ranked.contains(b) ? ranked.indexOf(b) : ranked.size()));
        } else if (order == 3) {
            books.sort(java.util.Comparator.comparingDouble(b -> -b.get("rating").getAsDouble()));
        }
    }

    static List<JsonObject> vip(List<JsonObject> books) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject b : books) {
            if (b.get("vip").getAsBoolean()) {
                out.add(b);
            }
        }
        return out;
    }

    /** The books for this audience (1 men, 2 women, 22 published books), all for any other. */
    static List<JsonObject> audience(List<JsonObject> books, int audience) {
        if (audience != 1 && audience != 2 && audience != 22) {
            return books;
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject b : books) {
            if (b.getAsJsonArray("audience").contains(new com.google.gson.JsonPrimitive(audience))) {
                out.add(b);
            }
        }
        return out;
    }

    /** The books, newest first (the data set lists them oldest first). */
    static List<JsonObject> newest(Data data) {
        List<JsonObject> books = Books.all(data);
        java.util.Collections.reverse(books);
        return books;
    }

    static JsonArray suggestions(Data data, String list, int type, String k) {
        JsonArray a = new JsonArray();
        for (JsonObject o : Catalog.list(data, list)) {
            if (!k.isEmpty() && o.get("name").getAsString().contains(k)) {
                JsonObject s = suggestion(type, o.get("id").getAsString(), o.get("name").getAsString());
                // a tag's suggestion names the category of its first book, whose list it opens at that tag
                List<JsonObject> tagged = type == 2 ? Books.having(data, "tagIds", o.get("id").getAsString()) : new ArrayList<JsonObject>();
                if (!tagged.isEmpty()) {
                    s.add("category", Catalog.find(data, "categories", tagged.get(0).get("categoryId").getAsString()));
                }
                a.add(s);
            }
        }
        return a;
    }

    static JsonObject suggestion(int type, String id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("itemType", type);
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }
}
