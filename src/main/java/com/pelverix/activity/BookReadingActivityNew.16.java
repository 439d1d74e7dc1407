package com.pelverix.activity;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import app.api.ApiClient;
import app.reader.ChapterCallback;
import app.stats.StatUploader;
import commonutil.JsonUtil;
import commonutil.ToastUtil;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.core.PermissionResultListener;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adt.AdvProxyByReadFullScreenVideo;
import com.pelverix.adt.AdvProxyByRewardVideo;
import com.pelverix.adt.AdvProxyByRewardVideoByNoAdv;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.ReaderCallback;
import com.pelverix.fragment.PermissionDialogListener;
import com.pelverix.fragment.PermissionRequestDialog;
import com.pelverix.model.RewardConfig;
import com.pelverix.model.UserInfo;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.AppPreferences;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.Adv_Type;
import com.yq.adt.VideoADCallback;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements ChapterCallback ,
        View.OnClickListener ,
        View.OnTouchListener ,
        AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener,
        ErrorHandler,
        ReaderCallback,
        EasyPermissions.PermissionCallbacks
{

    public static final String TAG                               = BookReadingActivityNew.class.getSimpleName();
    public static final EventScope LOGGER                        = new EventScope(BookReadingActivityNew.class.getName());

    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_title)
    TextView bottomMenuTitle;
    @InjectView(com.pelverix.R.id.layout_reader_progress_chapter_pre)
    View chapterPreView;
    @InjectView(com.pelverix.R.id.layout_reader_bottom_menu_night_tv)
    TextView nightModeText;
    Bitmap readerBitmap;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_page_pre)
    ImageView voicePagePreButton;
    @InjectView(com.pelverix.R.id.layout_reader_yuyin_speaker_1)
    TextView voiceSpeakerText;
    @InjectView(com.pelverix.R.id.act_book_reading_rd_layout_close_iv)
    View closeButton;

    private int remainingRewardCount = 0;

    /**
     * True from a user request until the ad appears, fails, is dismissed or times out.
     */
    private boolean waitingForRewardAd = false;
    private AdvProxyByReadFullScreenVideo fullScreenVideoAd;

    private View                    fullScreenAdView;
    private AdvProxyByRewardVideo rewardVideoAd;

    @InjectView(com.pelverix.R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;
    @InjectView(com.pelverix.R.id.layout_reader_style_seekbar_day)
    SeekBar dayBrightnessSeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_style_seekbar_night)
    SeekBar nightBrightnessSeekBar;
    @InjectView(com.pelverix.R.id.layout_reader_style_font_theme_lv)
    GridView fontThemeGrid;

    FontThemeAdapter fontThemeAdapter;

    private final List<String> buyedBookIds;

    final String[] requiredPermissions;

    /**
     * Set on completion and read when the full-screen video is dismissed.
     */
    private boolean fullScreenVideoCompleted = false;

    /**
     * Time in milliseconds of the last skip, failure or dismissal of the full-screen video.
     */
    public final AtomicLong lastAdSkipTime;

    /**
     * Counts down to the full-screen video, showing the seconds left.
     */
    private class AdCountDownTimer extends CountDownTimer
    {
        AdCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // A tick can arrive after the activity is destroyed. The timer stops there so it never
            // touches released views.
            if (isDestroyed())
            {
                cancel();
                return;
            }
            // Integer division truncates, so 4500 ms left shows as "(4s)".
            String text = String.format(Locale.getDefault(), "(%ds) 后播放一段视频,可手动关闭",
                    millisUntilFinished / 1000);
            adCountdownText.setText(text);
        }

        @Override
        public void onFinish()
        {
            // When the countdown ends, the video plays, or it is skipped if none is ready.
            playFullScreenVideoOrSkip();
        }
    }

    /**
     * Builds the reward video proxy for the given source and preloads it for signed-in users.
     */
    private void loadRewardVideoAd(int videoSource)
    {
        // For source 2, an existing proxy is kept as it is. Any other source replaces
        // rewardVideoAd with a new proxy and callback.
        if (videoSource == 2 && rewardVideoAd!=null)
        {
            return;
        }

        // Without the ad position result no proxy is built, and rewardVideoAd keeps its earlier
        // value, which may be null.
        if (AppPreferences.getAdvPosResult() == null)
        {
            Logger.e("LOG_WATCH_REWARD_VIDEO", "initTTRewardVideoAd(),AdvPosResult is null");
            return;
        }

        Map<String, Object> params = ApiClient.buildDeviceParams();

        params.put("videoSource", videoSource);

        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null)
        {
            params.put("userID", userInfo.getUserID());
        }

        rewardVideoAd = new AdvProxyByRewardVideoByNoAdv(this, "激励视频免广告", PageName.yu_du, params);

        VideoADCallback callback = new VideoADCallback()
        {
            /**
             * 激励视频开始播放
             */
            @Override
            public void onVideoStartPlay(PresentModel pm)
            {
                StatUploader.addToDB(createPageEvent(ActionType.view, buildAdParams("激励视频免广告", "播放视频",
                        pm.getAdId(), Adv_Type.valueOf(pm.getAdvType())), "页面"));
                ActivityHelper.reportEventByName("read_excitation_free_PV");
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdPresent");

                waitingForRewardAd = false;
            }

            /**
             * 激励视频播放完成
             */
            @Override
            public void onVideoPlayComplete(PresentModel pm)
            {
                StatUploader.addToDB(createPageEvent(ActionType.view, buildAdParams("激励视频免广告",
                        "播放完成",pm.getAdId(), Adv_Type.valueOf(pm.getAdvType())), "视频播放完成"));
            }

            /**
             * 激励视频播放完毕，发放免广告时间
             *
             * @param rewardVerify  是否有效
             */
            @Override
            public void onRewardVerify(boolean rewardVerify, PresentModel pm)
            {
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onRewardVerify()");
                // Decremented on every call, whether rewardVerify is true or false.
                remainingRewardCount--;
                long durationMillis = 0;
                RewardConfig rewardConfig = AppPreferences.getReadConfig();
                if (rewardConfig != null)
                {
                    // With 15 minutes configured, this gives 15 * 1000 * 60 = 900000 ms.
                    durationMillis = rewardConfig.getAdMinutes() * 1000 * 60;
                } else
                {
                    // With no config, the default is 15 minutes (900000 ms).
                    durationMillis = 1000 * 60 * 15;
                }

                // The expiry counts from now and replaces any earlier expiry time; it is not added
                // to it.
                long expireTime = System.currentTimeMillis() + durationMillis;

                AppPreferences.incrementNoAdvWatchNum();

                AppPreferences.setNoAdvExpireTimeByLookVideo(expireTime);

                updateReadingState(true);
            }

            @Override
            public void onAdPresent(PresentModel pm)
            {
                // Clearing the flag here stops the three-second timeout from firing once the ad
                // has appeared.
                waitingForRewardAd = false;
                closeProgressDialog();
            }

            @Override
            public void onAdFailed(FailModel fm)
            {
                // Only the user who asked for the video sees a toast. A failed background load
                // only logs.
                if (waitingForRewardAd)
                {
                    ToastUtil.show(getApplicationContext(), "视频加载失败，请稍后再试！");
                }

                waitingForRewardAd = false;
                closeProgressDialog();
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdFailed,fm.msg=" + (fm.toFullMsg()));
            }

            @Override
            public void onAdClick(ClickModel clickModel)
            {
                StatUploader.addToDB(createPageEvent(ActionType.click, buildAdParams("激励视频免广告"
                        , "播放视频",clickModel.getAdId(), Adv_Type.valueOf(clickModel.getAdvType()))
                        , "立即下载_button"));
                ActivityHelper.reportEventByName("read_excitation_free_click");
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdClick");
            }

            @Override
            public void onAdDismissed(DismissModel dm)
            {
                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdDismissed()");
                RewardConfig rewardConfig = AppPreferences.getReadConfig();
                if(rewardConfig!=null){
                    String costExp = "恭喜您获得"+rewardConfig.getAdMinutes()+"分钟无广告纯享时间！";
                    ToastUtil.show(BookReadingActivityNew.this,costExp);}
                waitingForRewardAd = false;
                // Reloads at once so the next reward video is ready when the user asks again.
                if (rewardVideoAd!=null){
                    rewardVideoAd.load();
                }
                StatUploader.addToDB(createPageEvent(ActionType.click, buildAdParams("激励视频免广告", "播放视频"
                        ,dm.getAdId(), Adv_Type.valueOf(dm.getAdvType())), "关闭_button"));

                Logger.e("LOG_WATCH_REWARD_VIDEO", "onAdDismissed");
            }

            @Override
            public void onPreLoad()
            {
                // Background preloads show no dialog. Only an explicit request does.
                if (!waitingForRewardAd)
                {
                    return;
                }

                // Prevents a second dialog from stacking on one that is already showing.
                if (progressDialog == null || !progressDialog.isShowing())
                {
                    showProgressDialog("加载中...");
                }
                // Give up waiting if the video has not started after three seconds
                mGlobalView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs 3000 ms after onPreLoad. It acts only if the user is still waiting
                        // and the loading dialog is still up. It then passes needShow=false to the
                        // proxy, closes the dialog and reports a timeout.
                        if (waitingForRewardAd && progressDialog != null && progressDialog.isShowing())
                        {
                            if (rewardVideoAd!=null){
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("needShow",false);
                                rewardVideoAd.setExtra(bundle);
                            }
                            closeProgressDialog();
                            ToastUtil.show(getApplicationContext(), "加载超时,稍后再试！");
                        }
                    }
                }, 3 * 1000);
            }
        };

        rewardVideoAd.setCallback(callback);

        // Guests and temporary users get a proxy with its callback but no preload.
        if (userInfo != null && !userInfo.isTempUser())
        {
            rewardVideoAd.load();
        }
    }


    /**
     * A null runnable means no video is ready: the user gets a toast and the source is logged.
     */
    private void showRewardVideoAd(ADRunnable adRunnable, int lastVideoSource)
    {
        if (adRunnable != null)
        {
            // Set before show() so that onPreLoad shows the loading dialog and onAdFailed tells
            // the user about the failure. Background loads leave it false and stay silent.
            waitingForRewardAd = true;
            Bundle bundle = new Bundle();
            UserInfo userInfo = AppPreferences.getUserInfo();
            if(userInfo != null){
                bundle.putString("userID",userInfo.getUserID());
            }
            adRunnable.setExtra(bundle);
            adRunnable.show(null, null);
        } else
        {
            ToastUtil.show(getApplicationContext(), "视频加载失败，请稍后再试！");
            Logger.e("LOG_WATCH_REWARD_VIDEO", "showTTRewardVideoAd fail videoSource = " + lastVideoSource);
        }
    }

    /**
     * Acts only on clicks, which go to the stored activity.
     */
    private class ChapterAdCallback implements ADCallback
    {
        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel pm)
        {
        }

        @Override
        public void onAdDismissed(DismissModel dm)
        {
        }

        @Override
        public void onAdFailed(FailModel fm)
        {
        }

        @Override
        public void onAdClick(ClickModel cm)
        {
            activity.handleBookAdClick(cm);
        }
    }

    /**
     * Acts only on clicks, which go to handleChapterAdClick.
     */
    private class ReaderAdCallback implements ADCallback
    {
        @Override
        public void onAdClick(ClickModel cm)
        {
            handleChapterAdClick(cm);
        }

        @Override
        public void onAdDismissed(DismissModel dm)
        {
        }

        @Override
        public void onAdFailed(FailModel fm)
        {
        }

        @Override
        public void onAdPresent(PresentModel pm)
        {
        }
    }

    /**
     * The page is always ji_li_shi_pin. A null argument leaves its field unset.
     */
    public StatRecord createPageEvent(ActionType actionType, Object actionParams, String target)
    {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.ji_li_shi_pin.name());
        record.setParentPage("阅读界面");
        record.addParamForPage(buildPageParams());
        if (actionType != null)
        {
            record.setAction(actionType.name());
        }
        if (actionParams != null)
        {
            record.setActionParams(JsonUtil.getGson().toJson(actionParams));
        }
        if (target != null)
        {
            record.setTarget(target);
        }
        return record;
    }

    /******************************************广告部分*******************************************/

    private void playFullScreenVideoOrSkip()
    {
        // With no proxy, the video is skipped. The proxy is only created here, not loaded, so this
        // attempt cannot play.
        if (fullScreenVideoAd == null)
        {
            ToastUtil.show(getApplicationContext(), "视频加载失败,已为你跳过");
            // A skip, a failure and a dismissal all record the time in lastAdSkipTime.
            lastAdSkipTime.set(System.currentTimeMillis());
            initFullScreenVideoAd();
            removeVideoContainer();
        } else
        {

            if (fullScreenVideoAd.isCanPlayVideo())
            {
                fullScreenVideoAd.show(null, null);
            } else
            {
                ToastUtil.show(getApplicationContext(), "视频加载失败,已为你跳过");
                lastAdSkipTime.set(System.currentTimeMillis());
                removeVideoContainer();
            }

            // The flag is cleared after every attempt, played or skipped, so a loaded video is
            // shown at most once. Only onAdPresent sets it back to true, when the next video has
            // loaded.
            fullScreenVideoAd.setCanPlayVideo(false);
        }
    }

    private void preloadFullScreenVideo()
    {
        if (fullScreenVideoAd == null)
        {
            initFullScreenVideoAd();
        }
        // initFullScreenVideoAd runs first, so the proxy is never null at this point.
        fullScreenVideoAd.load();
    }


    private void initFullScreenVideoAd()
    {
        // Idempotent: the proxy and its callback are created once and kept.
        if (fullScreenVideoAd != null)
        {
            return;
        }
        fullScreenVideoAd = new AdvProxyByReadFullScreenVideo(this, "全屏视频", PageName.yu_du, null);
        VideoADCallback callback = new VideoADCallback()
        {
            /**
             * 全屏视频开始播放
             */
            @Override
            public void onVideoStartPlay(PresentModel pm)
            {

                if (fullScreenVideoAd != null)
                {
                    // Cleared at start so the same video cannot be shown again while it plays.
                    fullScreenVideoAd.setCanPlayVideo(false);
                }

                // Reset for each playback, so completion is tracked per video.
                fullScreenVideoCompleted = false;

                StatUploader.addToDB(createPageEvent(ActionType.view, buildAdParams("全屏视频", "开始播放", pm.getAdId()
                            , Adv_Type.valueOf(pm.getAdvType())), "页面"));
            }

            /**
             * 全屏视频播放完成
             */
            @Override
            public void onVideoPlayComplete(PresentModel pm)
            {
                fullScreenVideoCompleted = true;
                StatUploader.addToDB(createPageEvent(ActionType.view, buildAdParams("全屏视频", "播放完成", pm.getAdId()
                        , Adv_Type.valueOf(pm.getAdvType())), "视频播放完成"));
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, PresentModel pm)
            {
            }

            @Override
            public void onAdPresent(PresentModel pm)
            {
                if (fullScreenVideoAd != null)
                {
                    // A ready ad marks the video as playable for playFullScreenVideoOrSkip.
                    fullScreenVideoAd.setCanPlayVideo(true);
                }
            }

            @Override
            public void onAdFailed(FailModel fm)
            {
                // A failed load counts as a skip: the time is recorded and the container is
                // removed.
                lastAdSkipTime.set(System.currentTimeMillis());
                removeVideoContainer();
            }

            @Override
            public void onAdClick(ClickModel cm)
            {
                StatUploader.addToDB(createPageEvent(ActionType.click, buildAdParams("全屏视频", "播放中",
                        cm.getAdId(), Adv_Type.valueOf(cm.getAdvType())),"立即下载_button"));

            }

            @Override
            public void onAdDismissed(DismissModel dm)
            {
                lastAdSkipTime.set(System.currentTimeMillis());
                updateReadingState(true);
                removeVideoContainer();
                // The status depends on whether onVideoPlayComplete ran before the close.
                StatUploader.addToDB(createPageEvent(
                        ActionType.click,
                        buildAdParams("全屏视频",
                                fullScreenVideoCompleted?"播放完成":"中途关闭",
                                dm.getAdId(), Adv_Type.valueOf(dm.getAdvType())),
                        "关闭_button"));
                // Reset after logging so the next dismissal does not inherit this playback's
                // result.
                fullScreenVideoCompleted = false;
            }

            @Override
            public void onPreLoad()
            {

            }
        };

        fullScreenVideoAd.setCallback(callback);
    }

    private void removeVideoContainer()
    {
        if (fullScreenAdView != null)
        {
            if (fullScreenAdView.getParent() != null)
            {
                ((ViewGroup) fullScreenAdView.getParent()).removeView(fullScreenAdView);
            }
        }
        // Always cleared, even when the view was not attached to any parent.
        fullScreenAdView = null;
    }

    private Map<String,String> buildAdParams(String pos,String status,String adId, Adv_Type advType){
        // Sized for the four entries put below.
        Map<String, String> params = new HashMap<>(4);
        params.put("position",pos);
        params.put("source",GuideActivity.advTypeName(advType));
        params.put("status",status);
        params.put("adID",adId);
        return params;
    }

    /******************************************广告部分*******************************************/

    /****************************电池电量显示****************************/
    private class BatteryReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {
                Bundle extras = intent.getExtras();
                int level = extras.getInt("level");

                batteryView.setPower(level);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // EasyPermissions sends the result back to this activity's granted or denied callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        // 6568 is the request code used in startRequestPermission2. Other codes are ignored.
        if(6568 == requestCode){

            List<String> hadDeny = new ArrayList<>();

            List<String> hadDenyAndNeverAsk = new ArrayList<>();

            for (String reqPerm : requiredPermissions) {


                boolean hasPermission = EasyPermissions.hasPermissions(this,reqPerm);

                boolean shouldShow = true;

                if(!hasPermission){

                    List<String> p1 = new ArrayList<>();

                    p1.add(reqPerm);

                    // Before API 23, shouldShow stays true, so every missing permission counts as
                    // a plain denial.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        shouldShow = shouldShowRequestPermissionRationale(reqPerm);
                    }

                    if(shouldShow){
                        hadDeny.add(reqPerm);
                    }else {
                        // Without a rationale, the permission is checked for a permanent denial;
                        // otherwise it counts as a plain denial.
                        boolean alwaysForbidden = EasyPermissions.somePermissionPermanentlyDenied(this,p1);
                        if(alwaysForbidden){
                            hadDenyAndNeverAsk.add(reqPerm);
                        }else {
                            hadDeny.add(reqPerm);
                        }
                    }
                }
            }

            // buyedBookIds is reused here to hold permission strings.
            buyedBookIds.clear();

            // Plain denials take precedence. Permanently denied permissions are kept only when
            // there are no plain denials.
            if(hadDeny.size()>0){
                buyedBookIds.addAll(hadDeny);
            }else if(hadDenyAndNeverAsk.size()>0){
                buyedBookIds.addAll(hadDenyAndNeverAsk);
            }

            if(buyedBookIds.size() == 0){
                return;
            }

            // Only permanently denied permissions are left: send the user to the app settings
            if(hadDeny.size()<=0 && hadDenyAndNeverAsk.size()>0){
                // 8369 is the request code for the result from the settings screen.
                startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getPackageName(), null)), 8369);
            }

        }
    }

    private void showStoragePermissionDialog()
    {

        // The dialog is skipped when the permission list is empty, when every permission is
        // granted, or when the stored storage preference says so.
        if (GuideActivity.isPermissionListEmpty())
        {
            return;
        }

        if(EasyPermissions.hasPermissions(BookReadingActivityNew.this, requiredPermissions))
        {
            return;
        }

        if(AppPreferences.shouldRequestSdPermission("storage")){
            return;
        }

        // The result listener uses index 2, the same index onDismiss uses to mark the storage
        // preference.
        PermissionRequestDialog.with(getSupportFragmentManager())
                .setIcon(com.pelverix.R.drawable.icon_permission_request_storage)
                .setTitle("打开存储权限")
                .setItems(PermissionRequestDialog.storageTips)
                .setListener(new PermissionDialogListener() {
                    @Override
                    public void onConfirm(DialogFragment dialogFragment) {
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                        // The "from" string is only used in the log.
                        startRequestPermission2("onDismiss()");
                    }

                    @Override
                    public void onCancel(DialogFragment dialogFragment) {
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                    }
                })
                .setResultListener(new PermissionResultListener(2, this, null))
                .show();
    }
    private void startRequestPermission2(String from)
    {

        // The list is rebuilt on every request, so it holds only the permissions still missing.
        buyedBookIds.clear();

        for (String reqPerm : requiredPermissions)
        {
            boolean hasPermission = EasyPermissions.hasPermissions(this,reqPerm);
            if(!hasPermission){
                buyedBookIds.add(reqPerm);
            }
        }

        int size = buyedBookIds.size();

        // When nothing is missing, no system prompt is shown and no statistic is recorded.
        if(size == 0){
            Logger.e("PERMISSIONS_FLAG","startRequestPermission(),reqSize=0");
            return;
        }

        String[] buffer = new String[size];

        String[] reqPerms = buyedBookIds.toArray(buffer);

        Logger.e("PERMISSIONS_FLAG","startRequestPermission(),from="+from);

        // The rationale names every required permission, but only the missing ones are requested.
        EasyPermissions.requestPermissions(this,
                GuideActivity.permissionNamesOf(BookReadingActivityNew.this, requiredPermissions),
                com.pelverix.R.string.perm_action_accept,
                com.pelverix.R.string.perm_action_cancel,
                6568,
                reqPerms);
        StatUploader.addToDB2(createStatEvent(ActionType.view, GuideActivity.permissionsParam(buyedBookIds), "系统请求权限弹框-"));
    }

    @Override
    public boolean onDismiss(int index, DialogInterface dialogInterface, Bundle arg)
    {
        // The superclass handles the dismissal first. If it claims it, nothing below runs.
        boolean handled=super.onDismiss(index,dialogInterface,arg);

        if(handled){
            return true;
        }

        // Index 1 is consumed with no action.
        if(index == 1){
            return true;
        }
        if(index == 2){
            // After the storage dialog closes, this mark makes
            // shouldRequestSdPermission("storage") return true from then on.
            AppPreferences.markRequestSdPermission("storage");
            return true;
        }

        return false;
    }

}
