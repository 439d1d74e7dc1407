/*
 * Checked exception that tags a failure with a string key. It wraps either a cause exception or a
 * message; a detail string can be replaced later through setDetail.
 */
package app.exception;

import java.util.Map;

public class KeyedException extends Exception
{
    /**
     * Never assigned in this class, so getExtras returns null.
     */
    private Map<String, String> extras = null;
    private String              detail = null;
    private String              key;
    /**
     * Set only by the wrapping constructor; the message constructor leaves it null, and leaves
     * detail holding the message instead.
     */
    private Exception           cause;

    public KeyedException(String key, Exception e)
    {
        super(e);
        this.key = key;
        this.cause = e;
    }

    public KeyedException(String key, String message)
    {
        super(message);
        this.key = key;
        this.detail = message;
    }

    public String getKey()
    {
        // A null key comes back as an empty string, so callers can compare or concatenate the
        // result without a null check.
        return key == null ? "" : key;
    }

    public Map<String, String> getExtras()
    {
        return this.extras;
    }

    public Exception getException()
    {
        return this.cause;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }
}
