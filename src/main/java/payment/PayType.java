package payment;

/**
 * 支付方式, sent as AppOrderPayMethod.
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
