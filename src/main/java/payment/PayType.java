package payment;

/**
 * 支付方式, sent as AppOrderPayMethod, with the channel codes of PayChannel (alipay 1, wxpay 2).
 */
public enum PayType {
    Alipay(1), payNowWxAppWap(2);

    private final int value;

    PayType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
