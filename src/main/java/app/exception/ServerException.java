/*
 * CodedException for server-side failures, created only with a detail message.
 */
package app.exception;

/**
 * 服务器异常
 */
public class ServerException extends CodedException
{

    private static final long serialVersionUID = 1L;

    public ServerException(String detailMessage)
    {
        super(detailMessage);
    }
    
}
