/*
 * Renders one welfare task row: name, reward text, icon, and a status shown either as a blue
 * action label or as plain colored text. getStatusInfo uses the user, the account creation day and
 * the server time to decide whether the task is open, and returns a message and a color. An empty
 * message means open, and refresh then falls back to the claim status from getStatusText. All time
 * strings are parsed with the yyyy-MM-dd HH:mm:ss pattern.
 */
package app.ui.holder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.UserInfo;
import com.pelverix.model.WelfareItem;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.StringUtil;

public class NewWelfareHolder extends BaseItemHolder<WelfareItem> {

    private ImageView icon;
    private TextView nameTv;
    private TextView statusTv;
    private TextView statusNoOpenTv;
    private TextView rewardDetailTv;
    private String grayColor = "#919191";
    private String blueColor = "#529bff";

    @Override
    public void findViews(View view) {
        icon = (ImageView) view.findViewById(R.id.item_new_welfare_icon);
        nameTv = (TextView) view.findViewById(R.id.item_new_welfare_name_tv);
        statusTv = (TextView) view.findViewById(R.id.item_new_welfare_status_tv);
        statusNoOpenTv = (TextView) view.findViewById(R.id.item_new_welfare_status_no_open_tv);
        rewardDetailTv = (TextView) view.findViewById(R.id.item_new_welfare_reward_detail_tv);
    }

    @Override
    public void refresh() {
        WelfareItem targetObj = getData();
        nameTv.setText(targetObj.getName());
        rewardDetailTv.setText(targetObj.getRewardDetails());
        statusTv.setBackgroundDrawable(createBackground(false));
        statusTv.setVisibility(View.VISIBLE);
        statusNoOpenTv.setVisibility(View.GONE);
        statusNoOpenTv.setTextColor(Color.parseColor(grayColor));
        String openMsg[] = getStatusInfo(targetObj.getWelfare(), targetObj.getUserCreateDate(),
                targetObj.getNowTime(), targetObj.getStatus());
        if (StringUtil.isEmpty(openMsg[0])) {
            String statusStr = getStatusText(targetObj.getStatus());
            // getStatusText returns this label only for status 2, so this branch covers exactly
            // the claimed tasks.
            if (statusStr.equals("已领取")) {
                statusTv.setVisibility(View.GONE);
                statusNoOpenTv.setVisibility(View.VISIBLE);
                statusNoOpenTv.setTextColor(Color.parseColor(openMsg[1]));
                // Welfare type 6 shows the remaining privilege time instead; an expire time of 0
                // shows the other-device label.
                if (targetObj.getWelfare() == 6) {
                    long currMillons = targetObj.getExpireTime();
                    if (currMillons == 0) {
                        statusNoOpenTv.setText("已在其他设备领取");
                    } else {
                        String tmp = getRemainingTime(currMillons, targetObj.getNowTime());
                        statusNoOpenTv.setText(tmp);
                    }
                } else {
                    statusNoOpenTv.setText(statusStr);
                }
            } else {
                statusTv.setText(statusStr);
            }
        } else {
            // Any non-empty message, including the literal NULL placeholder, replaces the action
            // label with plain colored text.
            statusTv.setVisibility(View.GONE);
            statusNoOpenTv.setVisibility(View.VISIBLE);
            statusNoOpenTv.setText(openMsg[0]);
            statusNoOpenTv.setTextColor(Color.parseColor(openMsg[1]));
        }

    }

    /**
     * Splits the gap between the expire time and the server time into days, hours and minutes,
     * dropping seconds; a gap of 90,061,000 ms gives 1 day 1 hour 1 minute. With zero days and
     * hours only minutes are shown, with zero days hours and minutes.
     */
    private String getRemainingTime(long currMillons, String appTime) {
        long milliSec = currMillons - DateUtil2.getMillonsByDateStr(appTime, "yyyy-MM-dd HH:mm:ss");
        if (milliSec <= 0) {
            return "特权时间已用完";
        }
        long currTimeGap = milliSec;
        int day = (int) (currTimeGap / (24 * 60 * 60 * 1000));
        // The long literal keeps day times 86,400,000 from overflowing int, which would start at
        // 25 days; the hour step stays under 24 hours and fits an int.
        currTimeGap -= day * 24L * 60 * 60 * 1000;
        int hour = (int) (currTimeGap / (60 * 60 * 1000));
        currTimeGap -= hour * 60 * 60 * 1000;
        int min = (int) (currTimeGap / (60 * 1000));
        String result = "";
        if (day == 0 && hour == 0) {
            result += "剩" + min + "分钟";
        } else if (day == 0) {
            result += "剩" + hour + "时" + min + "分";
        } else {
            result += "剩" + day + "天" + hour + "时" + min + "分";
        }

        return result;
    }

