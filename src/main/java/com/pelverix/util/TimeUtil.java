/*
 * Turns a past timestamp into a Chinese "N units ago" string. It uses the largest unit whose count
 * is above 1 and falls back to "刚刚" when none is.
 */
package com.pelverix.util;

public class TimeUtil
{



    /**
     * 格式化相对日期
     *
     * @param  timestamp 秒级或毫秒级时间戳
     * @return
     */
    public static String formatRelativeTime(long timestamp){

        StringBuffer buffer = new StringBuffer();
        String ts=String.valueOf(timestamp);
        // Values with fewer than 13 digits are treated as seconds and scaled to milliseconds.
        if(ts.length()<13){
            timestamp*=1000L;
        }
        long millis= System.currentTimeMillis()-timestamp;
        // The seconds use integer division and are truncated, while minute, hour and day divide by
        // a float and round up. Example: 90 000 ms gives minute = ceil(1.5) = 2, so the result is
        // "2分钟前".
        long second = (long)(Math.ceil(millis/1000));//秒
        long minute = (long)(Math.ceil(millis/60/1000f));//分
        long hour = (long)(Math.ceil(millis/60/60/1000f));//小时
        long day = (long)(Math.ceil(millis/24/60/60/1000f));//天

        // A unit is used only when its count is at least 2. A count of 1 falls to the next smaller
        // unit, and a future time makes every count 0 or less, which gives "刚刚".
        if(day-1>0)
            buffer.append(day+"天");
        else
        if(hour-1>0){
            // A gap just over 23 h makes hour 24 while day is still 1, so this case prints "1天".
            if(hour>=24){
                buffer.append("1天");
            }else{
                buffer.append(hour+"小时");
            }
        }
        else
        if(minute-1>0){
            if(minute==60){
                buffer.append("1小时");
            }else{
                buffer.append(minute+"分钟");
            }
        }
        else
        if(second-1>0){
            if(second==60){
                buffer.append("1分钟");
            }else{
                buffer.append(second+"秒");
            }
        }
        else{
            buffer.append("刚刚");
        }

        if(!buffer.toString().equals("刚刚")){
            buffer.append("前");
        }


        return buffer.toString();

    }

}
