package enums;

/**
 * The request type of a book list, sent as BookReqType.
 */
public class BookReqType {

    public final int reqType;

    public BookReqType(int reqType) {
        this.reqType = reqType;
    }
}
