/*
 * Offers a self-run ad built from a given list of promo items through the ADRunnable interface.
 * getAdvertEntity picks one item and wraps its name and image URL in a NativeAdResponse.
 * getAdvertEntityView maps that response back to its item by image URL and builds a clickable
 * ImageView for it. show reports the impression, and clicks report and then open the item's
 * landing page. Both reports go to the callback from setCallback until destroy clears it. load and
 * reload do nothing because the items are supplied up front.
 */
package com.pelverix.adt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.model.PromoItem;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.Adv_Type;
import com.yq.adt.NativeAdResponse;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.PresentModel;

import java.util.List;

/**
 * 阅读插屏的运营广告：每次按权重选一张配置的图片，点击打开它的落地页
 */
public class ReaderPageForSelf implements ADRunnable {

    private final Activity activity;

    /**
     * Candidates for every pick, also searched by image URL to find an item again; when two items
     * share an image URL, the first one in the list wins.
     */
    private final List<PromoItem> items;

    /**
     * Set by setCallback and cleared by destroy; every use checks for null, so a click after
     * destroy still opens the landing page but reports nothing.
     */
    private ADCallback callback;

    public ReaderPageForSelf(Activity activity, List<PromoItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void load() {
    }

    @Override
    public void reload() {
    }

    @Override
    public NativeAdResponse getAdvertEntity(String tag, Object obj) {
        // A null pick means no ad is offered this time.
        PromoItem item = BookReadingActivityNew.pickWeightedAd(items);
        if (item == null) return null;
        NativeAdResponse nar = new NativeAdResponse();
        nar.setAdId(item.getName());
        nar.setImageUrl(item.getImg());
        return nar;
    }

    private PromoItem findItem(NativeAdResponse nar) {
        if (nar == null || nar.getImageUrl() == null) return null;
        for (PromoItem item : items) {
            if (nar.getImageUrl().equals(item.getImg())) return item;
        }
        return null;
    }

    @Override
    public View getAdvertEntityView(View parent, final NativeAdResponse nar) {
        // The response carries only the name and image URL, so the item is found again by its
        // image URL; a response with no URL or one not built from these items gives null and no
        // view.
        final PromoItem item = findItem(nar);
        if (item == null) return null;
        ImageView iv = new ImageView(activity);
        iv.setAdjustViewBounds(true);
        ImageLoaderUtil.displayImage(item.getImg(), iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported before the landing page opens, with the whole item
                // attached as the click model's data.
                if (callback != null) {
                    callback.onAdClick(ClickModel.getInstance(0, 0, nar.getAdId(), Adv_Type.self).setData(item));
                }
                LandRouter.dispatchLand(activity, item.getLand());
            }
        });
        return iv;
    }

    @Override
    public void show(View view, NativeAdResponse nar) {
        // An impression is reported only for a non-null response and only while a callback is set.
        if (callback != null && nar != null) {
            callback.onAdPresent(PresentModel.getInstance(nar.getAdId(), Adv_Type.self));
        }
    }

    @Override
    public void resume(Object obj) {
    }

    @Override
    public void removeAll() {
    }

    @Override
    public void destroy() {
        callback = null;
    }

    @Override
    public void setCallback(ADCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setExtra(Bundle extra) {
    }

    @Override
    public Adv_Type getAdvType() {
        return Adv_Type.self;
    }

    @Override
    public int getDataSize() {
        // A null list counts as zero items.
        return items == null ? 0 : items.size();
    }
}
