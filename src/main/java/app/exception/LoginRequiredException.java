package app.exception;

/**
 * 登陆异常
 */
public class LoginRequiredException extends CodedException
{

}
