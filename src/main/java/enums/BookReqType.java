package enums;

public class BookReqType {
}
