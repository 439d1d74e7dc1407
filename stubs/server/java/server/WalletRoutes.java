package server;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Part of the stand-in for the app's backend: the wallet and purchases: coins, vouchers, gold beans, records, exchange, recharge and VIP orders (never paid), buying chapters and books.
 */
class WalletRoutes {

    static void register(final AppServer s) {
        final Data d = s.data;
        s.route("/get_balance", c -> {
            User u = d.user(c);
            return u == null ? Reply.api(201, "请先登录", 0, null) : Reply.api(AccountRoutes.map("coin", u.coin, "coupon", u.coupon));
        });
    }

    /** The time now, "yyyy-MM-dd HH:mm:ss". */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
