/*
 * Checked exception for invalid or unusable data, built only with a message.
 */
package app.exception;

/**
 *	数据异常
 */
public class DataException extends Exception
{
    public DataException(String msg)
    {
        super(msg);
    }
}
