/*
 * Holds app-wide configuration values with built-in defaults and exposes them through getters;
 * only lastUpdateTime has a setter here. The shake description is kept as one '#'-joined string in
 * a9 and parsed on demand. getShakyDescModel splits it into a ShakyDesc, and getA9 returns that
 * model's text only when the model reports itself valid. Every other getter returns a stored field
 * as it is.
 */
package com.pelverix.model;

import commonutil.StringUtil;

import java.io.Serializable;

public class AppConfig3 implements Serializable {
    private static final long serialVersionUID = 1L;

    // 章节缓存数量
    private int chapterCacheByWifi = 20;
    private int chapterCacheBy3g = 5;
    /**
     * 30 * 60 * 1000 = 1,800,000, which is 30 minutes if read as milliseconds; the product fits in
     * int before being widened to long.
     */
    private long bookCacheTime = 30 * 60 * 1000;
    private int showInstallTask = 0;
    private long lastUpdateTime = 0;
    // 是否开启cdn(1表示开启,0表示不开启)
    private int cdnOpened = 0;
    // cdn的前缀
    private String cdnPre = "d1";
    private int openDiskGuaHao = 1;
    // 最大分享数
    private int maxShareCount = 5;
    private int a1_intent=1;
    private int a2=1;
    private int a3=1;
    private int a4=1;
    private int a6=0;
    private int a7=1;

    /**
     * 摇一摇描述，格式: 文字#开始时间#结束时间#id#url
     */
    private String a9="";

    /**
     * Comma-separated text kept raw and returned unparsed by getManHotFlag; the woman and publish
     * variants work the same way.
     */
    private String manHotFlag="0,1";

    private String womanHotFlag="0,1";
    /**
     * 出版热门标签的参数
     */
    private String publishHotFlag="0,3,5";

    private long a11=0;

    private int a12=1;

    private int a13=1;

    private int a14=0;

    private int a15=1;

    private int a16=30;

    private int a17=3000;

    private int a18=1;

    private int a19=1;

    private int a20=20;

    private int a21=1;

    private String a22="";

    private int a23=5;

    private int a24=9;

    private int a25=15;

    private int a26=25;

    private int a27=5;

    private int a27a=5;

    private int a28=0;

    private int a29=30;

    private int a30=1;

    private int a01=1;

    private int a02=3;

    private int a03=1;

    private int a04=4;

    private int repairGold=25;

    private int showVipMoreMeal=0;
    /**
     * 书籍详情页，VIP按钮开关
     */
    private int showBookDetailVipBtn=1;
    /**
     * 是否启用华为渠道逻辑
     */
    private int useHuawei=1;

    private int addMainFlowTab=1;

    private String userAgreement = "http://app.example/user-protocol";

    private String privacyPolicyUrl = "http://app.example/privacy-protocol";

    public int getChapterCacheByWifi() {
        return chapterCacheByWifi;
    }

    public int getChapterCacheBy3g() {
        return chapterCacheBy3g;
    }

    /**
     * @param lastUpdateTime 最后一次更新时间
     */
    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getBookCacheTime() {
        return bookCacheTime;
    }

    /**
     * 是否显示安装任务
     */
    public int getShowInstallTask() {
        return showInstallTask;
    }

    public int getCdnOpened() {
        return cdnOpened;
    }

    public int getOpenDiskGuaHao() {
        return openDiskGuaHao;
    }

    public int getA2(){
        return a2;
    }


    public int getA3() {
        return a3;
    }

    public int getA4() {
        return a4;
    }

    public int getA1_intent(){
        return a1_intent;
    }

    public int getMaxShareCount(){
        return 1;
    }

    public int getA6() {
        return a6;
    }

    public int getA7() {
        return a7;
    }

    /**
     * 摇一摇描述
     */
    public String getA9() {

        // An empty a9 short-circuits to "" before any splitting is attempted.
        if (StringUtil.isEmpty(a9)) {
            return "";
        }
        // A failed parse and an invalid model both end in "", so callers get an empty string and
        // never null.
        ShakyDesc shakyModel = getShakyDescModel();
        if (shakyModel == null) {
            return "";
        }

        // Validity is decided inside ShakyDesc, and a model that fails it is treated the same as
        // no description.
        if (!shakyModel.isValid()) {
            return "";
        }
        return shakyModel.getText();
    }

    /**
     * Returns null when a9 is empty, has fewer than five '#' parts, or a time part is not a
     * number; parts after the fifth are ignored. For example, "Hi#100#200#7#u" gives text Hi,
     * start 100, end 200, id 7 and url u.
     */
    public ShakyDesc getShakyDescModel() {
        if (StringUtil.isEmpty(a9)) {
            return null;
        }
        String[] arr = a9.split("#");
        // String.split drops trailing empty strings, so "Hi#1#2#7#" yields four parts and returns
        // null here.
        if (arr.length < 5) {
            return null;
        }

        ShakyDesc shakyModel = null;
        try {
            shakyModel = new ShakyDesc();
            shakyModel.setText(arr[0]);
            // Long.valueOf throws NumberFormatException on text such as "abc", and the catch below
            // turns that into a null model.
            shakyModel.setStartTime(Long.valueOf(arr[1]));
            shakyModel.setEndTime(Long.valueOf(arr[2]));
            shakyModel.setId(arr[3]);
            shakyModel.setUrl(arr[4]);
        } catch (Exception e) {
            e.printStackTrace();
            shakyModel = null;
        }
        return shakyModel;
    }

    public int getRepairGold() {
        return repairGold;
    }

    public String getManHotFlag() {
        return manHotFlag;
    }

    public String getWomanHotFlag() {
        return womanHotFlag;
    }


    public String getPublishHotFlag() {
        return publishHotFlag;
    }

    public long getA11() {
        return a11;
    }

    public int getA12() {
        return a12;
    }

    public int getShowVipMoreMeal(){
        return showVipMoreMeal;
    }

    public int getA13() {
        return a13;
    }
    public int getA15() {
        return a15;
    }
    public int getA16() {
        return a16;
    }
    public int getA17() {
        return a17;
    }

    public int getA18() {
        return a18;
    }

    public String getA22() {
        return a22;
    }

    public int getA26() {
        return a26;
    }

    public int getA02() {
        return a02;
    }
    public int getA03(){
        return a03;
    }

    public int getA04() {
        return a04;
    }

    public String getUserAgreement() {
        return userAgreement;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
