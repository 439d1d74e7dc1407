package server;

import static server.AccountRoutes.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend: sign-in, welfare, tasks and invitations.
 * The rewards, prices, welfares and cards are in stubs/server/data/sign_in.json. A day's sign-in
 * gives the reward of that day's place in the week (a voucher with an end date, and gold beans);
 * a repair sign-in fills the missed days of the week for their price in coins, as the sign-in
 * screen counts it. Days are counted in GMT+8, as the app counts them.
 */
class SignInRoutes {

    static void register(final AppServer s) {
        final Data d = s.data;
        final List<Object> lucky = new ArrayList<Object>();
        final Map<String, String> shortUrls = new LinkedHashMap<String, String>();

        s.route("/GoodBooks/WebApi/User/FindSignDetails", c -> {
            User u = d.user(c);
            if (u == null) {
                return Reply.wrapper("0", "请先登录", null, null);
            }
            List<Object> days = new ArrayList<Object>();
            for (String day : week(u)) {
                days.add(map("signDate", day, "userId", u.id, "vipSign", u.repairedDays.contains(day), "signType", u.repairedDays.contains(day) ? 1 : 0));
            }
            String prize = prize(u);
            return Reply.wrapper(map("signDetails", days, "hasSignLuckDraw", prize != null, "prizeName", prize));
        });
        s.route("/GoodBooks/WebApi/User/Sign", c -> {
            User u = d.user(c);
            if (u == null || u.signDays.contains(WalletRoutes.today())) {
                return Reply.wrapper("0", u == null ? "请先登录" : "今天已经签到过了", null, null);
            }
            u.signDays.add(WalletRoutes.today());
            return Reply.wrapper(reward(d, u, 1, "签到"));
        });
        // RepairDate: the day to fill; none fills every missed day of the week
        s.route("/GoodBooks/WebApi/User/RepairSign", c -> {
            User u = d.user(c);
            if (u == null) {
                return Reply.wrapper("0", "请先登录", null, null);
            }
            List<String> missed = new ArrayList<String>();
            for (String day = WalletRoutes.monday(); day.compareTo(WalletRoutes.today()) < 0; day = next(day)) {
                if (!u.signDays.contains(day) && (c.param("", "RepairDate").isEmpty() || "null".equals(c.param("RepairDate"))
                        || day.equals(c.param("RepairDate")))) {
                    missed.add(day);
                }
            }
            if (missed.isEmpty()) {
                return Reply.wrapper("0", "没有需要补签的日期", null, null);
            }
            // the price the app shows (SignPresenter.getRepairGold2): a day off while the user holds VIP days (免费补签),
            // once a week: the app reads a week with a repaired (VIP) day as its free day taken
            boolean freeTaken = false;
            for (String day : week(u)) {
                freeTaken |= u.repairedDays.contains(day);
            }
            int cost = (missed.size() - (u.vipEnd > System.currentTimeMillis() && !freeTaken ? 1 : 0)) * sign(d).get("repairPrice").getAsInt();
            if (cost > u.coin) {
                return Reply.wrapper("0", "余额不足", null, null);
            }
            u.coin -= cost;
            WalletRoutes.record(u, cost, "补签", 1);
            u.signDays.addAll(missed);
            u.repairedDays.addAll(missed);
            return Reply.wrapper(reward(d, u, missed.size(), "补签"));
        });
        // a week signed in full draws one prize
        s.route("/GoodBooks/WebApi/User/FindSignLuckyDetail", c -> {
            User u = d.user(c);
            if (u == null || week(u).size() < 7) {
                return Reply.wrapper("0", u == null ? "请先登录" : "本周签满7天才能抽奖", null, null);
            }
            if (prize(u) == null) {
                JsonArray prizes = sign(d).getAsJsonArray("luckyPrizes");
                String name = prizes.get(lucky.size() % prizes.size()).getAsString();
                u.taken.add("lucky:" + WalletRoutes.monday() + ":" + name);
                lucky.add(0, map("nickName", u.nickName, "prizeName", name));
                // a prize of vouchers is given as such
                if (name.matches("\\d+代金券")) {
                    WalletRoutes.give(u, Integer.parseInt(name.replace("代金券", "")), "签到抽奖", sign(d).get("couponDays").getAsInt());
                }
            }
            return Reply.wrapper(map("prizeName", prize(u)));
        });
        s.route("/GoodBooks/getSignLuckyDetails", c -> Reply.wrapper(lucky));

        s.route("/get_card_feed", c -> {
            JsonObject cards = sign(d).getAsJsonObject("cards");
            cards.addProperty("isEnd", true);
            return Reply.api(c.intParam("page", 1) <= 1 ? cards : map("isEnd", true));
        });
        s.route("/get_welfare_configs", c -> {
            User u = d.user(c);
            List<Object> items = new ArrayList<Object>();
            for (JsonElement e : sign(d).getAsJsonArray("welfares")) {
                items.add(welfare(u, e.getAsJsonObject(), "welfare:" + e.getAsJsonObject().get("welfare").getAsInt()));
            }
            return Reply.api(map("welfares", items, "moreWelfare", sign(d).get("moreWelfare"), "nowTime", WalletRoutes.now(),
                    "userCreateDate", u == null ? null : u.createdDate));
        });
        // the newcomer page's card: the books of the data set that are free to read whole
        s.route("/get_welfare_cards", c -> {
            List<JsonObject> free = new ArrayList<JsonObject>();
            for (JsonObject b : Books.all(d)) {
                boolean priced = false;
                for (JsonObject ch : Books.chapters(b)) {
                    priced |= Books.coin(ch) > 0;
                }
                if (!priced && !Books.chapters(b).isEmpty()) {
                    free.add(b);
                }
            }
            return Reply.api(map("tags", java.util.Collections.singletonList(map("id", "welfare", "layout", 1,
                    "name", "新人免费读", "books", Books.summaries(d, c, free), "tempTotalCount", free.size()))));
        });
        String[] takes = {"/take_first_gift", "/take_first_recharge", "/take_read_times", "/take_new_user_free"};
        final int[] kinds = {1, 4, 5, 6};
        for (int i = 0; i < takes.length; i++) {
            final int kind = kinds[i];
            s.route(takes[i], c -> {
                User u = d.user(c);
                JsonObject w = null;
                for (JsonElement e : sign(d).getAsJsonArray("welfares")) {
                    w = e.getAsJsonObject().get("welfare").getAsInt() == kind ? e.getAsJsonObject() : w;
                }
                if (u == null || (Integer) welfare(u, w, "welfare:" + kind).get("status") != 1) {
                    return Reply.api(201, u == null ? "请先登录" : "暂不能领取", 0, null);
                }
                u.taken.add("welfare:" + kind);
                int coupon = w.has("coupon") ? w.get("coupon").getAsInt() : 0;
                long end = WalletRoutes.parse(u.createdDate) + (w.has("days") ? w.get("days").getAsInt() : 0) * 86400000L;
                if (coupon > 0) {
                    end = WalletRoutes.give(u, coupon, w.get("name").getAsString(), sign(d).get("couponDays").getAsInt()).endDate;
                }
                // the page reads status 0 or 1 as taken, and the reward's kind: 1 vouchers, 3 days free to read
                return Reply.api(map("num", coupon > 0 ? coupon : w.get("days").getAsInt(), "reward", coupon > 0 ? 1 : 3, "beanNum", 0, "status", 1,
                        "expireTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end)));
            });
        }
        // the sign-in page's tasks, by the kinds it acts on; those with beans pay them once a day through /welfare_reward
        s.route("/get_beans_welfares", c -> {
            User u = d.user(c);
            List<Object> items = new ArrayList<Object>();
            for (JsonElement e : sign(d).getAsJsonArray("beanWelfares")) {
                items.add(welfare(u, e.getAsJsonObject(), beanKey(e.getAsJsonObject())));
            }
            return Reply.api(map("welfares", items, "nowTime", WalletRoutes.now()));
        });
        s.route("/welfare_reward", c -> {
            User u = d.user(c);
            for (JsonElement e : sign(d).getAsJsonArray("beanWelfares")) {
                JsonObject w = e.getAsJsonObject();
                if (u != null && w.has("bean") && w.get("welfare").getAsInt() == c.intParam("source", 0)
                        && (Integer) welfare(u, w, beanKey(w)).get("status") == 1) {
                    u.taken.add(beanKey(w));
                    u.bean += w.get("bean").getAsInt();
                    WalletRoutes.record(u, w.get("bean").getAsInt(), w.get("name").getAsString() + "（金豆）", 0);
                    return Reply.api(map("coupon", 0, "bean", w.get("bean").getAsInt()));
                }
            }
            return Reply.api(201, u == null ? "请先登录" : "任务未完成或已领取", 0, null);
        });
        // a task done (Source: share, bind…): its vouchers, the daily ones once a day, the others once
        s.route("/GoodBooks/WebApi/User/TaskSuccess", c -> {
            User u = d.user(c);
            JsonObject task = sign(d).getAsJsonObject("tasks").getAsJsonObject(c.param("", "Source"));
            if (u == null || task == null) {
                return Reply.wrapper("0", u == null ? "请先登录" : "没有这个任务", null, null);
            }
            String key = "task:" + c.param("Source") + (task.has("daily") ? ":" + WalletRoutes.today() : "");
            int coupon = 0;
            if ((!task.has("needs") || u.phone != null) && u.taken.add(key)) {
                coupon = task.get("coupon").getAsInt();
                WalletRoutes.give(u, coupon, "任务奖励", sign(d).get("couponDays").getAsInt());
            }
            return Reply.wrapper(map("coupon", coupon));
        });

        // gold beans and invitations: a new user takes the beans once; a code binds the user to whoever it names
        s.route("/get_gold_bean", c -> {
            User u = d.user(c);
            return u == null ? Reply.api(201, "请先登录", 0, null) : Reply.api(map("bean", u.bean, "totalBean", u.bean, "isMaster", !u.invited.isEmpty()));
        });
        s.route("/get_gold_bean_share_url", c -> Reply.api(map()));
        s.route("/is_receive", c -> Reply.api(map("result", d.user(c) != null && d.user(c).taken.contains("newUserBeans"))));
        s.route("/receive_gold_bean", c -> {
            User u = d.user(c);
            if (u == null) {
                return Reply.api(201, "请先登录", 0, null);
            }
            if (!u.taken.add("newUserBeans")) {
                return Reply.api(200, "已经领取过了", 1001, null);
            }
            u.bean += sign(d).get("newUserBeans").getAsInt();
            WalletRoutes.record(u, sign(d).get("newUserBeans").getAsInt(), "新人金豆", 0);
            return Reply.api(map("data", map("message", "领取成功", "status", 200)));
        });
        // code: the inviter's invitation code, which is the inviter's user id
        s.route("/apprentice", c -> {
            User u = d.user(c);
            User master = d.users.get(c.param("", "code").trim());
            String refused = u == null ? "请先登录" : master == null || master == u ? "邀请码无效"
                    : u.invitedBy != null ? "你已经填写过邀请码" : null;
            if (refused != null) {
                return Reply.api(map("bean", 0, "data", map("message", refused, "status", 201)));
            }
            int bean = sign(d).get("inviteBeans").getAsInt();
            u.invitedBy = master.id;
            master.invited.add(u.id);
            for (User one : new User[]{u, master}) {
                one.bean += bean;
                WalletRoutes.record(one, bean, "邀请好友（金豆）", 0);
            }
            return Reply.api(map("bean", bean, "data", map("message", "领取成功", "status", 200)));
        });
        s.route("/get_banner_info", c -> Reply.api(sign(d).get("inviteBanner")));
        s.route("/get_wechat_public", c -> Reply.api(map("hasTaked", d.user(c) != null && d.user(c).taken.contains("wechat"))));
        s.route("/get_share_copywriting", c -> {
            JsonObject share = sign(d).getAsJsonObject("share");
            share.addProperty("url", c.base() + "/GoodBooks/InvaildUser/newIndex.html");
            return Reply.api(share);
        });
        // a short address for a shared one, kept with who shared it; it leads to the shared address
        s.route("/share_url", c -> {
            String id = String.valueOf(shortUrls.size() + 1);
            String url = c.param("", "url");
            shortUrls.put(id, d.user(c) == null ? "" : d.user(c).id);
            d.file("/s/" + id, ("<html><body><a href=\"" + url + "\">" + url + "</a></body></html>").getBytes(Data.UTF8), "text/html");
            return Reply.api(map("url", c.base() + "/s/" + id));
        });
        s.route("/get_sign_fixed_models", c -> Reply.api(new ArrayList<Object>()));
    }

    private static JsonObject sign(Data d) {
        return d.json("sign_in").getAsJsonObject();
    }

    /** The days of this week that the user signed, in order. */
    private static List<String> week(User u) {
        List<String> out = new ArrayList<String>();
        for (String day = WalletRoutes.monday(); day.compareTo(WalletRoutes.today()) <= 0; day = next(day)) {
            if (u.signDays.contains(day)) {
                out.add(day);
            }
        }
        return out;
    }

    /** The prize drawn this week, null if none. */
    private static String prize(User u) {
        for (String t : u.taken) {
            if (t.startsWith("lucky:" + WalletRoutes.monday() + ":")) {
                return t.substring(t.lastIndexOf(':') + 1);
            }
        }
        return null;
    }

    private static String next(String day) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            cal.setTime(f.parse(day));
            cal.add(Calendar.DAY_OF_MONTH, 1);
            return f.format(cal.getTime());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(day);
        }
    }

