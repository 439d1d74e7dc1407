/*
 * Carries perId, bookId, chapterId and channel for a request. toApkRemarkInfo copies perId as an
 * int hobby id, plus bookId and chapterId, into a new ApkExtraInfo; channel is not copied.
 */
package ads;

import com.pelverix.model.ApkExtraInfo;

public class RemarkRequest
{

    private String perId;

    private String bookId;

    private String chapterId;

    private String channel;

    public String getBookId()
    {
        return bookId;
    }

    public String getChapterId()
    {
        return chapterId;
    }

    public String getPerId()
    {
        return perId;
    }

    public ApkExtraInfo toApkRemarkInfo()
    {
        ApkExtraInfo apkRemarkInfo = new ApkExtraInfo();
        // Integer.parseInt throws NumberFormatException when perId is null or not a decimal int,
        // for example "12a".
        apkRemarkInfo.setHobbyId(Integer.parseInt(this.perId));
        apkRemarkInfo.setBookId(bookId);
        apkRemarkInfo.setChapterId(chapterId);
        return apkRemarkInfo;
    }

    public String getChannel()
    {
        return channel;
    }

}
