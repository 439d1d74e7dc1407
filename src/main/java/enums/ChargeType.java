package enums;

public class ChargeType {
}
