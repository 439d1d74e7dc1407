/*
 * Serializable list item describing one recharge tier: its price in yuan, the coins and coupons it
 * grants, its flags and its description. The class derives the order type from the tier type and
 * formats a discounted price for display. A static helper maps each supported PayChannel to a
 * PayTypeItem that carries a display name and an icon resource.
 */
package recharge;

import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.model.PayTypeItem;
import com.pelverix.pay.PayChannel;
import com.yc.mxxs.R;

import order.OrderType;

import java.io.Serializable;

/***
 * 充值项目实体
 */
public class RechargeItem implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private int type;

    private String typeDesc;

    private float money;// 以元为单位的支付金额

    private int coin;// 单个充值项目可兑换的金币数量

    private int coupon;// 单个充值项目可兑换代惠币数量

    private boolean recommend;

    private boolean best;

    private String desc;


    /**
     * Fixed at 3 for every instance; getPlatform returns it.
     */
    private final int platform = 3;

    public RechargeItem() {

    }

    public RechargeItem(int type, String typeDesc, float money, int coin, int coupon, boolean recommend, boolean best, String desc) {
        super();
        this.type = type;
        this.typeDesc = typeDesc;
        this.money = money;
        this.coin = coin;
        this.coupon = coupon;
        this.recommend = recommend;
        this.best = best;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getCoupon() {
        return coupon;
    }

    public void setCoupon(int coupon) {
        this.coupon = coupon;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public boolean isBest() {
        return best;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * A type of 1 maps to Card. Every other value, including the default 0, maps to Coin.
     */
    public OrderType toRc2OrderType() {
        return this.type == 1 ? OrderType.Card : OrderType.Coin;
    }

    /**
     * The discount is read as tenths of the full price and is applied only when it lies strictly
     * between 0 and 10 and the price is at least 0.1. Results of 1 or more are rounded up. For
     * example, 25 at discount 5 gives 12.5, which rounds up to 13 and prints "13", while 1 at
     * discount 5 gives 0.5, is not rounded, and prints "0.5".
     */
    public String getShowPriceText(float discount) {
        float value = this.money;
        if ((discount > 0.0F) && (discount < 10.0F) && (value >= 0.1F)) {
            value *= discount / 10.0F;
            if (value >= 1.0F) {
                value = (int) Math.ceil(value);
            }
        }
        int moneyInt = (int) value;
        // Whole values print without a decimal part, so 30 prints as "30" rather than "30.0".
        return moneyInt == value ? moneyInt + "" : String.valueOf(value);
    }

    /**
     * Any channel outside the nine listed throws a RuntimeException that names it. A null channel
     * fails with a NullPointerException on name() in that same branch.
     */
    public static PayTypeItem getPayType(PayChannel payType) {
        PayTypeItem pti = null;
        if (payType == PayChannel.paypal) {
            pti = new PayTypeItem(payType, "PayPal", R.drawable.pay_paypal);
        } else if (payType == PayChannel.wxpay) {
            pti = new PayTypeItem(payType, "微信", R.drawable.pay_weixin);
        } else if (payType == PayChannel.alipay) {
            pti = new PayTypeItem(payType, "支付宝", R.drawable.pay_alipay);
        } else if (payType == PayChannel.qq_pay) {
            pti = new PayTypeItem(payType, "QQ钱包", R.drawable.pay_qq);
        } else if (payType == PayChannel.union_pay) {
            pti = new PayTypeItem(payType, "银行卡", R.drawable.pay_bank);
        } else if (payType == PayChannel.credit_pay) {
            pti = new PayTypeItem(payType, "信用卡", R.drawable.pay_credit);
        } else if (payType == PayChannel.gg_pay) {
            pti = new PayTypeItem(payType, "GooglePay", R.drawable.pay_google);
        } else if (payType == PayChannel.yun_pay) {
            pti = new PayTypeItem(payType, "云闪付", R.drawable.pay_yun_sa_fu);
        } else if (payType == PayChannel.hw_pay) {
            pti = new PayTypeItem(payType, "Huawei Pay", R.drawable.pay_huawei);
        } else {
            throw new RuntimeException("unSupport PAY_TYPE :" + payType.name());
        }
        return pti;
    }

    public int getPlatform(){
        return this.platform;
    }

}
