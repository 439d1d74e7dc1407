package server;

import static server.AccountRoutes.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Part of the stand-in for the app's backend: the wallet and purchases: coins, vouchers, gold beans, records, exchange, recharge, card and VIP orders (never paid), the year card, buying chapters and books.
 * Its levels, exchange codes and reading-time rule are in stubs/server/data/wallet.json. A price
 * is taken from the vouchers first (the soonest to end first), then from the coins.
 */
class WalletRoutes {

    static void register(final AppServer s) {
        final Data d = s.data;
        final Set<String> usedCodes = new HashSet<String>();

        s.route("/get_balance", c -> {
            User u = d.user(c);
            return u == null ? noUser() : Reply.api(map("coin", u.coin, "coupon", coupons(u)));
        });
        s.route("/get_balance_post", c -> {
            User u = d.user(c);
            if (u == null) {
                return noUser();
            }
            // the gold-bean page's records: those of beans, each named with 金豆
            List<Map<String, Object>> newestFirst = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : u.records) {
                if (((String) r.get("name")).contains("金豆")) {
                    newestFirst.add(0, r);
                }
            }
            int size = Math.max(1, c.intParam("PageSize", 20));
            int from = Math.min(newestFirst.size(), (Math.max(1, c.intParam("PageIndex", 1)) - 1) * size);
            int to = Math.min(newestFirst.size(), from + size);
            return Reply.api(map("infos", newestFirst.subList(from, to), "isEnd", to >= newestFirst.size()));
        });
        // vouchers: each with what is left of it; status 1 while it can be spent, 0 once spent, 2 once ended
        s.route("/GoodBooks/WebApi/User/FindCouponList", c -> {
            User u = d.users.get(c.param("", "UserId"));
            if (u == null) {
                return Reply.wrapper("0", "用户不存在", null, null);
            }
            coupons(u);
            List<Object> out = new ArrayList<Object>();
            for (User.Voucher v : u.vouchers) {
                out.add(map("coupon", v.left, "endDate", v.endDate, "status", v.endDate <= System.currentTimeMillis() ? 2 : v.left > 0 ? 1 : 0));
            }
            return Reply.wrapper(out);
        });
        // the vouchers that end on the day asked (Date, "yyyy-MM-dd" as the app formats an end date, in the zone of the machine it runs on)
        s.route("/GoodBooks/WebApi/User/FindCouponItemList", c -> {
            User u = d.users.get(c.param("", "UserId"));
            if (u == null) {
                return Reply.wrapper("0", "用户不存在", null, null);
            }
            List<User.Voucher> ending = new ArrayList<User.Voucher>();
            for (User.Voucher v : u.vouchers) {
                if (new SimpleDateFormat("yyyy-MM-dd").format(new Date(v.endDate)).equals(c.param("", "Date"))) {
                    ending.add(v);
                }
            }
            return Reply.wrapper(ending);
        });