    /** The rewards of the last n days signed this week (RewardInfo): vouchers with their end date, and beans. */
    private static Map<String, Object> reward(Data d, User u, int n, String what) {
        JsonArray rewards = sign(d).getAsJsonArray("signRewards");
        int signed = week(u).size();
        int coupon = 0;
        int bean = 0;
        for (int i = signed - n; i < signed; i++) {
            JsonObject r = rewards.get(Math.min(i, rewards.size() - 1)).getAsJsonObject();
            coupon += r.get("coupon").getAsInt();
            bean += r.get("bean").getAsInt();
        }
        u.bean += bean;
        WalletRoutes.record(u, bean, what + "（金豆）", 0);
        User.Voucher v = WalletRoutes.give(u, coupon, what, sign(d).get("couponDays").getAsInt());
        return map("coupon", coupon, "bean", bean, "endDate", v.endDate);
    }

    /** What a bean task's reward taken today is kept as. */
    private static String beanKey(JsonObject w) {
        return "bean:" + w.get("welfare").getAsInt() + ":" + WalletRoutes.today();
    }

    /** A welfare as the user sees it (WelfareItem): status 1 to take, 2 taken (kept as the key given), 0 not done. */
    private static Map<String, Object> welfare(User u, JsonObject w, String key) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> e : w.entrySet()) {
            m.put(e.getKey(), e.getValue());
        }
        int kind = w.get("welfare").getAsInt();
        String needs = w.has("needs") ? w.get("needs").getAsString() : "";
        int read = 0;
        if (u != null) {
            for (int seconds : u.readSeconds.values()) {
                read += seconds;
            }
        }
        boolean taken = u != null && u.taken.contains(key);
        boolean done = u != null && !"recharge".equals(needs) && (!w.has("readSeconds") || read >= w.get("readSeconds").getAsInt());
        m.put("status", taken ? 2 : done ? 1 : 0);
        m.put("nowTime", WalletRoutes.now());
        m.put("userCreateDate", u == null ? null : u.createdDate);
        if (kind == 6 && taken) {
            m.put("expireTime", WalletRoutes.parse(u.createdDate) + w.get("days").getAsInt() * 86400000L);
        }
        return m;
    }
}
