/*
 * Checked exception built from an integer error code with no message; the code is kept in a
 * private field.
 */
package app.exception;

public class ErrorCodeOnlyException extends Exception
{
    private int code = 0;

    public ErrorCodeOnlyException(int errorCode)
    {
        super();
        this.code = errorCode;

    }

}
