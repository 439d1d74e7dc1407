/*
 * CodedException for validation failures, created only with a detail message.
 */
package app.exception;

/**
 * 验证异常
 *
 */
public class ValidationException extends CodedException
{

    private static final long serialVersionUID = 1L;

    public ValidationException(String detailMessage)
    {
        super(detailMessage);
    }

}
