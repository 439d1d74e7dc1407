package server;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Part of the stand-in for the app's backend: accounts: register by SMS code, passwords, phone binding, login, profile.
 * The server makes each SMS code and keeps the last one sent to a phone in {@link Data#sms}, where
 * a run reads it as the phone would receive it. A code is good once.
 */
class AccountRoutes {

    private static final Random RANDOM = new Random();

    static void register(final AppServer s) {
        final Data d = s.data;
        // phones whose code was checked, until a password or the phone is set with them
        final Set<String> checked = new HashSet<String>();

        s.route("/get_verify_code_post", c -> Reply.api(map("resultType", sendCode(d, c.param("", "tel")) ? 0 : 1)));
        s.route("/GoodBooks/SendValidCode",
                c -> Reply.wrapper(map("msg", sendCode(d, c.param("", "tel")) ? "success" : "非法的电话号码")));
        s.route("/GoodBooks/RegisterByTel", c -> {
            String tel = c.param("", "tel");
            if (!useCode(d, tel, c.param("", "yzm"))) {
                return Reply.text("yzm error");
            }
            if (byPhone(d, tel) != null) {
                return Reply.text("telexists");
            }
            newUser(d, tel, c.param("", "password"));
            return Reply.text("success");
        });
        // isValid: 0 binds a phone, 1 logs in (or registers), 2 resets the password
        AppServer.Handler validate = c -> {
            String phone = c.param("", "phone");
            User u = byPhone(d, phone);
            if (!useCode(d, phone, c.param("", "code"))) {
                return Reply.wrapper("3", "验证码错误", null, null);
            }
            if ("2".equals(c.param("isValid")) && u == null) {
                return Reply.wrapper("2", "未找到该用户", null, null);
            }
            checked.add(phone);
            Map<String, String> extend = new LinkedHashMap<String, String>();
            if ("1".equals(c.param("isValid")) && u != null) {
                extend.put("userTick", u.ticket);
            }
            return Reply.wrapper("1", "", "", extend);
        };
        s.route(new String[]{"/GoodBooks/ValidCodeByDaHan", "/GoodBooks/ValidateCodeByShareSDK"}, validate);
        s.route("/GoodBooks/ChangePwd", c -> {
            String type = c.param("", "type");
            String phone = c.param("", "phone");
            if (!checked.remove(phone)) {
                return Reply.text("0");
            }
            User owner = byPhone(d, phone);
            if ("Register".equals(type)) {
                if (owner != null) {
                    return Reply.text("phone exists");
                }
                newUser(d, phone, c.param("", "newPwd"));
            } else if ("Set".equals(type) && owner != null) {
                owner.password = c.param("", "newPwd");
            } else if ("Bind".equals(type) && d.users.containsKey(c.param("", "userID"))) {
                User u = d.users.get(c.param("", "userID"));
                if (owner != null) {
                    return Reply.text("phone exists");
                }
                if (u.phone != null) {
                    return Reply.text("user exists");
                }
                u.phone = phone;
                u.roleId = "1";
            } else {
                return Reply.text("0");
            }
            return Reply.text("1");
        });
        s.route("/GoodBooks/ChangeTel", c -> {
            User u = byPhone(d, c.param("", "oldphone"));
            String tel = c.param("", "newphone");
            if (u == null || tel.isEmpty()) {
                return Reply.wrapper("99", "", null, null);
            }
            if (byPhone(d, tel) != null) {
                return Reply.wrapper("2", "", null, null);
            }
            if (!useCode(d, tel, c.param("", "code"))) {
                return Reply.wrapper("3", "", null, null);
            }
            u.phone = tel;
            return Reply.wrapper(new String[0]);
        });
        // resultType 1 with the user, 3 an unknown user, 4 a wrong password; no name and no password makes a temporary user
        s.route("/user_login_2", c -> {
            String name = c.param("", "___uid__").toLowerCase();
            String pwd = c.param("", "PassWord");
            User u;
            if (name.isEmpty() && pwd.isEmpty()) {
                u = newUser(d, null, null);
                u.roleId = "4";
                u.password = md5(u.id);
            } else {
                u = find(d, name);
                if (u == null) {
                    return Reply.api(map("resultType", 3, "isCancerUser", false));
                }
                // a temporary user has no password of its own: the app logs it in again by its id alone
                if (!pwd.equals(u.password) && !pwd.equals(u.ticket) && !("4".equals(u.roleId) && pwd.isEmpty())) {
                    return Reply.api(map("resultType", 4));
                }
            }
            u.devices.add(c.param("", "deviceId"));
            return Reply.api(map("resultType", 1, "user", map("id", u.id, "name", u.nickName, "pwd", u.password,
                    "tel", u.phone, "icon", u.icon, "intro", u.intro, "gender", u.gender, "roleId", u.roleId,
                    "goldNum", u.coin, "createdDate", u.createdDate, "timeNow", WalletRoutes.now(),
                    "isInstantMessageUser", true, "isRecharge", false)));
        });
        s.route("/GoodBooks/getUsersByIdfa", c -> {
            List<Object> found = new ArrayList<Object>();
            for (User u : d.users.values()) {
                if (u.devices.contains(c.param("", "idfa")) && !"4".equals(u.roleId)) {
                    found.add(profile(u));
                }
            }
            return Reply.wrapper(found);
        });
        s.route("/GoodBooks/Api/User/UserDetail", c -> {
            User u = d.users.get(c.param("", "userId"));
            return u == null ? Reply.wrapper("0", "用户不存在", null, null) : Reply.wrapper(profile(u));
        });
        s.route("/GoodBooks/Api/User/UpdateUserDetail", c -> {
            User u = d.users.get(c.param("", "userId"));
            if (u == null) {
                return Reply.wrapper("0", "用户不存在", null, null);
            }
            u.nickName = c.param(u.nickName, "NickName");
            u.gender = c.intParam("Gender", u.gender);
            u.intro = c.param("Intro") != null ? c.param("Intro") : u.intro; // sent empty, it clears the signature
            byte[] icon = c.files.get("userIconFile");
            if (icon != null) {
                // a new name for each upload, so that no cached picture stands for it
                u.icon = "user_icons/" + u.id + "_" + d.count("/GoodBooks/Api/User/UpdateUserDetail") + ".jpg";
                d.file("/GoodBooks/" + u.icon, icon, "image/jpeg");
            }
            return Reply.wrapper("");
        });
        s.route("/GoodBooks/Api/User/GetUserVip", c -> {
            User u = d.users.get(c.param("", "userId"));
            return u == null ? Reply.wrapper("0", "用户不存在", null, null) : Reply.wrapper(map("vipInfo",
                    map("userID", u.id, "vipStartTime", u.vipStart, "vipEndTime", u.vipEnd, "timeNow", System.currentTimeMillis())));
        });
        // Alipay's notice of a paid VIP order (the notify_url of the open-VIP screen's order): its
        // body names the user and the days bought, which run on from the end of the days held
        s.route("/GoodBooks/Api/User/AlipayBuyVip", c -> {
            com.google.gson.JsonObject order = new com.google.gson.JsonParser().parse(c.param("{}", "body")).getAsJsonObject();
            User u = d.users.get(order.has("UserId") ? order.get("UserId").getAsString() : "");
            if (u == null || !"TRADE_SUCCESS".equals(c.param("", "trade_status"))) {
                return Reply.text("fail");
            }
            long now = System.currentTimeMillis();
            if (u.vipEnd < now) {
                u.vipStart = now;
                u.vipEnd = now;
            }
            u.vipEnd += order.get("DayCount").getAsLong() * 24 * 60 * 60 * 1000;
            return Reply.text("success");
        });
    }

    /** Makes and keeps a code for a phone of 11 digits starting with 1; false for any other number. */
    private static boolean sendCode(Data d, String tel) {
        if (!tel.matches("1\\d{10}")) {
            return false;
        }
        d.sms.put(tel, String.format("%06d", RANDOM.nextInt(1000000)));
        return true;
    }

    /** True when the code is the last one sent to the phone, which is then used up. */
    private static boolean useCode(Data d, String tel, String code) {
        if (code.isEmpty() || !code.equals(d.sms.get(tel))) {
            return false;
        }
        d.sms.remove(tel);
        return true;
    }

    static User newUser(Data d, String phone, String password) {
        User u = new User(String.valueOf(100001 + d.users.size()));
        u.account = phone;
        u.phone = phone;
        u.password = password;
        u.nickName = phone == null ? "游客" + u.id : "用户" + phone.substring(phone.length() - 4);
        u.ticket = md5(u.id + RANDOM.nextLong());
        d.users.put(u.id, u);
        return u;
    }

    static User byPhone(Data d, String phone) {
        for (User u : d.users.values()) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** The user of this id, account or phone. */
    private static User find(Data d, String name) {
        for (User u : d.users.values()) {
            if (name.equalsIgnoreCase(u.id) || name.equalsIgnoreCase(u.account) || name.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** The user as the app's UserInfo reads it. */
    static Map<String, Object> profile(User u) {
        return map("userID", u.id, "id", u.id, "nickName", u.nickName, "nick", u.nickName, "userIconURL", u.icon,
                "icon", u.icon, "userIntro", u.intro, "intro", u.intro, "gender", String.valueOf(u.gender), "tel", u.phone,
                "createdDate", u.createdDate, "userRoleID", u.roleId, "AndroidGoldNum", u.coin);
    }

    /** An ordered map of keys and values given in turn. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String md5(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(Data.UTF8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
