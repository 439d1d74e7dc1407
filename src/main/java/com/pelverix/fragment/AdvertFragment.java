/*
 * Shows one advert image inside a pager-style fragment and routes advert taps to the matching
 * screen. The host sets the advert with setAdvert before the view is created, because
 * onViewCreated starts the first image load. Reloads happen when the page becomes visible again
 * and its bitmap is gone, and onDestroyView recycles the bitmap. Clicks go to the static
 * handleAdvertClick, which other callers can use with any Context. It reads the advert's click
 * string as either a bare keyword or a "flag:value" pair, logs analytics, and starts an activity
 * or shows a dialog.
 */
package com.pelverix.fragment;

import commonutil.StringUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import app.download.CoverLoadTask;

import com.core.sdk.core.BaseFragment;
import com.pelverix.R;
import com.pelverix.activity.BarHasSharedWebActivity;
import com.pelverix.activity.BookClubSpecialActivity;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.HotActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.PersonalityRecommendListActivity;
import com.pelverix.activity.R1Activity;
import com.pelverix.activity.RecommendBookListActivity;
import com.pelverix.activity.SpecialBookDetailsActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Advert;
import com.pelverix.model.CategoryTab;
import com.pelverix.model.RankInfo;
import com.pelverix.model.SeriesInfo;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.PathUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import roboguice.inject.InjectView;
import dialog.ConfirmDialog;

public class AdvertFragment extends BaseFragment implements View.OnClickListener {

    @InjectView(R.id.fg_advert_iv)
    ImageView advertImage;
    /**
     * Set through setAdvert; while it is null, loadImage and handleAdvertClick both return without
     * doing anything.
     */
    Advert advert;
    /**
     * The bitmap shown in advertImage, owned by this fragment so it can be recycled when replaced
     * or when the view is destroyed.
     */
    private Bitmap advertBitmap = null;
    /**
     * Set in the task's onPreExecute and cleared in onFinally, so a visibility change during a
     * load does not start a second task.
     */
    boolean loading = false;

