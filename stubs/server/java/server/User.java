package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's backend: one account and what the server keeps for it.
 */
public class User {

    public final String id;
    public String account;
    public String phone;
    public String password;
    public String nickName;
    public int gender;
    public String intro;
    public String icon;
    /** "1" a member, "4" a temporary user that the app made without a name. */
    public String roleId = "1";
    /** What a phone's checked SMS code hands the app to log in with (extendInfo userTick). */
    public String ticket;
    public final String createdDate = WalletRoutes.now();
    /** The devices (deviceId) that logged in as this user. */
    public final Set<String> devices = new LinkedHashSet<String>();
    /** Coins, vouchers (coupons) and gold beans. */
    public int coin;
    public int coupon;
    public int bean;
    /** Coins, vouchers and beans given or spent, newest last (SignedAmountRecord: createDate, num, name, type 0 in / 1 out). */
    public final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    /** Each voucher given, with what is left of it and its end date. */
    public final List<Voucher> vouchers = new ArrayList<Voucher>();
    /** The books bought whole. */
    public final Set<String> books = new LinkedHashSet<String>();
    /** VIP days held, from and until (ms); set only by Alipay's notice of a paid VIP order. */
    public long vipStart;
    public long vipEnd;
    /** The year card's end (ms), 0 for none; set only by Alipay's notice of a paid card order. */
    public long cardEnd;
    /** Recharge and VIP orders: unpaid, but for a recharge that Alipay noticed paid (a test set the pay stand-in paid). */
    public final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
    /** Seconds read by day ("yyyy-MM-dd"), from /add_read_time; reading-time exchanges by week (its Monday). */
    public final Map<String, Integer> readSeconds = new LinkedHashMap<String, Integer>();
    public final Map<String, Integer> readExchanges = new LinkedHashMap<String, Integer>();
    /** Days signed ("yyyy-MM-dd"), and those of them made up by a repair sign-in. */
    public final Set<String> signDays = new LinkedHashSet<String>();
    public final Set<String> repairedDays = new LinkedHashSet<String>();
    /** Welfares and rewards taken, by their name or id. */
    public final Set<String> taken = new LinkedHashSet<String>();
    /** Who invited this user, and whom this user invited. */
    public String invitedBy;
    public final List<String> invited = new ArrayList<String>();

    /** A voucher: what was given and is left, where from, when given and until when (ms). */
    public static class Voucher {
        public int coupon;
        public int left;
        public String source;
        public long addTime;
        public long endDate;
    }

    public User(String id) {
        this.id = id;
    }
}
