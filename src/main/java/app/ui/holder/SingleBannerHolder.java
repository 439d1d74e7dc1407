/*
 * Shows one full-width banner image whose width is the screen width minus 110 dp, with a height of
 * half that width. A tap sends the banner's landing target to the router, with the source page
 * and, when the hosting activity is found, its page history added as intent data. The tap also
 * reports an event and queues a stat record that carries pageParams. Releasing the holder binds
 * the banner again.
 */
package app.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.BannerItem2;
import com.pelverix.model.JumpTarget;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.widget.RoundImageView;
import com.yc.mxxs.R;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import app.stats.StatUploader;
import app.stats.TimedCode;
import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.JsonUtil;

public class SingleBannerHolder extends AdvBaseViewHolder {
    RoundImageView bannerImage;

    public SingleBannerHolder(View contentView, Context context) {
        super(contentView, context);
    }
    private String pageParams;

    public SingleBannerHolder setPageParams(String pageParams) {
        this.pageParams = pageParams;
        return this;
    }
    
    @Override
    protected void initView(View contentView) {
        bannerImage=(RoundImageView)findViewById(R.id.fg_book_library_singlepic_iv);
    }

    @Override
    protected void renderAdv() {
        if(getAdvPos()==null){
            return;
        }

        try{
            bindBanner();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void bindBanner(){
        Object obj=getAdvPos().getData();

        if(obj instanceof BannerItem2){
            final BannerItem2 item=getItemData();

            // The corner radius is set again on every bind, at 8 dp in pixels.
            bannerImage.setBorderRadius(DensityUtil.dip2px(getContext(), 8));


            ImageLoaderUtil.displayImageWithDefault(ApiClient.toGoodBooksUrl(item.getImg()), bannerImage);

            // Example at a density of 3 on a 1080 px screen: 110 dp is 330 px, so the width is 750
            // and the height is 375.
            int imgWidth=SupperApplication.getScreenWidth()- DensityUtil.dip2px(getContext(), 110);

            int imgHeight=imgWidth/2;

            BitmapUtils.setLayoutParamsByPX(bannerImage,imgWidth, imgHeight);

            bannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is final so the listener keeps the banner bound at this moment, not
                    // whatever the holder shows later.
                    DroidUtil.reportEventWithKeyValue("Category_Image_Click", item.getChannelName() + "-" + item.getTitle());

                    JumpTarget jumpTarget = item.getLand();

                    Map<String, String> intentDatas = new HashMap<String, String>();
                    // The source page name always goes in; the page history goes in only when an
                    // activity is found for the view.
                    intentDatas.put("_s_from_m_address_e_", PageName.shu_ku.name());

                    Activity activity = HotBook4ReadHolder.findActivity(bannerImage);


                    if (activity != null) {
                        String pageHistoryJson = SupperActivity.buildPageHistoryJson(activity.getIntent(), PageName.shu_ku.name());
                        intentDatas.put("KEY_FROM_PAGE_HISTORY", pageHistoryJson);
                    }

                    // The extra data and the sf map are written onto the banner's own JumpTarget
                    // object before it is dispatched.
                    jumpTarget.setTempIntentData(intentDatas);

                    jumpTarget.setSf(TimedCode.createTitleMap("080", item.getTitle()));
                    LandRouter.dispatchLand(getContext(), jumpTarget);

                    // The stat record is queued after routing, and its target label is the same
                    // one TopBannerHolder uses.
                    StatUploader.addToDB(buildAnalyticsEvent(item));
                }
            });
        }
    }

    private StatRecord buildAnalyticsEvent(BannerItem2 item){
        StatRecord sr= StatRecord.getNewInstance();
        sr.setPage("书库");
        sr.setPageParams(pageParams);
        sr.setAction(ActionType.click.name());
        sr.setActionParams(JsonUtil.getGson().toJson(item));
        sr.setTarget("顶部banner_item");
        return sr;
    }


    private <T extends ListItem> T getItemData() {
        return (T) getAdvPos().getData();
    }

    /**
     * Releasing here runs the full bind again, which also sets a new click listener.
     */
    @Override
    protected void releaseResources() {
        if(getAdvPos()==null){
            return;
        }
        try{
            bindBanner();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void resetAdv() {

    }
}
