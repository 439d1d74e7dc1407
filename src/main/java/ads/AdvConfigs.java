/*
 * Serializable bundle holding one AdvPositionList per ad placement (splash variants, video, C2C,
 * bookshelf, book city, reading pages, search and detail) plus an update timestamp.
 * getEmptyInstance builds a starting config in which every placement holds a non-null, empty list
 * and the timestamp is 0. isValid accepts a config only once a timestamp of at least ten digits
 * has been stored. getAdvTypeByBookShelf reads the stored config from AppPreferences and delegates
 * the weighted random pick to the bookShelfMF list's calc.
 */
package ads;

import com.pelverix.util.AppPreferences;

import java.io.Serializable;

/***
 * 所有广告配置实体，包含所有广告位的广告配置
 */
public class AdvConfigs  implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Every placement field starts as null. Only getEmptyInstance or a setter fills it, so callers
     * of a getter must handle null unless the instance came from getEmptyInstance.
     */
    private AdvPositionList kaiPin;
    private AdvPositionList kaiPin2;
    private AdvPositionList kaiPin3;
    private AdvPositionList videoPage;
    private AdvPositionList videoPageC2C;//C2C视频广告
    private AdvPositionList imagePageC2C;//C2C图片广告
    private AdvPositionList videoReward;
    private AdvPositionList welfareVideo;     //福利中心的视频广告
    private AdvPositionList signVideo;     //签到 的视频
    private AdvPositionList videoFreeReadReward;
    private AdvPositionList bookShelfBD;
    private AdvPositionList bookShelfMF;
    private AdvPositionList bookShelfBanner;

    private AdvPositionList banner;
    private AdvPositionList chapterEnd;
    private AdvPositionList chapterContent;
    private AdvPositionList page;
    private AdvPositionList bookCity_banner;
    private AdvPositionList bookCity_notice;
    private AdvPositionList bookCity_card;

    private AdvPositionList bookDetail;
    private AdvPositionList bookSearch_result;
    private AdvPositionList bookListAd;
    /**
     * Read by isValid. It stays 0 in a getEmptyInstance result, so such an instance reports
     * invalid until setUpdateTime stores a real value.
     */
    private long updateTime;

    private AdvPositionList readTopBanner;

    private AdvPositionList readFullScreenVideo;

    /**
     * Getters return the stored list reference itself, so changes a caller makes through it are
     * visible in this config.
     */
    public AdvPositionList getKaiPin() {
        return kaiPin;
    }

    /**
     * Setters store the reference exactly as given, null included. Nothing re-checks it
     * afterwards.
     */
    public void setKaiPin(AdvPositionList kaiPin) {
        this.kaiPin = kaiPin;
    }

    public AdvPositionList getBanner() {
        return banner;
    }

    public void setBanner(AdvPositionList banner) {
        this.banner = banner;
    }

    public AdvPositionList getChapterEnd() {
        return chapterEnd;
    }

    public void setChapterEnd(AdvPositionList chapterEnd) {
        this.chapterEnd = chapterEnd;
    }

    public AdvPositionList getPage() {
        return page;
    }

    public void setPage(AdvPositionList page) {
        this.page = page;
    }

    public AdvPositionList getBookDetail() {
        return bookDetail;
    }

    public void setBookDetail(AdvPositionList bookDetail) {
        this.bookDetail = bookDetail;
    }

    public AdvPositionList getBookCity_banner() {
        return bookCity_banner;
    }

    public void setBookCity_banner(AdvPositionList bookCity_banner) {
        this.bookCity_banner = bookCity_banner;
    }

    public AdvPositionList getBookCity_notice() {
        return bookCity_notice;
    }

    public void setBookCity_notice(AdvPositionList bookCity_notice) {
        this.bookCity_notice = bookCity_notice;
    }

    public AdvPositionList getBookCity_card() {
        return bookCity_card;
    }

    public void setBookCity_card(AdvPositionList bookCity_card) {
        this.bookCity_card = bookCity_card;
    }

    public AdvPositionList getBookShelfBD() {
        return bookShelfBD;
    }

    public void setBookShelfBD(AdvPositionList bookShelfBD) {
        this.bookShelfBD = bookShelfBD;
    }

    public AdvPositionList getBookShelfMF() {
        return bookShelfMF;
    }

    public void setBookShelfMF(AdvPositionList bookShelfMF) {
        this.bookShelfMF = bookShelfMF;
    }

    public AdvPositionList getBookShelfBanner() {
        return bookShelfBanner;
    }

    public void setBookShelfBanner(AdvPositionList bookShelfBanner) {
        this.bookShelfBanner = bookShelfBanner;
    }

    public AdvPositionList getChapterContent() {
        return chapterContent;
    }

    public void setChapterContent(AdvPositionList chapterContent) {
        this.chapterContent = chapterContent;
    }

    public AdvPositionList getBookSearch_result() {
        return bookSearch_result;
    }

    public void setBookSearch_result(AdvPositionList bookSearch_result) {
        this.bookSearch_result = bookSearch_result;
    }

    public AdvPositionList getReadTopBanner() {
        return readTopBanner;
    }

    public void setReadTopBanner(AdvPositionList readTopBanner) {
        this.readTopBanner = readTopBanner;
    }

    public AdvPositionList getBookListAd() {
        return bookListAd;
    }

    public void setBookListAd(AdvPositionList bookListAd) {
        this.bookListAd = bookListAd;
    }

    public AdvPositionList getWelfareVideo() {
        return welfareVideo;
    }

    public AdvPositionList getSignVideo() {
        return signVideo;
    }

    public void setSignVideo(AdvPositionList signVideo) {
        this.signVideo = signVideo;
    }

    public void setWelfareVideo(AdvPositionList welfareVideo) {
        this.welfareVideo = welfareVideo;
    }

    /**
     * Fills all 25 placement fields with a new, empty AdvPositionList each, so no getter returns
     * null. A calc on any of them then yields Adv_Type.none. updateTime is not set, so isValid is
     * false for the result.
     */
    public static AdvConfigs getEmptyInstance(){
        AdvConfigs advConfigs=new AdvConfigs();
        advConfigs.setKaiPin(new AdvPositionList());
        advConfigs.setKaiPin2(new AdvPositionList());
        advConfigs.setKaiPin3(new AdvPositionList());
        advConfigs.setVideoPage(new AdvPositionList());
        advConfigs.setVideoPageC2C(new AdvPositionList());
        advConfigs.setImagePageC2C(new AdvPositionList());
        advConfigs.setVideoReward(new AdvPositionList());
        advConfigs.setVideoFreeReadReward(new AdvPositionList());
        advConfigs.setBanner(new AdvPositionList());
        advConfigs.setReadTopBanner(new AdvPositionList());
        advConfigs.setChapterEnd(new AdvPositionList());
        advConfigs.setPage(new AdvPositionList());
        advConfigs.setChapterContent(new AdvPositionList());
        advConfigs.setBookShelfBanner(new AdvPositionList());
        advConfigs.setBookShelfMF(new AdvPositionList());
        advConfigs.setBookShelfBD(new AdvPositionList());
        advConfigs.setBookCity_banner(new AdvPositionList());
        advConfigs.setBookCity_card(new AdvPositionList());
        advConfigs.setBookCity_notice(new AdvPositionList());
        advConfigs.setBookDetail(new AdvPositionList());
        advConfigs.setBookSearch_result(new AdvPositionList());
        advConfigs.setBookListAd(new AdvPositionList());
        advConfigs.setWelfareVideo(new AdvPositionList());
        advConfigs.setSignVideo(new AdvPositionList());
        advConfigs.setReadFullScreenVideo(new AdvPositionList());
        return  advConfigs;
    }

    public AdvPositionList getKaiPin2() {
        return kaiPin2;
    }

    public void setKaiPin2(AdvPositionList kaiPin2) {
        this.kaiPin2 = kaiPin2;
    }

    public AdvPositionList getVideoPage() {
        return videoPage;
    }

    public void setVideoPage(AdvPositionList videoPage) {
        this.videoPage = videoPage;
    }

    public AdvPositionList getVideoReward() {
        return videoReward;
    }

    public AdvPositionList getVideoFreeReadReward() {
        return videoFreeReadReward;
    }

    public void setVideoFreeReadReward(AdvPositionList videoFreeReadReward) {
        this.videoFreeReadReward = videoFreeReadReward;
    }

    public void setVideoReward(AdvPositionList videoReward) {
        this.videoReward = videoReward;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Needs a positive value and at least ten decimal digits. The smallest passing value is
     * 1000000000, while 999999999 has nine digits and fails. The positive check also matters
     * because -123456789 prints as ten characters, counting the minus sign, yet must be rejected.
     */
    public boolean isValid(){
        return updateTime>0 && String.valueOf(updateTime).length()>=10;
    }

    /**
     * 按书架广告位的配置随机选取广告
     */
    public static AdvPositionList.AdvResult getAdvTypeByBookShelf(){
        // When no config has been stored, the result is the same empty AdvResult (Adv_Type.none,
        // null position) that calc gives for an empty list.
        AdvConfigs advConfigs= AppPreferences.getAdvertConfig();
        if(advConfigs==null){
            return AdvPositionList.AdvResult.empty();
        }
        // Only the bookShelfMF placement is consulted here; bookShelfBD and bookShelfBanner are
        // not.
        AdvPositionList bookShelfMF=advConfigs.getBookShelfMF();
        // bookShelfMF is dereferenced without a null check, so the stored config must carry that
        // placement. Configs built by getEmptyInstance always do.
        return bookShelfMF.calc();
    }

    public AdvPositionList getVideoPageC2C() {
        return videoPageC2C;
    }

    public void setVideoPageC2C(AdvPositionList videoPageC2C) {
        this.videoPageC2C = videoPageC2C;
    }

    public AdvPositionList getImagePageC2C() {
        return imagePageC2C;
    }

    public void setImagePageC2C(AdvPositionList imagePageC2C) {
        this.imagePageC2C = imagePageC2C;
    }

    public AdvPositionList getKaiPin3() {
        return kaiPin3;
    }

    public void setKaiPin3(AdvPositionList kaiPin3) {
        this.kaiPin3 = kaiPin3;
    }

    public AdvPositionList getReadFullScreenVideo() {
        return readFullScreenVideo;
    }

    public void setReadFullScreenVideo(AdvPositionList readFullScreenVideo) {
        this.readFullScreenVideo = readFullScreenVideo;
    }
}
