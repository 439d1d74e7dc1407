package order;

/**
 * 订单类型, sent as OrderType: the recharge item's own type, 1 for a card and 0 for coins
 * (RechargeItem.toRc2OrderType).
 */
public enum OrderType {
    Coin(0), Card(1);

    private final int value;

    OrderType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
