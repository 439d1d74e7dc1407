/*
 * Shows up to four banner images in a two-column grid, sends a click on any of them to the
 * banner's landing target and logs statistics. bindViews finds the four image views, keeps the
 * view's context and sizes each image from the screen width. setData attaches a
 * ChannelClickListener to each banner, and refresh loads the banner images. On a click the
 * listener reports an event, works out a channel label and attaches timing data and intent extras
 * to the banner's jump target. It then dispatches that target and stores a click record for
 * upload.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import app.stats.StatUploader;
import app.stats.TimedCode;
import com.pelverix.activity.HotActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BannerItem;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.SendStat;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.yc.mxxs.R;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelGridHolder extends BaseRecyclerHolder<List<BannerItem>> {

    ImageView coverImage1;

    ImageView coverImage2;

    ImageView coverImage3;

    ImageView coverImage4;

    /**
     * Taken from the root view in initViews2; setData checks it to choose the parent page name.
     */
    Context context;

    public ChannelGridHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View rootView) {
        initViews2(rootView);
    }

    @Override
    protected void refresh() {
        noOpRefresh();
        fillCovers();
    }

    private void initViews2(View rootView) {
        this.context = rootView.getContext();
        this.coverImage1 = (ImageView) rootView.findViewById(R.id.item_hot_2_iv_1);
        this.coverImage2 = (ImageView) rootView.findViewById(R.id.item_hot_2_iv_2);
        this.coverImage3 = (ImageView) rootView.findViewById(R.id.item_hot_2_iv_3);
        this.coverImage4 = (ImageView) rootView.findViewById(R.id.item_hot_2_iv_4);
        // Each image is half the screen width minus 45dp wide, and its height follows an 85:165
        // ratio plus one pixel. On a 1080px screen at density 3, the padding is 135, the width is
        // round(945 / 2.0) = 473 and the height is 473 * 85 / 165 + 1 = 243 + 1 = 244.
        int padding = DensityUtil.dip2px(rootView.getContext(), 45.0F);
        int realWidth = Math.round((SupperApplication.getScreenWidth() - padding) / 2.0F);
        int realHeight = realWidth * 85 / 165 + 1;
        BitmapUtils.setLayoutParamsByPX(this.coverImage1, realWidth, realHeight);
        BitmapUtils.setLayoutParamsByPX(this.coverImage2, realWidth, realHeight);
        BitmapUtils.setLayoutParamsByPX(this.coverImage3, realWidth, realHeight);
        BitmapUtils.setLayoutParamsByPX(this.coverImage4, realWidth, realHeight);
    }

    @Override
    public void setData(List<BannerItem> bannerItems) {
        super.setData(bannerItems);
        List<BannerItem> list = getItemData();
        ImageView[] covers = new ImageView[]{coverImage1, coverImage2, coverImage3, coverImage4};
        // The parent page stays null unless the context is a HotActivity.
        String activityName = null;
        if (context instanceof HotActivity) {
            activityName = PageName.jin_xuan.name();
        }
        SendStat stat = getWrapper().getStat();
        // The stored hobby tag id becomes the listener's pageType and -1 its slot, so the stored
        // id decides which case of the switch in onClick runs.
        int hobbyTagId = AppPreferences.getHobbyLastSendTagId();
        // The loop stops at four or at the list size, whichever comes first; image views past the
        // list keep any listener they already had.
        for (int i = 0; i < list.size() && i < 4; i++) {
            BannerItem detail = list.get(i);
            covers[i].setOnClickListener(new ChannelClickListener(stat, detail, hobbyTagId, -1, activityName));
        }
    }

    private void fillCovers() {
        List<BannerItem> list = getItemData();
        ImageView[] covers = new ImageView[]{coverImage1, coverImage2, coverImage3, coverImage4};
        // Like setData, this handles at most four banners and leaves the extra image views as they
        // were.
        for (int i = 0; i < list.size() && i < 4; i++) {
            BannerItem detail = list.get(i);
            ImageLoaderUtil.displayBannerImage(detail.getImg(), detail, covers[i]);
        }
    }


    private void noOpRefresh() {

    }

    @Override
    protected void onDetach() {

    }

    @Override
    protected void refreshTitles() {

    }

    public static class ChannelClickListener implements View.OnClickListener {

        private BannerItem item;
        private int pageType;
        private int slot;
        private String parentPage;
        /**
         * Starts empty and is reassigned in onClick before buildUrlParams reads it; a pageType
         * that matches no case keeps the label left by an earlier click on the same listener.
         */
        private String channel = "";
        SendStat stat;

        public ChannelClickListener(SendStat stat, BannerItem item, int pageType, int slot, String parentPage) {
            this.item = item;
            this.pageType = pageType;
            this.slot = slot;
            this.parentPage = parentPage;
            this.stat = stat;
        }

        /**
         * Builds the event key for the click report. pageType 2 gives "Feature_Second_W", and a
         * pageType other than 1, 2, 3 or 22 gives only the prefix.
         */
        private static String featureName(int pageType) {
            StringBuilder sb = new StringBuilder();
            sb.append("Feature_Second_");
            return appendCode(sb, pageType);
        }

        private static String appendCode(StringBuilder sb, int pageType) {
            if (pageType == 1) {
                sb.append("M");
            } else if (pageType == 2) {
                sb.append("W");
            } else if (pageType == 3) {
                sb.append("F");
            } else if (pageType == 22) {
                sb.append("P");
            }
            return sb.toString();
        }

        @Override
        public void onClick(View v) {

            DroidUtil.reportEventWithKeyValue(featureName(pageType), item.getTitle());
            // This switch must run before buildIntentExtras, because the URL params read the
            // channel field. For pageType 3 the label depends on slot being 4, 5 or 6; any other
            // slot leaves the field as it was.
            switch (pageType) {
                case 1:
                    channel = "男频";
                    break;
                case 2:
                    channel = "女频";
                    break;
                case 3:
                    if (slot == 4){
                        channel = "男频";
                    } else if (slot == 5){
                        channel = "女频";
                    } else if (slot == 6){
                        channel = "出版";
                    }
                    break;
                case 22:
                    channel = "出版";
                    break;
                case 100:
                    channel = "精选";
                    break;
            }
            Map<String, String> params = new HashMap<>();
            params.put("title", item.getTitle());
            params.put("channel", channel);

            // The timing code carries the banner title and the channel label. A null target gets
            // neither the code nor the extras, but it is still handed to the router.
            TimedCode timedCode = TimedCode.create("094",params);

            JumpTarget land = item.getLand();
            if (land != null) {
                land.setSf(timedCode);
                land.setTempIntentData(buildIntentExtras());
            }
            LandRouter.dispatchLand(v.getContext(), land);
            // The click record is stored whether or not the banner had a target.
            StatUploader.addToDB(buildEvent(ActionType.click, item, "二级频道_item", parentPage));
        }

        /**
         * The extras carry the source page name, the channel params as JSON and a page-history
         * JSON built for the same page.
         */
        private Map<String, String> buildIntentExtras() {
            Map<String, String> result = new HashMap<>();
            result.put("_s_from_m_address_e_", PageName.jin_xuan.name());
            result.put("KEY_FROM_URL_PARAMS", buildUrlParams());
            result.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(null, PageName.jin_xuan.name()));
            return result;
        }

        private String buildUrlParams() {
            Map<String, String> data = new HashMap<>();
            data.put("channel", channel);

            // Produces a one-key JSON object of the form {"channel":"<label>"}.
            return JsonUtil.getGson().toJson(data);
        }

        /**
         * When the passed object is not null, it is serialised to JSON as the record's action
         * params; onClick passes the banner item itself.
         */
        private StatRecord buildEvent(ActionType actionType, Object o, String target, String parentPage) {
            StatRecord record = StatRecord.getNewInstance();
            record.setPage(PageName.jin_xuan.name());
            record.setParentPage(parentPage);
            record.setPageParams(buildChannelParams());
            record.setAction(actionType.name());
            if (o != null) {
                record.setActionParams(JsonUtil.getGson().toJson(o));

            }
            record.setTarget(target);
            return record;
        }

        /**
         * Uses its own local label rather than the field, so the record's page params never depend
         * on slot. It also maps pageType 3 to a label that onClick never assigns.
         */
        private String buildChannelParams() {
            String channel = "";
            switch (pageType) {
                case 1:
                    channel = "男频";
                    break;
                case 2:
                    channel = "女频";
                    break;
                case 3:
                    channel = "免费";
                    break;
                case 22:
                    channel = "出版";
                    break;
                case 100:
                    channel = "精选";
                    break;
            }
            Map<String, String> data = new HashMap<>();
            data.put("channel", channel);
            return JsonUtil.getGson().toJson(data);
        }
    }

}
