/*
 * Holds app-wide settings, each with a built-in default, and is Serializable so a filled instance
 * can be stored or passed whole. Most getters return their field unchanged. Two derive their
 * result instead: getB01 applies a lower bound that depends on DebugMode, and
 * getToast_full_video_count returns 10 whenever BookReadingActivityNew.loadHuoDongPromo() is true.
 * Only lastUpdateTime has a setter, so every other field keeps its default unless it is filled
 * during deserialization.
 */
package com.pelverix.model;

import com.pelverix.activity.BookReadingActivityNew;

import java.io.Serializable;

public class AppConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lastUpdateTime;
    private int inviteAwardMoney = 5;
    private String inviteInfoTitle = "10元红包已到账";
    private String welfareTitle = "每日金币赚不停";
    private int welfareVideoGold = 20;
    private int SignVideoGold = 20;
    private int videoWatchMaxNum=0;
    private int videoWatchNoAdMinutes=0;
    private int a27a = 5;
    private int a23 = 5;
    private int a24 = 9;
    private int a25 = 15;
    private int a26 = 25;
    private int b01 = 3500;
    private int d01 = 5;
    private int d02 = 2;
    private int a40 = 1;
    private int toast_full_video_time=0;
    private int toast_full_video_count =0;

    /**
     * 48 * 60 * 60 * 1000 is 172,800,000 ms, which is 48 hours. The product fits in int arithmetic
     * before it is widened to long, so nothing overflows.
     */
    private long notifyCheckTime = 48 * 60 * 60 * 1000;

    private String loc_tx_key = "YOUR_TX_LOC_KEY";
    private String loc_tx_secret_key = "YOUR_TX_LOC_SECRET_KEY";

    public int getD01() {
        return d01;
    }

    public String getLoc_tx_key() {
        return loc_tx_key;
    }

    public String getLoc_tx_secret_key() {
        return loc_tx_secret_key;
    }


    public int getA27a() {
        return a27a;
    }


    public int getA23() {
        return a23;
    }

    public int getA24() {
        return a24;
    }

    public int getA25() {
        return a25;
    }

    public int getA26() {
        return a26;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * The floor depends on the build mode. In debug or test mode only negatives are clamped, to 0.
     * Otherwise anything below 2000 becomes 2000, so a stored 1500 returns 2000 and the default
     * 3500 returns 3500.
     */
    public int getB01() {
        if(DebugMode.isDebugModel()||DebugMode.isTestModel()){
            return Math.max(b01, 0);
        }else{
            return Math.max(b01, 2000);
        }
    }

    public int getVideoWatchMaxNum() {
        return videoWatchMaxNum;
    }

    public int getVideoWatchNoAdMinutes() {
        return videoWatchNoAdMinutes;
    }

    public int getToast_full_video_time() {
        return toast_full_video_time;
    }

    /**
     * The promo check runs on every call and overrides the stored count. With the promo off, the
     * default 0 is returned.
     */
    public int getToast_full_video_count() {
        if(BookReadingActivityNew.loadHuoDongPromo()){
            return 10;
        }
        return toast_full_video_count;
    }

    public int getA40() {
        return a40;
    }
}
