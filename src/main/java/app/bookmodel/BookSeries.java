/*
 * Describes one book series together with a display label that depends on the chosen sort order.
 * getOrderDesc parses the text count in num and, depending on order, builds a popularity,
 * favourite or tip label from it, or a publish-date label from createDate. For the date label it
 * delegates to getStandardDate. The collected and own-upload flags are plain state that the
 * class's own methods never read.
 */
package app.bookmodel;

import commonutil.DateUtil2;
import commonutil.StringUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 书籍系列化
 *
 */
public class BookSeries implements Serializable {

    private static final long  serialVersionUID = 1L;
    private String             id;
    private String             name;
    private String             desc;
    private List<String>       urls;
    /**
     * Kept as text. getOrderDesc parses it as an int and falls back to 0 when it is null or not a
     * number.
     */
    private String             num;
    private String             tag;
    private int                order            = 1;                 // 0:人气 1:收藏 2:打赏 3:时间
    private String             createDate;
    private boolean            isCollected      = false;             // 是否被收藏
    private boolean            isMyPublish      = false;             // 是自己上传的

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getTag() {
        return tag;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }

    public boolean isMyPublish() {
        return isMyPublish;
    }

    public void setMyPublish(boolean isMyPublish) {
        this.isMyPublish = isMyPublish;
    }

    public List<String> getUrls() {
        return urls;
    }

    /**
     * Returns null when the count is not positive (orders 0 to 2), when createDate is empty or
     * fails to parse (order 3), or when order is outside 0 to 3.
     */
    public String getOrderDesc() {
        int count = 0;
        try {
            count = Integer.valueOf(num);
        } catch (Exception e) {
        }
        String result = null;
        switch (order) {
            case 0:
                // Positive counts below 10000 are shown as is.
                if (count >= 10000) {
                    // Counts of 10000 and up are shown in units of ten thousand with one digit
                    // from the thousands place. For example, 12345 gives "1" + ".2" + "万人气". For
                    // 10500 the thousands digit is 0, so no dot is added and the result is "1万人气".
                    result = count / 10000 + "";
                    int thousands = ((count % 10000) / 1000);
                    result += (thousands <= 0 ? "" : ".") + (((count % 10000) / 1000) <= 0 ? "" : ((count % 10000) / 1000) + "");
                    result += "万人气";
                } else if (count < 10000 && count > 0) {
                    result = count + "人气";
                }
                break;
            case 1:
                if (count > 0) {
                    result = count + "人收藏";
                }
                break;
            case 2:
                // 打赏
                if (count > 0) {
                    result = count + "人打赏";
                }
                break;
            case 3:
                if (!StringUtil.isEmpty(createDate)) {
                    try {
                        // createDate must match yyyy-MM-dd HH:mm:ss. A parse failure is swallowed
                        // and leaves result null.
                        result = getStandardDate(DateUtil2.getMillonsByDateStr(createDate, "yyyy-MM-dd HH:mm:ss"));
                    } catch (Exception e) {

                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns a relative label followed by 发布. A timestamp less than a day old gives 今天, one day
     * gives 昨天, two days gives 前天. More than 365 days gives yyyy.MM.dd, and anything else gives
     * MM.dd.
     */
    protected String getStandardDate(long timestamp) {

        StringBuffer sb = new StringBuffer();

        // A value with fewer than 13 digits is taken as seconds and scaled to milliseconds, so
        // 1234567890 becomes 1234567890000.
        if (String.valueOf(timestamp).length() < 13) {
            timestamp = timestamp * 1000;
        }

        long now = System.currentTimeMillis();

        // The divisions are long arithmetic, so partial days are dropped: 36 hours gives 1, which
        // is 昨天. A future timestamp gives 0 or a negative count and is labelled 今天.
        long days = (long) Math.ceil((now - timestamp) / 24 / 60 / 60 / 1000);

        if (days < 1) sb.append("今天");
        else if (days >= 1 && days < 2) sb.append("昨天");
        else if (days >= 2 && days < 3) sb.append("前天");
        else if (days > 365) sb.append(DateUtil2.formatDate(timestamp, "yyyy.MM.dd"));
        else sb.append(DateUtil2.formatDate(timestamp, "MM.dd"));

        sb.append("发布");
        return sb.toString();
    }
}
