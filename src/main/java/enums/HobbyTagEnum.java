package enums;

/**
 * 阅读偏好. The id is the hobby tag id kept in AppPreferences and sent to the server.
 */
public enum HobbyTagEnum {
    man(1), woman(2), publish(22);

    private final int id;

    HobbyTagEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getTagId() {
        return id;
    }

    public int getValue() {
        return id;
    }

    /**
     * An unknown id gives woman, the default audience.
     */
    public static HobbyTagEnum fromValue(int value) {
        for (HobbyTagEnum e : values()) {
            if (e.id == value) {
                return e;
            }
        }
        return woman;
    }
}