    public void setAdvert(Advert advert) {
        this.advert = advert;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        advertImage.setOnClickListener(this);
        this.loadImage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The image is cleared before recycling so the ImageView never tries to draw a recycled
        // bitmap.
        if (advertBitmap != null) {
            advertImage.setImageBitmap(null);
            advertBitmap.recycle();
            advertBitmap = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {// 可见
            // The bitmap is null before the first load completes and after onDestroyView, so
            // coming back into view reloads it from the cache path or the URL.
            if (advertBitmap == null || advertBitmap.isRecycled()) {
                loadImage();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == advertImage) {
            handleAdvertClick(advert, getActivity());
        }
    }

    /**
     * CoverLoadTask gets both the remote cover URL and a local cache path built from the advert.
     */
    private void loadImage() {
        if (advert == null) {
            return;
        }
        if (loading) {
            return;
        }
        String url = advert.getCoverUrl();
        String localPath = PathUtil.getAdvCachePath(advert);

        new CoverLoadTask(getActivity(), url, localPath) {
            @Override
            protected void onPreExecute() throws Exception {
                loading = true;
            }

            @Override
            protected void onSuccess(Bitmap t) throws Exception {
                super.onSuccess(t);
                advertImage.setImageBitmap(t);
                // The previous bitmap is recycled only after the view has switched to the new one.
                if (advertBitmap != null) {
                    advertBitmap.recycle();
                    advertBitmap = null;
                }
                advertBitmap = t;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loading = false;
            }
        }.execute();
    }

    private static void openBookStore (Context activity) {
        if (AppPreferences.getUmengConfig().getA1_intent() == 1) {
            activity.startActivity(PersonalityRecommendListActivity.createIntent(activity));
        } else {
            activity.startActivity(BarHasSharedWebActivity.createIntent(activity, "", "https://bookshop.example/webapp/page/personal-bookshop.html?hostsdk=fullscreen", false));
        }
    }

    /**
     * Two forms are accepted. A click string with no colon is a keyword, and unknown keywords do
     * nothing. Otherwise it is split at the first colon into flag and value. For example, "bookid:
     * 123" gives flag "bookid" and value "123".
     */
    public static void handleAdvertClick(Advert advert, Context activity) {
        if (advert == null) return;
        String linkUrl = advert.getClickUrl();
        String title = advert.getTitle();
        // A title such as "tag:::Summer Sale" becomes "Summer Sale". Without a second part, the
        // title is kept whole.
        if (title != null && title.contains(":::")) {
            String[] ss = title.split(":::");
            if (ss.length > 1) {
                title = ss[1];
            }
        }
        // A blank click string ends here, before the analytics event is sent.
        if(linkUrl == null || linkUrl.trim().length() == 0){
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        // The event is labelled with the title, or with the click URL when the title is empty.
        param.put("title", StringUtil.isNotEmpty(title)?title:linkUrl);
        MobclickAgent.onEventValue(SupperApplication.getInstance(), "ADVERT_CLICK_COUNT_CALC", param, 1);

        // Only this branch trims before matching, and each keyword is compared case-sensitively.
        if (!linkUrl.contains(":")) {
            linkUrl = linkUrl.trim();
            if (linkUrl.equals("recharge")) {
                activity.startActivity(R1Activity.createIntent(activity,"焦点图"));
                return;
            }
            if (linkUrl.equals("book_store")){
                openBookStore(activity);
                return;
            }
            if (linkUrl.equals("shortage_of_book")){
                activity.startActivity(BookClubSpecialActivity.createSeekIntent(activity, "书荒互助区"));
                return;
            }
            // Each keyword maps to a category tab id: man 1, woman 2, publish 22, free 3. Zero
            // means no tab matched, and nothing is opened.
            int openTabById = 0;
            if("man".equals(linkUrl)){
                openTabById = 1;
            }else if("woman".equals(linkUrl)){
                openTabById = 2;
            }else if("publish".equals(linkUrl)){
                openTabById = 22;
            }else if("free".equals(linkUrl)){
                openTabById = 3;
            }
            if(openTabById>0){
                SparseArray<CategoryTab> idTypeArray   = new SparseArray<CategoryTab>();
                CategoryTab female  = new CategoryTab(2, "女频");
                CategoryTab male    = new CategoryTab(1, "男频");
                CategoryTab publish = new CategoryTab(22, "出版");
                CategoryTab gift    = new CategoryTab(3, "免费");

                idTypeArray.put(female.getID() , female);
                idTypeArray.put(male.getID()   , male);
                idTypeArray.put(publish.getID(), publish);
                idTypeArray.put(gift.getID()   , gift);
                // The tab name is looked up by the same id, so every id assigned above needs an
                // entry in this array.
                activity.startActivity(HotActivity.createIntent(activity, openTabById, idTypeArray.get(openTabById).getName()));
            }
            return;
        }
        // A from value of 1 marks a push-originated advert. Only the bookid, updateBookId, series
        // and http(s) branches send the extra push event.
        boolean isFromUPush = advert.getFrom() == 1;
        // 推送统计
        HashMap<String, String> uPushParam = new HashMap<>();
        try {
            String[] ss = linkUrl.split(":", 2);
            String flag = ss[0];
            linkUrl = ss[1].trim();

            if ("bookid".equalsIgnoreCase(flag)) {
                activity.startActivity(BookDetailsActivity.createIntent(activity, linkUrl, "书籍详情", AdvertFragment.class.getSimpleName()));
                if(isFromUPush) {
                    uPushParam.put("Push_OpenBook", linkUrl);
                    DroidUtil.reportEventWithParams(activity, "Push_OpenBook", uPushParam);
                }
            } else if ("updateBookId".equals(flag)) {
                activity.startActivity(BookDetailsActivity.createIntent(activity, linkUrl, true, AdvertFragment.class.getSimpleName()));
                if(isFromUPush) {
                    uPushParam.put("Push_OpenUpdateBook", linkUrl);
                    DroidUtil.reportEventWithParams(activity, "Push_OpenUpdateBook", uPushParam);
                }
            }else if ("series".equalsIgnoreCase(flag)||"seriesid".equalsIgnoreCase(flag)) {
                SeriesInfo info = new SeriesInfo();
                info.setImageUrl(null);
                info.setSeriesID(linkUrl);
                info.setSeriesName(title);
                activity.startActivity(SpecialBookDetailsActivity.createIntent(activity, info));
                if(isFromUPush) {
                    uPushParam.put("Push_OpenSeries", linkUrl);
                    DroidUtil.reportEventWithParams(activity, "Push_OpenSeries", uPushParam);
                }
            } else if ("http".equalsIgnoreCase(flag) || "https".equalsIgnoreCase(flag)) {
                String scheme = flag+"://";
                // The last four characters decide whether this is an APK download. A value shorter
                // than four characters throws, and the outer catch swallows it.
                String ext = linkUrl.substring(linkUrl.length() - 4);
                if (ext.equalsIgnoreCase(".apk")) {
                    final String fLinkUrl = linkUrl;
                    final String fScheme = scheme;
                    final String fileName = StringUtil.getFileName(linkUrl);
                    // The confirm dialog needs an Activity, so with any other Context an APK link
                    // does nothing, although the push event below is still sent.
                    if (activity instanceof Activity) {
                        SupperActivity.showConfirmDialog((Activity) activity, "提示", "是否要下载" + title, null, new ConfirmDialog.DialogCallback() {

                            @Override
                            public void onOK(Bundle bundle) {

                                MainActivity.downloadApk(fScheme + fLinkUrl, fileName);
                            }

                            @Override
                            public void onCancel(Bundle bundle) {

                            }
                        });
                    }
                }else {
                    activity.startActivity(BarHasSharedWebActivity.createIntent(activity, title, linkUrl, false, scheme));
                }
                if(isFromUPush) {
                    uPushParam.put("Push_OpenURL", linkUrl);
                    DroidUtil.reportEventWithParams(activity, "Push_OpenURL", uPushParam);
                }
            } else if ("partnerid".equalsIgnoreCase(flag)) {
                activity.startActivity(BookListActivity.partnerIntent(activity, linkUrl, title));
            } else if ("itunesid".equalsIgnoreCase(flag)) {
                // no action for itunesid
            } else if ("activity".equalsIgnoreCase(flag)) {
                if ("NewBook".equalsIgnoreCase(linkUrl)) {
                    RankInfo rankInfo = new RankInfo();
                    rankInfo.setID("new");
                    rankInfo.setIsServices("1");
                    rankInfo.setRankName("最新上架");
                    activity.startActivity(BookListActivity.rankIntent(activity, rankInfo));
                } else if ("Recommended".equalsIgnoreCase(linkUrl)) {
                    activity.startActivity(RecommendBookListActivity.createIntent(activity));
                } else if ("FreeBook".equalsIgnoreCase(linkUrl)) {
                    BookHotFragment.sendHobbyChangedEvents();
                } else if ("Notice".equalsIgnoreCase(linkUrl)) {
                    if (activity instanceof Activity) {
                        SupperActivity.showMessageDialog((Activity) activity, "公告", title, "确定", null, null);
                    }
                } else if ("sign".equalsIgnoreCase(linkUrl.trim())) {
                    // no action for sign
                } else if ("recharge".equalsIgnoreCase(linkUrl.trim())) {
                    activity.startActivity(R1Activity.createIntent(activity, "焦点图"));
                } else {
                    try {
                        // Any other value is treated as a fully qualified activity class name and
                        // started by reflection. An unknown name is only logged.
                        Class<?> cls = Class.forName(linkUrl);
                        Intent it = new Intent(activity, cls);
                        activity.startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_advert;
    }
}
