package app.exception;

/**
 * 任务超时异常
 */
public class TimeoutException extends Exception
{

}
