/*
 * Turns a list of ad configs into per-slot AdvPosition lists inside an AdvConfigs, and also
 * exposes an on/off result and promo items. toAdvPosResult walks the configs once. It maps each
 * numeric ad source to an Adv_Type name and each numeric position code to one of the AdvConfigs
 * slot lists, appending through bindValue. After the loop it may add one more tt entry to the
 * full-screen video slot when BookReadingActivityNew.loadHuoDongPromo() returns true. isResult
 * reads the isOpen and isShow flags together, and setResult writes them together.
 */
package ads;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.model.PromoItem;
import com.yq.adt.ADStyle;
import com.yq.adt.Adv_Type;

import java.io.Serializable;
import java.util.List;

public class AdPosConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean isOpen;

    private boolean isShow;

    private List<AdConfig> configs;

    private List<PromoItem> operateAds;

    /**
     * True only when both flags are true, so after setResult(x) it returns x.
     */
    public boolean isResult()
    {
        return isShow && isOpen;
    }

    /**
     * Writes the same value into both flags, so this one call fully decides what isResult returns.
     */
    public void setResult(boolean isOpen)
    {
        this.isOpen = isOpen;
        this.isShow = isOpen;
    }

    /**
     * 将广告配置按广告位归类，没有配置时返回 null
     */
    public AdvConfigs toAdvPosResult()
    {
        // Null and empty input both yield null rather than an empty AdvConfigs, so callers must
        // null-check. This early return also skips the promo entry added after the loop.
        if (this.configs == null || this.configs.size() == 0)
            return null;
        AdvConfigs localAdvConfigs = AdvConfigs.getEmptyInstance();

        for (AdConfig adConfig : this.configs)
        {
            AdvPosition advPosition;
            // Sources other than 0, 1 and 2 keep the none type name instead of failing.
            String advTypeName = Adv_Type.none.name();

            if (adConfig.getAdSource() == 0)// 0:gdt
            {
                advTypeName = Adv_Type.gdt.name();
            }
            else if (adConfig.getAdSource() == 1)// 1:baidu
            {
                advTypeName = Adv_Type.bai_du.name();
            }
            else if (adConfig.getAdSource() == 2)// 2:tt
            {
                advTypeName = Adv_Type.tt.name();
            }
            // The constructor takes, in order, weight, appId, adId, type name and pri. The object
            // is built before the open check, so a closed config still creates one that is then
            // dropped.
            advPosition = new AdvPosition(adConfig.getWeight(), adConfig.getAppId(), adConfig.getAdId(), advTypeName,
                    adConfig.getPri());

            // Closed configs are skipped here, so they never reach any slot list.
            if (!adConfig.isOpen())
                continue;
            // Each position code picks exactly one slot list. Codes with no branch below, such as
            // 15, 16 or 23, match nothing, and their entry is silently dropped.
            if (adConfig.getAdPosition() == 0)
            {
                // Splash code 0 is tagged with size type 1, while code 35 goes to a separate list
                // with size type 3.
                advPosition.setKpSizeType(1);
                bindValue(adConfig, localAdvConfigs.getKaiPin(), advPosition);
            }
            else if (adConfig.getAdPosition() == 1)
            {
                bindValue(adConfig, localAdvConfigs.getBanner(), advPosition);
            }
            else if (adConfig.getAdPosition() == 2)
            {
                bindValue(adConfig, localAdvConfigs.getChapterEnd(), advPosition);
            }
            else if (adConfig.getAdPosition() == 3)
            {
                bindValue(adConfig, localAdvConfigs.getImagePageC2C(), advPosition);
            }
            else if (adConfig.getAdPosition() == 4)
            {
                bindValue(adConfig, localAdvConfigs.getChapterContent(), advPosition);
            }
            else if (adConfig.getAdPosition() == 5)
            {
                bindValue(adConfig, localAdvConfigs.getBookShelfBD(), advPosition);
            }
            else if (adConfig.getAdPosition() == 6)
            {
                bindValue(adConfig, localAdvConfigs.getBookShelfMF(), advPosition);
            }
            else if (adConfig.getAdPosition() == 7)
            {
                bindValue(adConfig, localAdvConfigs.getBookShelfBanner(), advPosition);
            }
            else if (adConfig.getAdPosition() == 8)
            {
                bindValue(adConfig, localAdvConfigs.getBookCity_banner(), advPosition);
            }
            else if (adConfig.getAdPosition() == 9)
            {
                bindValue(adConfig, localAdvConfigs.getBookCity_notice(), advPosition);
            }
            else if (adConfig.getAdPosition() == 10)
            {
                bindValue(adConfig, localAdvConfigs.getBookCity_card(), advPosition);
            }
            else if (adConfig.getAdPosition() == 11)
            {
                bindValue(adConfig, localAdvConfigs.getBookDetail(), advPosition);
            }
            else if (adConfig.getAdPosition() == 12)
            {
                bindValue(adConfig, localAdvConfigs.getReadTopBanner(), advPosition);
            }
            else if (adConfig.getAdPosition() == 13)
            {
                bindValue(adConfig, localAdvConfigs.getBookListAd(), advPosition);
            }
            else if (adConfig.getAdPosition() == 14)
            {
                bindValue(adConfig, localAdvConfigs.getBookSearch_result(), advPosition);
            }
            else if (adConfig.getAdPosition() == 17)
            {
                // Codes 17 and 27 share the getPage list. Only the ADStyle set here tells them
                // apart: horizontal for 17, vertical for 27. Anything reading that list must check
                // the style.
                advPosition.setAdStyle(ADStyle.READER_PAGE_HORIZONTAL);
                bindValue(adConfig, localAdvConfigs.getPage(), advPosition);
            }
            else if (adConfig.getAdPosition() == 18)
            {
                bindValue(adConfig, localAdvConfigs.getVideoPage(), advPosition);
            }
            else if (adConfig.getAdPosition() == 19)
            {
                bindValue(adConfig, localAdvConfigs.getVideoReward(), advPosition);
            }
            else if (adConfig.getAdPosition() == 20)
            {
                bindValue(adConfig, localAdvConfigs.getKaiPin2(), advPosition);
            }
            else if (adConfig.getAdPosition() == 21)
            {
                bindValue(adConfig, localAdvConfigs.getVideoFreeReadReward(), advPosition);
            }
            else if (adConfig.getAdPosition() == 22)
            {
                bindValue(adConfig, localAdvConfigs.getVideoPageC2C(), advPosition);
            }
            else if (adConfig.getAdPosition() == 24)
            {
                bindValue(adConfig, localAdvConfigs.getWelfareVideo(), advPosition);
            }
            else if (adConfig.getAdPosition() == 28)
            {
                bindValue(adConfig, localAdvConfigs.getSignVideo(), advPosition);
            }
            else if (adConfig.getAdPosition() == 27)
            {
                advPosition.setAdStyle(ADStyle.READER_PAGE_VERTICAL);
                bindValue(adConfig, localAdvConfigs.getPage(), advPosition);
            }
            else if (adConfig.getAdPosition() == 34)
            {
                bindValue(adConfig, localAdvConfigs.getReadFullScreenVideo(), advPosition);
            }

            else if (adConfig.getAdPosition() == 35)
            {
                advPosition.setKpSizeType(3);
                bindValue(adConfig, localAdvConfigs.getKaiPin3(), advPosition);
            }
        }

        // Reached only when configs was non-empty. Example: two open configs with code 34 plus an
        // active promo give three entries in the full-screen video list.
        if (BookReadingActivityNew.loadHuoDongPromo())
        {
            String tt_appId = "TT_APP_ID", tt_readfullspot = "TT_AD_SLOT_ID";
            // Uses the same argument slots as above, giving weight 555 and pri 65536 with the tt
            // type name.
            AdvPosition advPosition = new AdvPosition(555, tt_appId, tt_readfullspot, Adv_Type.tt.name(), 65536);
            bindValue(null, localAdvConfigs.getReadFullScreenVideo(), advPosition);
        }

        return localAdvConfigs;
    }

    /**
     * Appends advPosition to the end of the given list, so entries keep their config order within
     * each slot.
     */
    private void bindValue(AdConfig adConfig, AdvPositionList positionList, AdvPosition advPosition)
    {
        positionList.addAdvPos(advPosition);
    }

    /**
     * Returns the stored list itself, which stays null until it is filled in.
     */
    public List<PromoItem> getOperateAds()
    {
        return operateAds;
    }

}
