package app.data;

public class PriceList {
}
