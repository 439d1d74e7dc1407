/*
 * Checked exception that pairs a message with an integer error code returned by getCode.
 */
package app.exception;

/**
 * 错误码异常
 */
public class ErrorCodeException extends Exception
{
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int code = 0;

    public ErrorCodeException()
    {
        super();
    }

    public ErrorCodeException(String detailMessage, int code)
    {
        super(detailMessage);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

}
