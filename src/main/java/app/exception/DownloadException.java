/*
 * Checked exception for download failures, with or without a detail message.
 */
package app.exception;

public class DownloadException extends Exception
{
    public DownloadException()
    {
        super();
    }

    public DownloadException(String detailMessage)
    {
        super(detailMessage);
    }
}
