/*
 * Serializable list item for one VIP purchase option: a level ID and name, a day count, a gold
 * count, and original and current prices. When no name is set, a display name is built from the
 * day count. cloneSelf produces a copy built from the numeric fields only.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import commonutil.StringUtil;
import java.io.Serializable;

/**
 * @Description  VIP条目信息项    <br/>
 */
public class VipRechargeItem implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    public VipRechargeItem() {
    }

    public VipRechargeItem(int dayNum, int coinNum, float newPrice, float oldPrice) {
        // Delegates with a null level ID.
        this(null,dayNum,coinNum,newPrice,oldPrice);
    }

    public VipRechargeItem(String levelId, int dayNum, int coinNum, float newPrice, float oldPrice) {
        this.levelId = levelId;
        this.dayNum = dayNum;
        // The coinNum argument is stored as goldNum.
        this.goldNum = coinNum;
        this.newPrice = newPrice;
        this.oldPrice = oldPrice;
    }

    private String levelName;

    /**
     * 条目ID
     */
    private String levelId;

    /**
     * 项描述的天数
     */
    private int dayNum;

    /**
     * 项描述的金币数
     */
    private int goldNum;

    /**
     * 条目原价
     */
    private float oldPrice;

    /**
     * 条目当前购买价格
     */
    private float newPrice;

    public String getLevelId() {
        return levelId;
    }



    public String getLevelName() {
        if (StringUtil.isEmpty(levelName)) {
            // A blank name with dayNum 0 gives a fixed label; otherwise months use integer
            // division, so 90 days gives 3 and 45 days gives 1, followed by a fixed suffix.
            return dayNum==0?"\u8fde\u7eed\u5305\u6708":(dayNum/30)+"\u4e2a\u6708";
        }
        return levelName;
    }

    public int getDayNum() {
        return dayNum;
    }

    public int getGoldNum() {
        return goldNum;
    }

    public float getOldPrice() {
        return oldPrice;
    }

    public float getNewPrice() {
        return newPrice;
    }

    public VipRechargeItem cloneSelf(){
        // Goes through the four-argument constructor, so the copy has a null level ID and no level
        // name, and its getLevelName falls back to the day-based label.
        return new VipRechargeItem(this.dayNum,this.goldNum,this.newPrice,this.oldPrice);
    }
}
