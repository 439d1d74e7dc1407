package enums;

public class BookStatus {
}
