package com.pelverix.pay;

/**
 * 支付渠道.
 * value is the channel's code in the recharge config's platform list; platformFlag is the bit
 * that a recharge level's platform mask carries when the level may be paid through the channel.
 */
public enum PayChannel {

    alipay(1, 1),
    wxpay(2, 2),
    qq_pay(3, 4),
    union_pay(4, 8),
    credit_pay(5, 16),
    paypal(6, 32),
    gg_pay(7, 64),
    yun_pay(8, 128),
    hw_pay(9, 256);

    public final int value;

    public final int platformFlag;

    PayChannel(int value, int platformFlag) {
        this.value = value;
        this.platformFlag = platformFlag;
    }

    /**
     * The channel with the given platform code, or null for a code no channel has.
     */
    public static PayChannel fromPlatform(int platform) {
        for (PayChannel channel : values()) {
            if (channel.value == platform) {
                return channel;
            }
        }
        return null;
    }
}
