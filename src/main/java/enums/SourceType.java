package enums;

/**
 * Where a VIP zone list comes from; the code travels in the intent and is sent as VIPReqType.
 */
public enum SourceType {
    Category(1), KeyWords(2);

    public final int code;

    public final int vipReqType;

    SourceType(int code) {
        this.code = code;
        this.vipReqType = code;
    }

    /**
     * null for an unknown code.
     */
    public static SourceType fromType(int type) {
        for (SourceType s : values()) {
            if (s.code == type) {
                return s;
            }
        }
        return null;
    }
}
