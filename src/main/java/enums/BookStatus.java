package enums;

/**
 * 连载状态 filter of the category lists, sent as WritingStatus.
 */
public enum BookStatus {
    Unknown(0), Writing(1), Completed(2);

    public final int value;

    public final int writingStatus;

    BookStatus(int value) {
        this.value = value;
        this.writingStatus = value;
    }
}
