/*
 * Base for advert-slot holders that need a shelf-date label. formatShelfTime turns a timestamp
 * into today, yesterday, day-before, month.day or year.month.day text, always ending in 上架.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.base2.AdvBaseViewHolder;
import commonutil.DateUtil2;

public abstract class ShelfTimeHolder extends AdvBaseViewHolder {
    public ShelfTimeHolder(View itemView, Context context) {
        super(itemView, context);
    }

    /**
     * 格式化书籍上架时间
     *
     * @param time 上架时间，秒或毫秒
     * @return 今天上架 昨天上架 前天上架 12.22上架 2018.06.07上架
     */
    protected String formatShelfTime(long time) {
        StringBuilder timeStr = new StringBuilder();
        // Values with fewer than 13 digits are taken as seconds, so 1,000,000,000 becomes
        // 1,000,000,000,000 ms.
        if (String.valueOf(time).length() < 13) time *= 1000;
        long now = System.currentTimeMillis();
        long distance = now - time;

        // The division is on longs, so the day count is already whole: both 30 and 47 hours give 1
        // and pick 昨天. The year is shown only beyond 365 days.
        long days = (long) Math.ceil(distance / 24 / 60 / 60 / 1000);

        if (days < 1) {
            timeStr.append("今天");
        } else if (days >= 1 && days < 2) {
            timeStr.append("昨天");
        } else if (days >= 2 && days < 3) {
            timeStr.append("前天");
        } else if (days > 365) {
            timeStr.append(DateUtil2.formatDate(time, "yyyy.MM.dd"));
        } else {
            timeStr.append(DateUtil2.formatDate(time, "MM.dd"));
        }
        timeStr.append("上架");
        return timeStr.toString();
    }
}
