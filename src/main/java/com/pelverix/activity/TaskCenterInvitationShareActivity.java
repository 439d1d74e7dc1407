/*
 * Shows a share screen for a task-center invitation: a list of share targets with a QR code in the
 * list footer. onCreate builds the footer and adapter and fills in the targets. It then starts a
 * QrCodeSaveTask that renders the intent's shareContent to a file and decodes it into qrBitmap for
 * the footer image. Tapping a target hands shareContent and qrBitmap to ShareHelper and shares to
 * that platform; qrBitmap stays null until the task finishes, so an early tap passes null.
 * onDestroy releases the adapter, the bitmap and the share helper, and results from other
 * activities are forwarded to UMShareAPI.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.TaskCenterShareAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.ShareItem;
import com.pelverix.task.QrCodeSaveTask;
import com.pelverix.util.PathUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import roboguice.inject.InjectView;

/**
 * 任务中心--邀请朋友
 */

public class TaskCenterInvitationShareActivity extends SupperActivity implements AdapterView.OnItemClickListener{

    @InjectView(R.id.act_tc_share_list)
    ListView shareListView;
    private TaskCenterShareAdapter shareAdapter;
    private ShareHelper shareManager;
    private ImageView qrCodeImageView;

    private Bitmap qrBitmap;
    private String shareContent;

    /**
     * Builds the launching intent; loadQrCode reads the content back under the same "shareContent"
     * key, and a null or empty value leaves the screen without a QR code.
     */
    public static Intent createIntent(Context context,String content){
        Intent intent = new Intent(context, TaskCenterInvitationShareActivity.class);
        intent.putExtra("shareContent",content);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig ac = new ActionBarConfig("分享");
        return ac;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_tc_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareAdapter = new TaskCenterShareAdapter(this);
        // The footer is added before setAdapter, as older ListView versions require. Inflating it
        // also sets qrCodeImageView, which the QR task callback in loadQrCode needs.
        shareListView.addFooterView(checkSelfValid());
        shareListView.setAdapter(shareAdapter);
        shareListView.setOnItemClickListener(this);

        shareManager = new ShareHelper(this);
        addShareItems();
        loadQrCode();
    }


    /**
     * 生成分享二维码并显示
     */
    private void loadQrCode() {
        shareContent =getIntent().getStringExtra("shareContent");
        if(StringUtil.isEmpty(shareContent))return;
        // The QR image is square at half the display width, e.g. 540 by 540 on a 1080-pixel-wide
        // display.
        int ww =  DensityUtil.getDisplay(this).getWidth()/2;
        new QrCodeSaveTask(this,shareContent,ww,ww,null, -1,2){
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Only a saved file with a non-empty path is decoded; if decoding yields null, the
                // footer image keeps its layout default and qrBitmap stays null.
                if(isSaved()&& StringUtil.isNotEmpty(getSavePath())){
                    qrBitmap = BitmapFactory.decodeFile(getSavePath());
                    if(qrBitmap==null){
                        return;
                    }
                    qrCodeImageView.setImageBitmap(qrBitmap);
                }
            }
        }.execute();

    }

    /**
     * Inflates the footer layout and, as a side effect, stores its QR ImageView in
     * qrCodeImageView; the returned view is the footer itself.
     */
    private  View  checkSelfValid(){
        View view = LayoutInflater.from(this).inflate(R.layout.act_tc_share_footview,null);
        qrCodeImageView = (ImageView)view.findViewById(R.id.act_tc_share_qr_code_img);
        return view;
    }

    private void addShareItems() {
        shareAdapter.addItem(new ShareItem(R.drawable.umeng_socialize_qq, "QQ", SHARE_MEDIA.QQ), null);
        shareAdapter.addItem(new ShareItem(R.drawable.umeng_socialize_qzone, "QQ空间", SHARE_MEDIA.QZONE), null);
        shareAdapter.addItem(new ShareItem(R.drawable.umeng_socialize_sina, "新浪微博", SHARE_MEDIA.SINA), null);
        // The two WeChat targets are added only when PathUtil.isWeChatShareDisabled is false, so
        // the list has three or five rows.
        if(!PathUtil.isWeChatShareDisabled()) {
            shareAdapter.addItem(new ShareItem(R.drawable.umeng_socialize_wechat, "微信", SHARE_MEDIA.WEIXIN), null);
            shareAdapter.addItem(new ShareItem(R.drawable.umeng_socialize_wxcircle, "朋友圈", SHARE_MEDIA.WEIXIN_CIRCLE), null);
        }
    }

    /**
     * Clears the ImageView before recycling, since Android throws when a view draws a recycled
     * bitmap; a null or already recycled bitmap is skipped.
     */
    private void recycleQrBitmap(){
        if(qrBitmap!=null&&!qrBitmap.isRecycled()){
            qrCodeImageView.setImageBitmap(null);
            qrBitmap.recycle();
        }
    }

    @Override
    protected void onDestroy() {
        // Resources are freed before super.onDestroy runs, while the views and fields are still in
        // place.
        if(shareAdapter!=null)shareAdapter.destory();
        recycleQrBitmap();
        shareManager.release2();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (shareAdapter == null) return;
        // The footer sits after the adapter's rows, so its list position equals getCount() and a
        // tap on the QR footer is ignored; with five targets the footer is position 5.
        if (position == shareAdapter.getCount()) return;
        if (shareAdapter.getItem(position).getData() == null) return;
        SHARE_MEDIA shareType = shareAdapter.getItem(position).getData().getShareType();
        // The WeChat targets and the default branch pass the same title and text; Sina instead
        // gets shareContent as the first argument and an empty second one.
        if (shareType == SHARE_MEDIA.WEIXIN || shareType == SHARE_MEDIA.WEIXIN_CIRCLE) {
            shareManager.setShareContentWithBitmap("邀请好友加代金券", shareContent, qrBitmap);
        }else if(shareType == SHARE_MEDIA.SINA){
            shareManager.setShareContentWithBitmap(shareContent,"",qrBitmap);
        }else {
            shareManager.setShareContentWithBitmap("邀请好友加代金券", shareContent, qrBitmap);
        }
        shareManager.shareTo(shareType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the Umeng share API so that shares which opened another app can
        // report back.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

}
