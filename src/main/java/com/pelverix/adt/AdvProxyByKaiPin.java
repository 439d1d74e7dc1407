/*
 * Merges the full-screen and half-screen splash position lists from the stored config into one
 * list and lets the parent pick from it by weight. The constructor stores the page callback and
 * runs prepare right away, so isInited tells the caller whether a splash ad was chosen before load
 * is called.
 */
package com.pelverix.adt;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import ads.AdvConfigs;
import ads.AdvPosition;
import ads.AdvPositionList;

import analytics.PageName;

import com.pelverix.util.AppPreferences;
import com.yq.adt.ADCallback;
import com.yq.adt.ADFactory;
import com.yq.adt.ADRunnable;
import com.yq.adt.ADUtil;
import com.yq.adt.Adv_Type;

import java.util.List;
import java.util.Map;

/**
 * 开屏广告代理：全屏与半屏开屏广告位中按权重选一个，广告显示在 container 中，skipView 为跳过按钮。
 * 回调的 model 带上开屏大小(KP_AD_SIZE_TYPE_KEY)和页面给的额外参数
 */
public class AdvProxyByKaiPin extends AdvProxy {

    private final ViewGroup container;

    private final TextView skipView;

    private Map<String, String> extraMap;

    public AdvProxyByKaiPin(Activity activity, ADCallback callback, ViewGroup container, TextView skipView) {
        super(activity, null, PageName.kai_pin);
        this.container = container;
        this.skipView = skipView;
        setCallback(callback);
        // The result is ignored here; load calls prepare again and, if there is still nothing,
        // reports the failure through the callback.
        prepare();
    }

    /** 是否选出了开屏广告 */
    public boolean isInited() {
        return adRunnable != null;
    }

    public void setExtraMap(Map<String, String> extraMap) {
        this.extraMap = extraMap;
    }

    @Override
    protected AdvPositionList getAdvPosLst() {
        AdvConfigs advConfigs = AppPreferences.getAdvertConfig();
        if (advConfigs == null) return null;
        // Starts empty, so a config with neither list still returns an empty list rather than
        // null.
        AdvPositionList lst = new AdvPositionList();
        addAll(lst, advConfigs.getKaiPin());
        addAll(lst, advConfigs.getKaiPin3());
        return lst;
    }

    private static void addAll(AdvPositionList to, AdvPositionList from) {
        // A missing list, or one whose entry list is null, adds nothing.
        List<AdvPosition> all = from == null ? null : from.getApLst();
        if (all == null) return;
        for (AdvPosition pos : all) {
            to.addAdvPos(pos);
        }
    }

    @Override
    protected ADRunnable createRunnable(AdvPosition pos, Adv_Type type) {
        ADFactory factory = ADUtil.getFactory();
        if (type == Adv_Type.gdt) return factory.createSplashForGDT(activity, container, skipView, pos.getAppId(), pos.getAdId());
        if (type == Adv_Type.bai_du) return factory.createSplashForBD(activity, container, pos.getAppId(), pos.getAdId());
        if (type == Adv_Type.tt) return factory.createSplashForTT(activity, pos.getAppId(), pos.getAdId(), container);
        return null;
    }

    @Override
    protected void fillExtra(Map<String, String> ext) {
        // Present, fail and click models get the chosen position's size type first and the page's
        // extras after it, so a page extra with the same key overwrites the size type.
        if (advPos != null) ext.put("KP_AD_SIZE_TYPE_KEY", advPos.getKpTypeDesc());
        if (extraMap != null) ext.putAll(extraMap);
    }
}
