/*
 * CodedException for session failures. Like the other subclasses of CodedException, its getCode
 * always returns CODE_NORMAL.
 */
package app.exception;

/**
 * session异常
 */
public class SessionException extends CodedException
{

    private static final long serialVersionUID = 1L;

    public SessionException()
    {
        super();
    }

    public SessionException(String detailMessage)
    {
        super(detailMessage);
    }
}
