/*
 * Checked exception for service failures, with or without a detail message.
 */
package app.exception;

public class ServiceException extends Exception
{
    public ServiceException()
    {
        super();
    }

    public ServiceException(String detailMessage)
    {
        super(detailMessage);
    }
}