    @Override
    public void bindData() {
        WelfareItem welfareItem = getData();
        String iconUrl = welfareItem.getIcon();
        if (StringUtil.isNotEmpty(iconUrl)) {
            ImageLoaderUtil.displayPubImageRes(iconUrl, icon,
                    R.drawable.ic_advert_default);
        }
    }

    /**
     * Builds a rounded 13dp pill; refresh always asks for the blue variant.
     */
    private Drawable createBackground(boolean isGray) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(DensityUtil.dip2px(nameTv.getContext(), 13));
        gd.setColor(isGray ? Color.parseColor(grayColor) : Color.parseColor(blueColor));
        return gd;
    }

    /**
     * 判断是否过期，超过7天为过期
     */
    private boolean isExpired(String createTimeStr, String dateStr) {
        // Requires a space in the creation time, since substring throws when indexOf returns -1;
        // replacing from the space with 00:00:00 moves the time to the start of that day, and
        // doing this again on a truncated value changes nothing.
        String tmpStr = createTimeStr.substring(createTimeStr.indexOf(" "));
        createTimeStr = createTimeStr.replace(tmpStr, " 00:00:00");

        long start = DateUtil2.getMillonsByDateStr(createTimeStr, "yyyy-MM-dd HH:mm:ss");
        long now = DateUtil2.getMillonsByDateStr(dateStr, "yyyy-MM-dd HH:mm:ss");
        //7天的毫秒数
        int milliSecOfSevenDays = 604800000;
        // 604,800,000 ms is 7 × 86,400,000, so the task expires once the server time passes the
        // creation day's midnight plus seven days.
        if (now > start + milliSecOfSevenDays) {
            return true;
        }
        return false;
    }

    /**
     * 获取任务开启信息
     */
    private String[] getStatusInfo(int type, String createTimeStr, String dateStr, int status) {
        // Guests and temporary users get the login label in gray before any time is checked.
        UserInfo userInfo = AppPreferences.getUserInfo();
        if(userInfo!=null&&!userInfo.isTempUser()){
            // An empty creation time returns the literal NULL message in gray.
            if (StringUtil.isEmpty(createTimeStr)) {
                return new String[]{"NULL", grayColor};
            }
            //形如：yyyy-MM-dd HH:mm:ss
            String tmpStr = createTimeStr.substring(createTimeStr.indexOf(" "));
            createTimeStr = createTimeStr.replace(tmpStr, " 00:00:00");
            long start = DateUtil2.getMillonsByDateStr(createTimeStr, "yyyy-MM-dd HH:mm:ss");
            long now = DateUtil2.getMillonsByDateStr(dateStr, "yyyy-MM-dd HH:mm:ss");

            // An expired claimed task returns an empty message with gray, so refresh shows the
            // claimed text in gray; an unclaimed one gets the expired label.
            if (isExpired(createTimeStr, dateStr)) {
                if (getStatusText(status).equals("已领取")) {
                    return new String[]{"", grayColor};
                } else {
                    return new String[]{"已过期", grayColor};
                }
            }

            // Types 1, 2 and 6 open as soon as the server time is past the creation day's
            // midnight.
            if (type == 1 || type == 2 || type == 6) {
                if (now > start) {
                    return new String[]{"", blueColor};
                }
                return new String[]{"NULL", blueColor};
            } else if (type == 3) {
                // Types 3, 4 and 5 open 2, 4 and 6 days after that midnight, and until then the
                // message names the opening date as MM月dd号; for a creation day D, type 4 opens at
                // D + 345,600,000 ms.
                long tmp = start + 2 * 24 * 60 * 60 * 1000;
                if (now >= tmp) {
                    return new String[]{"", blueColor};
                }
                return new String[]{String.format("%s开启", DateUtil2.formatDate(tmp, "MM月dd号")), blueColor};
            } else if (type == 4) {
                long tmp = start + 4 * 24 * 60 * 60 * 1000;
                if (now >= tmp) {
                    return new String[]{"", blueColor};
                }
                return new String[]{String.format("%s开启", DateUtil2.formatDate(tmp, "MM月dd号")), blueColor};
            } else if (type == 5) {
                long tmp = start + 6 * 24 * 60 * 60 * 1000;
                if (now >= tmp) {
                    return new String[]{"", blueColor};
                }
                return new String[]{String.format("%s开启", DateUtil2.formatDate(tmp, "MM月dd号")), blueColor};
            } else {
                // Any other type gets NULL in gray.
                return new String[]{"NULL", grayColor};
            }

        }
        return new String[]{"登录后开启", grayColor};
    }

    /**
     * 获取状态信息：未领取、已领取、未完成
     */
    private String getStatusText(int status) {
        /**
         * 状态 1：未领取 2:已领取 其他：未完成
         */
        switch (status) {
            // Only 1 and 2 have their own labels; every other status, including 0 and negatives,
            // returns the to-do label.
            case 1:
                return "领取";
            case 2:
                return "已领取";
        }
        return "去完成";
    }

    @Override
    public boolean isValid(WelfareItem targetObj) {
        return true;
    }

}
