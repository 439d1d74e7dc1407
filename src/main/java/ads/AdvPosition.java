/*
 * Serializable description of one ad slot candidate: weight, app and ad identifiers, an ad type
 * name, priority, style and splash size type. isValid decides whether AdvPositionList.addAdvPos
 * will accept it, and getKpTypeDesc turns the size code into a label.
 */
package ads;

import commonutil.StringUtil;

import java.io.Serializable;

/***
 * 广告位实体
 */
public class AdvPosition implements Serializable{
    private static final long serialVersionUID = 1L;
    private int weight;// 权重
    private String appId;// 广告所属的appId
    private String adId;// 广告ID
    private String adv_type_name;
    private int pri;
    private int adStyle;
    private int kpSizeType;// 开屏广告大小类型: 1.全屏, 2.组装, 3.半屏
    public int getPri() {
        return pri;
    }

    public int getWeight() {
        return weight;
    }

    public String getAppId() {
        return appId;
    }

    public String getAdId() {
        return adId;
    }

    public AdvPosition() {
    }

    /**
     * adStyle and kpSizeType are not set here and stay 0, so getKpTypeDesc reports "unknown" until
     * setKpSizeType is called.
     */
    public AdvPosition(int weight, String appId, String adId,String adv_type_name,int pri) {
        super();
        this.weight = weight;
        this.appId = appId;
        this.adId = adId;
        this.adv_type_name = adv_type_name;
        this.pri=pri;
    }

    /**
     * Requires both identifiers to be non-empty under StringUtil and a weight of at least 1.
     * Because addAdvPos drops entries that fail, weights of zero or below never reach calc's total
     * through that path.
     */
    public boolean isValid() {
        return StringUtil.isNotEmpty(appId) && StringUtil.isNotEmpty(adId) && weight > 0;
    }

    public String getAdv_type_name() {
        return adv_type_name;
    }

    public int getAdStyle() {
        return adStyle;
    }

    public void setAdStyle(int adStyle) {
        this.adStyle = adStyle;
    }

    /**
     * Any code other than 1, 2 or 3, including the default 0, falls through to "unknown".
     */
    public String getKpTypeDesc(){
        String kpTypeDesc="unknown";

        if(kpSizeType==1){
            kpTypeDesc="全屏";
        }else if(kpSizeType==2){
            kpTypeDesc="组装";
        }else if(kpSizeType==3){
            kpTypeDesc="半屏";
        }
        return kpTypeDesc;
    }

    public int getKpSizeType() {
        return kpSizeType;
    }

    public void setKpSizeType(int kpSizeType) {
        this.kpSizeType = kpSizeType;
    }
}