        s.route("/get_mx_recharge_level", c -> Reply.api(map("levels", d.json("wallet").getAsJsonObject().get("rechargeLevels"))));
        s.route("/get_vip_levels", c -> Reply.api(d.json("wallet").getAsJsonObject().get("vipLevels")));
        // an order is kept unpaid: the pay stand-ins never pay unless a test set them paid
        s.route("/create_mx_app_order", c -> {
            User u = d.user(c);
            if (u == null) {
                return noUser();
            }
            String id = "O" + u.id + "_" + (u.orders.size() + 1);
            u.orders.add(map("orderId", id, "orderType", c.param("", "OrderType"), "money", c.param("", "PayMoney"),
                    "payMethod", c.param("", "AppOrderPayMethod"), "createDate", now(), "paid", false));
            return Reply.api(map("orderId", id, "html", "<html><body><a href='weixin://wap/pay?prepayid=" + id + "'>微信支付</a></body></html>"));
        });
        // Alipay's notice of a paid recharge order (the notify_url of the recharge screens' orders, sent
        // by the pay stand-in only when a test set it paid): its body names the user; a coin level's
        // order, once, gives the level's coins and its vouchers (good for 30 days), a card level's
        // (orderType 1) its days, which run on from the end of the card held
        s.route("/GoodBooks/WebApi/Order/AlipayPaySuccess", c -> {
            JsonObject body = new JsonParser().parse(c.param("{}", "body")).getAsJsonObject();
            User u = d.users.get(body.has("userId") ? body.get("userId").getAsString() : "");
            Map<String, Object> order = null;
            for (Map<String, Object> o : u == null ? new ArrayList<Map<String, Object>>() : u.orders) {
                order = o.get("orderId").equals(c.param("", "out_trade_no")) ? o : order;
            }
            if (order == null || Boolean.TRUE.equals(order.get("paid")) || !"TRADE_SUCCESS".equals(c.param("", "trade_status"))) {
                return Reply.text("fail");
            }
            order.put("paid", true);
            for (JsonElement e : d.json("wallet").getAsJsonObject().getAsJsonArray("rechargeLevels")) {
                JsonObject level = e.getAsJsonObject();
                if (level.get("type").getAsInt() != 1 && "0".equals(order.get("orderType"))
                        && level.get("money").getAsFloat() == Float.parseFloat((String) order.get("money"))) {
                    u.coin += level.get("coin").getAsInt();
                    record(u, level.get("coin").getAsInt(), "充值", 0);
                    if (level.get("coupon").getAsInt() > 0) {
                        give(u, level.get("coupon").getAsInt(), "充值", 30);
                    }
                }
                if (level.get("type").getAsInt() == 1 && "1".equals(order.get("orderType"))
                        && level.get("money").getAsFloat() == Float.parseFloat((String) order.get("money"))) {
                    u.cardEnd = Math.max(u.cardEnd, System.currentTimeMillis()) + level.get("days").getAsLong() * 86400000L;
                }
            }
            return Reply.text("success");
        });
        s.route("/GoodBooks/CheckUserFirstRecharge", c -> Reply.wrapper("1", "", new String[0],
                java.util.Collections.singletonMap("rechargestatus", "0")));
        s.route("/receive_first_recharge_discount", c -> d.user(c) == null ? noUser() : Reply.api(map()));
        s.route("/load_user_discount", c -> Reply.api(map("discount", 0)));
        // the end of the user's year card, "yyyy-MM-dd HH:mm:ss" as the app parses it; empty for none
        s.route("/load_annual_card", c -> {
            User u = d.user(c);
            return u == null ? noUser() : Reply.api(map("endDate", u.cardEnd == 0 ? ""
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(u.cardEnd))));
        });
        // no recharge activity and no pass code are on offer
        s.route("/get_activity_config", c -> Reply.api(null));
        s.route("/get_alipay_pass_code", c -> Reply.api(map("passcode", "")));
        s.route("/get_sx_pass_code", c -> Reply.api(map()));
        s.route("/get_recharge_banner", c -> Reply.api(map()));
        s.route("/get_recharge_help", c -> Reply.api(map("result", d.json("wallet").getAsJsonObject().get("rechargeHelp"))));

        // an exchange code of the data set, each good once
        s.route("/exchange", c -> {
            User u = d.user(c);
            String code = c.param("", "Code").trim();
            JsonObject award = null;
            for (JsonElement e : d.json("wallet").getAsJsonObject().getAsJsonArray("exchangeCodes")) {
                if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
                    award = e.getAsJsonObject();
                }
            }
            if (u == null) {
                return noUser();
            }
            if (award == null || !usedCodes.add(award.get("code").getAsString())) {
                return Reply.api(201, award == null ? "兑换码无效" : "兑换码已被使用", 0, null);
            }
            award.remove("code");
            if (award.has("coupon")) {
                User.Voucher v = give(u, award.get("coupon").getAsInt(), "兑换码", award.get("days").getAsInt());
                award.addProperty("expire", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(v.endDate)));
            }
            if (award.has("bookId")) {
                own(d, u, award.get("bookId").getAsString());
            }
            return Reply.api(award);
        });

        // reading time: the app reports each book's seconds; a week's reading buys vouchers and beans
        s.route("/add_read_time", c -> {
            User u = d.user(c);
            if (u == null) {
                return noUser();
            }
            for (JsonElement e : new JsonParser().parse(c.param("[]", "items")).getAsJsonArray()) {
                JsonObject log = e.getAsJsonObject();
                String day = log.has("time") ? day(parse(log.get("time").getAsString())) : today();
                Integer before = u.readSeconds.get(day);
                u.readSeconds.put(day, (before == null ? 0 : before) + log.get("readTime").getAsInt());
            }
            return Reply.api(map());
        });
        s.route("/get_user_week_read_times", c -> {
            User u = d.user(c);
            return u == null ? noUser() : Reply.api(readExchange(d, u));
        });
        s.route("/get_time_exchange_coupon", c -> {
            User u = d.user(c);
            if (u == null) {
                return noUser();
            }
            Map<String, Object> state = readExchange(d, u);
            int coupon = (Integer) state.get("canExchangeCoupon");
            int bean = (Integer) state.get("canExchangeBean");
            if (coupon <= 0) {
                return Reply.api(201, (Boolean) state.get("isTopLimit") ? "本周兑换次数已达上限" : "阅读时长不足", 0, null);
            }
            JsonObject rule = d.json("wallet").getAsJsonObject().getAsJsonObject("readExchange");
            u.readExchanges.put(monday(), (Integer) state.get("times") + coupon / rule.get("coupon").getAsInt());
            give(u, coupon, "阅读时长兑换", rule.get("days").getAsInt());
            u.bean += bean;
            record(u, bean, "阅读时长兑换金豆", 0);
            return Reply.api(map("coupon", coupon, "bean", bean));
        });

        // buying: chapters (one, a batch or all of a book) give the first one's text; a balance too low is refused with 1003
        s.route("/GoodBooks/WebApi/User/PurchaseChapter", c -> {
            User u = d.users.get(c.param("", "UserId"));
            JsonObject book = Books.book(d, c.param("", "BookId"));
            if (u == null || book == null) {
                return Reply.wrapper("0", u == null ? "请先登录" : "书籍不存在", null, null);
            }
            boolean all = "true".equalsIgnoreCase(c.param("IsBuyAll"));
            List<JsonObject> chapters = new ArrayList<JsonObject>();
            if (all) {
                chapters.addAll(Books.chapters(book));
            } else {
                for (String id : c.param("", "ChapterIds").split(",")) {
                    JsonObject ch = Books.chapter(book, id.trim());
                    if (ch != null) {
                        chapters.add(ch);
                    }
                }
            }
            if (chapters.isEmpty()) {
                return Reply.wrapper("0", "章节不存在", null, null);
            }
            Set<String> mine = bought(d, u);
            // a VIP book's (subscript 4, the app's VIP tag) chapters are free to read while the user holds VIP days (kept here, set by a paid VIP order),
            // and every book's while the user's year card runs (set by a paid card order)
            boolean vipFree = !all && (book.get("subscript").getAsInt() == 4 && u.vipEnd > System.currentTimeMillis()
                    || u.cardEnd > System.currentTimeMillis());
            int price = 0;
            for (JsonObject ch : chapters) {
                price += mine.contains(ch.get("id").getAsString()) || vipFree ? 0 : Books.coin(ch);
            }
            if (all && !u.books.contains(book.get("id").getAsString()) && book.has("price") && book.get("price").getAsInt() > 0) {
                price = price(book);
            }
            // and the chapters of other books, or such a book sold whole, at 80% (全场八折), as the app prices them
            // (R2aActivity.calcBatchPayInfo, calcBookPayInfo)
            if (u.vipEnd > System.currentTimeMillis()) {
                price = (int) Math.ceil(price * 0.8f);
            }
            int[] paid = pay(u, price, all ? "购买《" + book.get("title").getAsString() + "》" : "购买章节");
            if (paid == null) {
                return Reply.wrapper("1003", "余额不足", null, null);
            }
            for (JsonObject ch : chapters) {
                if (!vipFree) {
                    mine.add(ch.get("id").getAsString());
                }
            }
            if (all) {
                u.books.add(book.get("id").getAsString());
            }
            JsonObject r = Books.content(c, book, chapters.get(0));
            r.addProperty("buyCoupon", paid[0]);
            r.addProperty("buyCoin", paid[1]);
            r.addProperty("coupon", u.coupon);
            r.addProperty("coin", u.coin);
            return Reply.wrapper(r);
        });
        // where a purchase came from, kept in the calls
        s.route("/create_user_source", c -> Reply.api(map()));
        // a whole book at its price in the data set: "true", or "-100" for a balance too low
        s.route("/GoodBooks/PurchaseHistory", c -> {
            User u = d.users.get(c.param("", "BookStore_uID"));
            JsonObject book = Books.book(d, c.param("", "bookID"));
            if (u == null || book == null) {
                return Reply.text("false");
            }
            if (!u.books.contains(book.get("id").getAsString())) {
                if (pay(u, price(book), "购买《" + book.get("title").getAsString() + "》") == null) {
                    return Reply.text("-100");
                }
                own(d, u, book.get("id").getAsString());
            }
            return Reply.text("true");
        });
        s.route("/GoodBooks/WebApi/User/PurchaseFileBook", c -> {
            User u = d.users.get(c.param("", "UserId"));
            JsonObject book = Books.book(d, c.param("", "BookId"));
            if (u == null || book == null) {
                return Reply.wrapper("0", u == null ? "请先登录" : "书籍不存在", null, null);
            }
            int[] paid = u.books.contains(book.get("id").getAsString()) ? new int[2]
                    : pay(u, price(book), "购买《" + book.get("title").getAsString() + "》");
            if (paid == null) {
                return Reply.wrapper("1003", "余额不足", null, null);
            }
            own(d, u, book.get("id").getAsString());
            return Reply.wrapper(map("buyCoupon", paid[0], "buyCoin", paid[1], "coupon", u.coupon, "coin", u.coin));
        });
        // the ids of the book's chapters bought (all of them for a book bought whole); "1" when the
        // app already holds that many (countOfPurchased), as its callers keep their own list then
        s.route("/GoodBooks/getPurchaseChaptersByUserID", c -> {
            User u = d.users.get(c.param("", "BookStore_uID"));
            String bookId = c.param("", "bookID");
            List<String> ids = new ArrayList<String>();
            for (JsonObject ch : Books.chapters(Books.book(d, bookId))) {
                if (u != null && bought(d, u).contains(ch.get("id").getAsString())) {
                    ids.add(ch.get("id").getAsString());
                }
            }
            return String.valueOf(ids.size()).equals(c.param("0", "countOfPurchased")) ? Reply.text("1") : Reply.wrapper(ids);
        });
    }

    private static Reply noUser() {
        return Reply.api(201, "请先登录", 0, null);
    }

    /** The chapter ids the user bought (kept in Data.bought, which the reading paths read). */
    static Set<String> bought(Data d, User u) {
        Set<String> mine = d.bought.get(u.id);
        if (mine == null) {
            mine = new LinkedHashSet<String>();
            d.bought.put(u.id, mine);
        }
        return mine;
    }

    /** Makes the whole book the user's. */
    static void own(Data d, User u, String bookId) {
        u.books.add(bookId);
        for (JsonObject ch : Books.chapters(Books.book(d, bookId))) {
            bought(d, u).add(ch.get("id").getAsString());
        }
    }

    /** A whole book's price in coins: its price in the data set, 100 coins a unit, as the app shows it; else its chapters'. */
    private static int price(JsonObject book) {
        int price = (book.has("price") ? book.get("price").getAsInt() : 0) * 100;
        if (price <= 0) {
            for (JsonObject ch : Books.chapters(book)) {
                price += Books.coin(ch);
            }
        }
        return price;
    }

    /** Takes the price from the vouchers, then the coins; {vouchers, coins} taken, or null when they don't cover it. */
    static int[] pay(User u, int price, String what) {
        if (coupons(u) + u.coin < price) {
            return null;
        }
        int fromVouchers = Math.min(price, u.coupon);
        int left = fromVouchers;
        List<User.Voucher> soonest = new ArrayList<User.Voucher>(u.vouchers);
        soonest.sort((a, b) -> Long.compare(a.endDate, b.endDate));
        for (User.Voucher v : soonest) {
            if (v.endDate > System.currentTimeMillis()) {
                int take = Math.min(left, v.left);
                v.left -= take;
                left -= take;
            }
        }
        u.coin -= price - fromVouchers;
        coupons(u);
        record(u, fromVouchers, what + "（代金券）", 1);
        record(u, price - fromVouchers, what, 1);
        return new int[]{fromVouchers, price - fromVouchers};
    }

    /** Gives the user a voucher good for the days given. */
    static User.Voucher give(User u, int coupon, String source, int days) {
        User.Voucher v = new User.Voucher();
        v.coupon = coupon;
        v.left = coupon;
        v.source = source;
        v.addTime = System.currentTimeMillis();
        v.endDate = v.addTime + days * 86400000L;
        u.vouchers.add(v);
        coupons(u);
        record(u, coupon, source + "（代金券）", 0);
        return v;
    }

    /** The vouchers that the user can still spend, kept in User.coupon. */
    static int coupons(User u) {
        int sum = 0;
        for (User.Voucher v : u.vouchers) {
            sum += v.endDate > System.currentTimeMillis() ? v.left : 0;
        }
        u.coupon = sum;
        return sum;
    }

    /** A line of the balance records: type 0 in, 1 out; nothing for 0. */
    static void record(User u, int num, String name, int type) {
        if (num > 0) {
            u.records.add(map("createDate", now(), "num", num, "name", name, "type", type));
        }
    }

    /** This week's reading and what it can still be exchanged for (ExchangeStatus, and "times" done). */
    private static Map<String, Object> readExchange(Data d, User u) {
        JsonObject rule = d.json("wallet").getAsJsonObject().getAsJsonObject("readExchange");
        int per = rule.get("seconds").getAsInt();
        int limit = rule.get("weekLimit").getAsInt();
        int seconds = 0;
        String monday = monday();
        for (Map.Entry<String, Integer> e : u.readSeconds.entrySet()) {
            seconds += e.getKey().compareTo(monday) >= 0 ? e.getValue() : 0;
        }
        Integer done = u.readExchanges.get(monday);
        int times = done == null ? 0 : done;
        int can = Math.max(0, Math.min(seconds / per, limit) - times);
        return map("readTimes", seconds, "times", times, "isTopLimit", times >= limit,
                "canExchangeCoupon", can * rule.get("coupon").getAsInt(), "canExchangeBean", can * rule.get("bean").getAsInt(),
                "hasExchangedCoupon", times * rule.get("coupon").getAsInt(), "hasExchangedBean", times * rule.get("bean").getAsInt(),
                "needReadTimes", can > 0 || times >= limit ? 0 : per * (times + 1) - seconds);
    }

    /** The time now, "yyyy-MM-dd HH:mm:ss". */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Data.clock()));
    }

    /** A time "yyyy-MM-dd HH:mm:ss" in ms. */
    static long parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(time);
        }
    }

    /** The day of a time (ms), "yyyy-MM-dd", counted in GMT+8 as the app counts its days (app.sign.SignPresenter), on any machine. */
    static String day(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(DAYS);
        return f.format(new Date(time));
    }

    private static final TimeZone DAYS = TimeZone.getTimeZone("GMT+8");

    /** Today, "yyyy-MM-dd". */
    static String today() {
        return day(Data.clock());
    }

    /** This week's Monday, "yyyy-MM-dd". */
    static String monday() {
        Calendar cal = Calendar.getInstance(DAYS);
        cal.setTimeInMillis(Data.clock());
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return day(cal.getTimeInMillis());
    }
}
