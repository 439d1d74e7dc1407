/*
 * Checked exception for upload failures, created only with a detail message.
 */
package app.exception;

/**
 * 上传异常
 */
public class UploadException extends Exception
{
    public UploadException(String detailMessage)
    {
        super(detailMessage);
    }
}
