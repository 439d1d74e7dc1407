/*
 * Checked exception for failures while parsing data, with an optional detail message; it is
 * separate from java.text.ParseException.
 */
package app.exception;

/**
 * 数据解析异常
 *
 */
public class ParseException extends Exception
{

    private static final long serialVersionUID = 1L;

    public ParseException()
    {
        super();
    }

    public ParseException(String detailMessage)
    {
        super(detailMessage);
    }
}
