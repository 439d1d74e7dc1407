package app.exception;

/**
 * 用户取消异常
 */
public class CancelException extends Exception
{

}
