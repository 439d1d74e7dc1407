package server;

import com.google.gson.JsonObject;

import java.util.Arrays;

/**
 * Part of the stand-in for the app's backend: the store: channels, cards, icons, categories, rankings, tags, free-limit, VIP zone, search, book detail.
 */
class StoreRoutes {

    static void register(final AppServer s) {
        final Data data = s.data;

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
                d.add("books", Books.summaries(data, call, Books.books(data, Arrays.asList(call.param("", "BookIds").split(",")))));
                return Reply.api(d);
            }
        });
    }
}
