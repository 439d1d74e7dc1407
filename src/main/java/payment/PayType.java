package payment;

public class PayType {
}
