/*
 * Names an event destination by a trimmed uri; a null or blank uri is rejected, and the shared ALL
 * target is compared by reference.
 */
package app.event;

/**
 * 目标对象
 */
public class EventTarget {

    // 公共目标
    public static final EventTarget ALL = new EventTarget("-ALL-");

    // 唯一URI
    private String uri = null;

    // 构造方法：用于构建Target对象实例。
    public EventTarget(String uri) {

        if (uri == null || uri.trim().length() == 0) {

            throw new IllegalArgumentException("uri is null");
        }

        this.uri = uri.trim();
    }

    public String getUri() {
        return uri;
    }
}
