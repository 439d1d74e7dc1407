/*
 * Read-only gift record holding type, name, image, expiry, jump target, coupon, book id, days and
 * count. bookInfo is the one field with a setter, so it can be attached after the other fields are
 * filled.
 */
package ads;

import app.bookmodel.BookInfo;
import com.pelverix.model.JumpTarget;

import java.io.Serializable;

/**
 * 活动礼品信息
 *
 */
public class RewardItem implements Serializable
{

    private static final long serialVersionUID = 1L;

    private int awardType;

    private String name;

    private String img;

    private String expire;

    private JumpTarget land;

    private int coupon;

    private String bookId;

    private int days;

    /**
     * Starts null. setBookInfo replaces it, and nothing here checks it against bookId.
     */
    private BookInfo bookInfo;

    private int count;

    public String getName()
    {
        return name;
    }

    public String getImg()
    {
        return img;
    }

    public String getExpire()
    {
        return expire;
    }

    public int getAwardType()
    {
        return awardType;
    }

    public JumpTarget getLand()
    {
        return land;
    }

    public int getCount()
    {
        return count;
    }

    public int getCoupon()
    {
        return coupon;
    }

    public String getBookId()
    {
        return bookId;
    }

    public int getDays()
    {
        return days;
    }

    public BookInfo getBookInfo()
    {
        return bookInfo;
    }

    public void setBookInfo(BookInfo bookInfo)
    {
        this.bookInfo = bookInfo;
    }
}
