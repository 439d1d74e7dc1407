package enums;

public class BuyType {
}
