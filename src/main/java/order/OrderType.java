package order;

public class OrderType {
}
