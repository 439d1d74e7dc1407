package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.service.SettingService;
import com.pelverix.util.DroidUtil;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

public class AboutActivity extends SupperActivity implements View.OnLongClickListener {

    @InjectView(R.id.act_about_app_version_name_and_code)
    TextView versionText;

    @InjectView(R.id.act_about_icon_iv)
    ImageView iconView;

    @InjectView(R.id.act_about_local_machine_id)
    TextView machineIdText;

    @InjectView(R.id.act_about_hao_ping)
    Button rateButton;

    @InjectView(R.id.textView)
    TextView copyrightText;

    /**
     * Only the keys are read, through containsKey; the values are empty strings. initChannelMap
     * fills it in onCreate.
     */
    private Map<String, String> channelMap = new HashMap<>();

    public static Intent newIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_about;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarConfig = new ActionBarConfig("关于");
        return actionBarConfig;
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        initChannelMap();
        try {
            String t = getResources().getString(R.string.act_name) + "\n" + getResources().getString(R.string.app_slogan) + "\n v " + SettingService.getSdkVersion();
            versionText.setText(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            iconView.setImageResource(R.drawable.app_icon_shuxiang);
            iconView.setOnLongClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            machineIdText.setText("本机ID:" + SettingService.getDeviceID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Channels listed in channelMap show a custom copyright line
        try {
            int appType = SettingService.getAppType();
            String channelName = SupperApplication.getChannelName();
            // Both conditions are needed: app type 25 and a non-empty channel name. The channel
            // name must also be a key of channelMap, otherwise the text is left as inflated.
            if (appType == 25 && StringUtil.isNotEmpty(channelName)) {
                if (channelMap.containsKey(channelName)) {
                    copyrightText.setText("示例公司保留所有权利");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarketPage();

            }
        });
    }


    private void initChannelMap() {
        channelMap.put("xsmfdq_txt_aireader_360",          "");
        channelMap.put("xsmfdq_txt_aireader_huawei",       "");
        channelMap.put("xsmfdq_txt_aireader_oppo",         "");
        channelMap.put("xsmfdq_txt_aireader_sougou",       "");
        channelMap.put("xsmfdq_txt_aireader_anzhi",        "");
        channelMap.put("xsmfdq_txt_aireader_lenovo",       "");
        channelMap.put("xsmfdq_txt_aireader_samang",        "");
    }


    /**
     * The listener is registered only on iconView, so the identity check just guards reuse.
     * Returning true consumes the long press either way.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == iconView) {
            startActivity(SelfCheckActivity.createIntent(this));
        }
        return true;
    }

    private void openMarketPage() {
        try {
            // If no installed app can handle the market: URI, startActivity throws and the catch
            // below shows the toast instead.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On a legacy platform the intent is limited to one fixed store package. If that app
            // is absent, startActivity fails and the same toast is shown.
            if (DroidUtil.isLegacyPlatform())
                intent.setPackage("com.huawei.appmarket");
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(this, "暂无可评分的应用市场");
        }
    }
}
