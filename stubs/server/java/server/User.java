package server;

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
    /** Coins, vouchers (coupons) and gold beans. */
    public int coin;
    public int coupon;
    public int bean;

    public User(String id) {
        this.id = id;
    }
}
