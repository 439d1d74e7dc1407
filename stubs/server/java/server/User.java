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
    /** Coins and vouchers spent or given, newest last: createDate, num, name, type. */
    public final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    /** Each voucher given: coupon, source, addTime, endDate (ms). */
    public final List<Map<String, Object>> vouchers = new ArrayList<Map<String, Object>>();
    /** Chapter ids bought, by book id; a whole book bought holds "*". */
    public final Map<String, Set<String>> bought = new LinkedHashMap<String, Set<String>>();
    /** Recharge and VIP orders: none is ever paid. */
    public final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
    /** Reading minutes by day ("yyyy-MM-dd"), from /add_read_time. */
    public final Map<String, Integer> readMinutes = new LinkedHashMap<String, Integer>();
    /** Days whose reading time was exchanged, and for what ("coupon" / "bean"). */
    public final Set<String> exchangedReading = new LinkedHashSet<String>();
    /** Days signed ("yyyy-MM-dd"), and those of them made up by a repair sign-in. */
    public final Set<String> signDays = new LinkedHashSet<String>();
    public final Set<String> repairedDays = new LinkedHashSet<String>();
    /** Welfares and rewards taken, by their name or id. */
    public final Set<String> taken = new LinkedHashSet<String>();
    /** Who invited this user, and whom this user invited. */
    public String invitedBy;
    public final List<String> invited = new ArrayList<String>();

    public User(String id) {
        this.id = id;
    }
}
