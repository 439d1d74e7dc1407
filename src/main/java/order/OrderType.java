package order;

/**
 * 订单类型, sent as OrderType.
 */
public enum OrderType {
    Coin(1), Card(2);

    private final int value;

    OrderType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
