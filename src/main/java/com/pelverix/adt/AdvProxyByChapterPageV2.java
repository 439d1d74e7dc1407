/*
 * Keeps only the chapter-page positions whose ad style equals accept_ad_style, takes the one
 * sortLst ranks first, and builds a gdt, bai_du or tt page ad for it. Each ad entity fetched
 * through getAdvertEntity is mapped by its UUID key to the runnable that made it, so callers can
 * look up the runnable for an entity.
 */
package com.pelverix.adt;

import android.app.Activity;

import ads.AdvConfigs;
import ads.AdvPosition;
import ads.AdvPositionList;

import analytics.PageName;

import com.pelverix.util.AppPreferences;
import com.yq.adt.ADFactory;
import com.yq.adt.ADRunnable;
import com.yq.adt.ADUtil;
import com.yq.adt.Adv_Type;
import com.yq.adt.NativeAdResponse;

import commonutil.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 章节插屏广告代理：只取广告样式为 accept_ad_style 的广告位，选优先级最高的一个；
 * 记下每个广告实体由哪个广告产生
 */
public class AdvProxyByChapterPageV2 extends AdvProxy {

    private final int accept_ad_style;

    /**
     * Keyed by NativeAdResponse UUID; no entry is ever removed, and a repeated UUID overwrites the
     * earlier runnable.
     */
    private final Map<String, ADRunnable> narRunnables = new HashMap<>();

    public AdvProxyByChapterPageV2(Activity activity, String adName, PageName pageName, int acceptAdStyle) {
        super(activity, adName, pageName);
        this.accept_ad_style = acceptAdStyle;
    }

    public int getAccept_ad_style() {
        return accept_ad_style;
    }

    /** 当前广告位的优先级，还没有选出广告位时为 null */
    public String getCur_adv_pri() {
        return advPos == null ? null : String.valueOf(advPos.getPri());
    }

    public ADRunnable getAdRunnableByNarUUID(String uuid) {
        return narRunnables.get(uuid);
    }

    /** 章节插屏的广告位中样式相符的部分 */
    @Override
    protected AdvPositionList getAdvPosLst() {
        AdvConfigs advConfigs = AppPreferences.getAdvertConfig();
        // No config, or no page section, gives null, which prepare logs as no adv position.
        if (advConfigs == null || advConfigs.getPage() == null) return null;
        List<AdvPosition> all = advConfigs.getPage().getApLst();
        if (all == null) return null;
        // A config with no matching style still yields a list, just an empty one.
        AdvPositionList lst = new AdvPositionList();
        for (AdvPosition pos : all) {
            if (pos.getAdStyle() == accept_ad_style) lst.addAdvPos(pos);
        }
        return lst;
    }

    @Override
    protected AdvPosition pickAdvPos(AdvPositionList lst) {
        List<AdvPosition> all = lst.getAdvPosList();
        if (all == null) return null;
        // Takes whatever sortLst puts first instead of the parent's weighted draw through calc().
        return AdvPositionList.sortLst(all).get(0);
    }

    @Override
    protected ADRunnable createRunnable(AdvPosition pos, Adv_Type type) {
        ADFactory factory = ADUtil.getFactory();
        if (type == Adv_Type.gdt) return factory.createPageForGDT(activity, pos.getAppId(), pos.getAdId());
        if (type == Adv_Type.bai_du) return factory.createPageForBD(activity, pos.getAppId(), pos.getAdId());
        if (type == Adv_Type.tt) return factory.createPageForTT(activity, pos.getAppId(), pos.getAdId());
        return null;
    }

    @Override
    public NativeAdResponse getAdvertEntity(String tag, Object obj) {
        NativeAdResponse nar = super.getAdvertEntity(tag, obj);
        // Entities without a UUID key are returned but not recorded.
        if (nar != null && StringUtil.isNotEmpty(nar.getUuidKey())) {
            narRunnables.put(nar.getUuidKey(), adRunnable);
        }
        return nar;
    }
}
