package enums;

/**
 * 收费类别 filter of the category lists, sent as BookRechargeType.
 */
public enum ChargeType {
    Default(0);

    public final int rechargeType;

    ChargeType(int rechargeType) {
        this.rechargeType = rechargeType;
    }
}
