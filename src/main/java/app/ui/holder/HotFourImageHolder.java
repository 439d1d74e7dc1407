/*
 * Shows up to four banner images in a two-column grid and routes a tap on each to its landing
 * target with tracking. findViews sizes the four image views from the screen width. setData hands
 * the list to bindItems, which stores it through the base setData and attaches a click listener
 * per banner; bindData later loads each banner image. Each ItemClickListener works out a channel
 * label, reports an event, tags the landing target, dispatches it and stores a click stat record.
 * Lists longer than four use only the first four items.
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

public class HotFourImageHolder extends BaseItemHolder {
    Context context;
    ImageView coverView1, coverView2, coverView3, coverView4;
    /**
     * Section type passed to each click listener; it picks the channel label and the event name.
     */
    private int sectionType = 2;
    /**
     * Sub type, read by the listener only when the section type is 3.
     */
    private int subType = 0;

    public HotFourImageHolder(int sectionType, int subType ) {
        this.sectionType = sectionType;
        this.subType= subType;
    }

    /**
     * Routes every data set through bindItems so the click listeners are rebound; bindItems stores
     * the list through the base setData.
     */
    @Override
    public void setData(Object data) {
        bindItems(((List<BannerItem>) data));
    }

    @Override
    public void findViews(View parentView) {
        context = parentView.getContext();
        coverView1 = (ImageView) parentView.findViewById(R.id.item_hot_2_iv_1);
        coverView2 = (ImageView) parentView.findViewById(R.id.item_hot_2_iv_2);
        coverView3 = (ImageView) parentView.findViewById(R.id.item_hot_2_iv_3);
        coverView4 = (ImageView) parentView.findViewById(R.id.item_hot_2_iv_4);

        // Two columns share the width left after 45dp of spacing; height keeps 85:165 plus 1px.
        // Example: 1080px screen with spacing = 135 gives width round(472.5) = 473 and height 473*85/165
        // = 243 (integer division, so round changes nothing), plus 1 = 244.
        int spacing = DensityUtil.dip2px(parentView.getContext(),45);
        int width = Math.round((float) (SupperApplication.getScreenWidth()-spacing)/2);
        int height = Math.round(width*85/165)+1;

        BitmapUtils.setLayoutParamsByPX(coverView1, width, height);
        BitmapUtils.setLayoutParamsByPX(coverView2, width, height);
        BitmapUtils.setLayoutParamsByPX(coverView3, width, height);
        BitmapUtils.setLayoutParamsByPX(coverView4, width, height);

    }


    /**
     * Must run after findViews, since it reads context and the image views. With fewer than four
     * banners, the unused views keep whatever listener they already had.
     */
    public void bindItems(List<BannerItem> data){
        super.setData(data);
        List<BannerItem> bannerItems = (List<BannerItem>) getData();
        ImageView covers[] = new ImageView[]{coverView1, coverView2, coverView3, coverView4};
        String parentPage = null;
        // parentPage is set only on HotActivity and stays null elsewhere; it becomes the parent
        // page of the stat record.
        if (context instanceof HotActivity) {
            parentPage = PageName.jin_xuan.name();
        }
        // The same SendStat object is handed to every listener.
        SendStat stat =wrapper.getStat();
        for (int i = 0; i < bannerItems.size() && i < 4; i++) {
            BannerItem info = bannerItems.get(i);
            covers[i].setOnClickListener(new ItemClickListener(stat,info, sectionType,subType, parentPage));
        }
    }

    /**
     * Loads images for the same first four banners that received listeners, using the list stored
     * by bindItems.
     */
    @Override
    public void bindData() {
        List<BannerItem> data = (List<BannerItem>) getData();
        ImageView covers[] = new ImageView[]{coverView1, coverView2, coverView3, coverView4};
        for (int i = 0; i < data.size() && i < 4; i++) {
            BannerItem info = data.get(i);
            ImageLoaderUtil.displayBannerImage(info.getImg(), info, covers[i]);
        }
    }

    @Override
    public void refresh() {

    }

    /**
     * 二级频道和精选页, 点击事件监听
     */
    public static class ItemClickListener implements View.OnClickListener {
        private BannerItem item;
        private int type;
        private int subType;
        private String page;
        SendStat stat;
        /**
         * Set by onClick from type and subType before the timed code and channelJson read it. It
         * stays empty for types with no case, such as type 3 with a subtype other than 4, 5 or 6.
         */
        private String channel="";

        public ItemClickListener(SendStat stat , BannerItem item, int type,int subType, String page) {
            this.item = item;
            this.type = type;
            this.subType=subType;
            this.page = page;
            this.stat=stat;
        }

        @Override
        public void onClick(View v) {
            // The event name is Feature_Second_ plus a one-letter code: type 2 gives
            // Feature_Second_W, and type 100 adds no letter.
            DroidUtil.reportEventWithKeyValue(channelName(type), item.getTitle());
            // Type 3 labels the channel by its subtype, so here it reads 男频, 女频 or 出版, while
            // pageParamsJson reports 免费 for the same type.
            switch (type) {
                case 1://男频
                    channel="男频";
                    break;
                case 2://女频
                    channel="女频";
                    break;
                case 3://免费
                    switch(subType){
                        case 4://男频
                            channel="男频";
                            break;
                        case 5://女频
                            channel="女频";
                            break;
                        case 6://出版
                            channel="出版";
                            break;
                    }
                    break;
                case 22://出版
                    channel="出版";
                    break;
                case 100://精选
                    channel="精选";
                    break;
            }

            // Title and channel go into the timed code that the landing target carries with its
            // intent parameters; a null target skips that and is still passed to dispatchLand.
            Map<String, String> map = new HashMap<>();
            map.put("title", item.getTitle());
            map.put("channel", channel);
            TimedCode timedCode = TimedCode.create("094", map);
            JumpTarget land = item.getLand();
            if (land != null) {
                land.setSf(timedCode);
                land.setTempIntentData(buildLandParams());
            }
            LandRouter.dispatchLand(v.getContext(), land);
            // The stored stat carries the whole BannerItem serialized to JSON as its action
            // parameters.
            StatUploader.addToDB(buildEvent(ActionType.click, item, "二级频道_item", page));
        }

        private static String channelName(int type) {
            return appendChannelCode(new StringBuilder("Feature_Second_"), type);
        }


        /**
         * All three values name the jin_xuan page as the source; the URL params hold the channel
         * as JSON, such as {"channel":"女频"}.
         */
        private Map<String, String> buildLandParams() {
            Map<String, String> params = new HashMap<>();
            params.put("_s_from_m_address_e_", PageName.jin_xuan.name());
            params.put("KEY_FROM_URL_PARAMS", channelJson());
            params.put("KEY_FROM_PAGE_HISTORY", SupperActivity
                    .buildPageHistoryJson(null, PageName.jin_xuan.name()));
            return params;
        }

        private String channelJson() {
            Map<String, String> map = new HashMap<>();
            map.put("channel",channel);
            return JsonUtil.getGson().toJson(map);
        }

        /**
         * Any other type, including 100, leaves the prefix unchanged.
         */
        private static String appendChannelCode(StringBuilder txt, int type) {
            if (type == 1) {
                txt.append("M");
            } else if (type == 2) {
                txt.append("W");
            } else if (type == 3) {
                txt.append("F");
            } else if (type == 22) {
                txt.append("P");
            }
            return txt.toString();
        }


        /**
         * Builds a record for the jin_xuan page with the given parent page, the channel JSON as
         * page params and the target; actionParams is serialized only when it is non-null.
         */
        private StatRecord buildEvent(ActionType action, Object actionParams, String target, String fromMAddress) {
            StatRecord stat = StatRecord.getNewInstance();
            stat.setPage(PageName.jin_xuan.name());
            stat.setParentPage(fromMAddress);
            stat.setPageParams(pageParamsJson());
            stat.setAction(action.name());
            if (actionParams != null) {
                stat.setActionParams(JsonUtil.getGson().toJson(actionParams));
            }
            stat.setTarget(target);
            return stat;
        }

        /**
         * Maps type alone to a label: 免费 for type 3 whatever the subtype, and an empty label for
         * unknown types.
         */
        private String pageParamsJson() {
            String channel = "";
            switch (type) {
                case 1://男频
                    channel = "男频";
                    break;
                case 2://女频
                    channel = "女频";
                    break;
                case 3://免费
                    channel = "免费";
                    break;
                case 22://出版
                    channel = "出版";
                    break;
                case 100://精选
                    channel = "精选";
                    break;
            }
            Map<String, String> map = new HashMap<>();
            map.put("channel", channel);
            return JsonUtil.getGson().toJson(map);
        }
    }


}
