/*
 * Abstract checked base class that gives its subclasses a ResultCode, read through getCode.
 */
package app.exception;

public abstract class CodedException extends Exception
{

    private static final long serialVersionUID = 1L;
    /**
     * This field is private and never reassigned, so getCode always returns CODE_NORMAL.
     */
    private ResultCode code = ResultCode.CODE_NORMAL;

    /**
     * @return the code
     */
    public ResultCode getCode()
    {
        return code;
    }
    
    public CodedException()
    {
        super();
    }
    public CodedException(String detailMessage)
    {
        super(detailMessage);
    }
}
