/*
 * Checked exception for network failures, with or without a detail message.
 */
package app.exception;

/**
 * 网络异常
 *
 */
public class NetworkException extends Exception
{
    public NetworkException()
    {
        super();
    }

    public NetworkException(String detailMessage)
    {
        super(detailMessage);
    }
}
