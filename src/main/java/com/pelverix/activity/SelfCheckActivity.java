/*
 * Builds a read-only diagnostics screen that lists the app's build, user, device and signing
 * details as text rows, and lets the user copy a row to the clipboard by long-pressing it.
 * onCreate wires the list and adapter, then loadCheckItems fills the adapter once and refreshes
 * the list. The list is a leading large spacer followed by alternating text and spacer rows.
 * onItemLongClick maps the pressed position back to an adapter row and copies its title.
 * checkSelfValid reads install and update times from the package manager for two of the rows.
 */
package com.pelverix.activity;

import commonutil.ClipboardHelper;
import commonutil.DateUtil2;
import commonutil.JsonUtil;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.SelfCheckAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.ChannelSwitch;
import com.pelverix.model.DeviceIds;
import com.pelverix.model.ListItem2;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckSelfValidTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DeviceInfo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ScrollView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class SelfCheckActivity extends SupperActivity implements AdapterView.OnItemLongClickListener {

    private static final String TAG = SelfCheckActivity.class.getSimpleName();

    /**
     * Returns an explicit intent with no action or extras; the screen needs no input because every
     * row is read at load time.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SelfCheckActivity.class);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig config = new ActionBarConfig("自检");
        return config;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_check;
    }

    @InjectView(R.id.fg_act_check_list_view)
    ListView listView;

    /**
     * Starts at 100; getAndIncrement on the next field returns that 100 and leaves the counter at
     * 101.
     */
    private final AtomicInteger idGenerator = new AtomicInteger(100);

    /**
     * Field initialisers run in declaration order, so idGenerator already exists when this reads
     * it; every text row below is given this same id, 100.
     */
    private final int itemIdBase = idGenerator.getAndIncrement();

    SelfCheckAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before loadCheckItems(), which clears it and fills it.
        adapter = new SelfCheckAdapter(this);
        listView.setAdapter(adapter);
        // Long presses are delivered to onItemLongClick in this class.
        listView.setOnItemLongClickListener(this);
        loadCheckItems();
    }

    private void loadCheckItems() {

        adapter.clearItems();
        String s;
        // The list opens with one large spacer, so adapter position 0 is never a text row; each
        // text row after it is followed by a normal spacer.
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line_max), null);
        UserInfo2 u = AppPreferences.getUserInfo();
        // These placeholders are shown as-is in the user ID and user type rows when no stored user
        // info exists.
        String user_id = "空";
        String user_type = "空";
        if (u != null) {
            user_id = u.getUserID();
            user_type = u.isTempUser() ? "临时用户" : "正式用户";
        }
        s = String.format(Locale.getDefault(), "version_code：%d，version_name：%s", 5561, "1.0.1");
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

        // Read from the installed application info, so it reflects the target SDK declared for the
        // running package.
        int targetSdkVersion=getApplicationInfo().targetSdkVersion;
        //版本号
        s = String.format(Locale.getDefault(), "stat_version：%s，server_version：%s，targetSdkVersion：%d", "1.0.1", "5.56.1",targetSdkVersion);
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

        s = AppConfig2.isDebugModel() ? "是" : "否";
        s = String.format(Locale.getDefault(), "是否为测试包：%s", s);
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);
        s = String.format(Locale.CHINA, "用户ID：%s", user_id);
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);
        s = String.format(Locale.CHINA, "设备ID：%s", SettingService.getDeviceID());
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

        // The device-token row is added only when this switch is on, so the row count and later
        // positions shift with it.
        if(ChannelSwitch.useUmeng()){
            s = String.format(Locale.CHINA, "umToken：%s", SupperApplication.getDeviceToken());
            adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
            adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);
        }

        s = String.format(Locale.CHINA, "OAID：%s", DeviceIds.getInstance().getOaid());
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);
        s = String.format(Locale.getDefault(), "用户类型：%s", user_type);
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);
        // Although labelled IMEI, the row shows the whole DeviceInfo object serialised to JSON
        // with the shared Gson instance.
        s = String.format(Locale.getDefault(), "IMEI：%s", JsonUtil.getGson().toJson(DeviceInfo.getDeviceInfo()));
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);
        s = String.format(Locale.getDefault(), "AT：%d，Build.VERSION.SDK_INT：%d，系统版本：%s", SettingService.getAppType(), Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);
        s = String.format(Locale.getDefault(), "包名：%s", getPackageName());
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);



        s = String.format(Locale.getDefault(), "渠道号：%s", SupperApplication.getChannelName());

        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

        // Joins the supported ABIs with commas, adding a separator after every element except the
        // last; for [arm64-v8a, armeabi-v7a] this gives arm64-v8a,armeabi-v7a, and an empty array
        // leaves the parentheses after the model empty.
        StringBuilder sb=new StringBuilder();
        String[] cp=Build.SUPPORTED_ABIS;
        int ii=0;
        for (String c:cp){
            sb.append(c);
            if(ii!=(cp.length-1)){
                sb.append(",");
            }
            ii++;
        }

        s = String.format(Locale.getDefault(),"手机型号：%s", Build.MODEL + " (" + sb.toString()+ ")");
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

        s = String.format(Locale.getDefault(),"生产厂家：%s",Build.BRAND);
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

        s=CheckSelfValidTask.computeSignatureMd5(this);
        s = String.format(Locale.getDefault(), "签名MD5：%s", s);
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

        s = "2020-03-18 16:55:14";
        s = String.format(Locale.getDefault(), "构建时间：%s",s);
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);


        s = String.format(Locale.getDefault(),"推送Flag：%d，msg=%s",2,ChannelSwitch.getPushDescByPushFlag());
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

        // The two timestamp rows are added only when checkSelfValid returns an array; a null
        // result skips both, and any exception here is printed while the remaining rows still
        // load.
        try {
            String[] ts=checkSelfValid();
            if(ts!=null){
                s = String.format(Locale.getDefault(),"首次安装时间=%s",ts[0]);
                adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
                adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

                s = String.format(Locale.getDefault(),"最近更新时间=%s",ts[1]);
                adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
                adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        s=ScrollView.z(null);
        s = String.format(Locale.getDefault(),"ndk.z()=%s",s);
        adapter.addItem(new ListItem2(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, s, itemIdBase), null);
        adapter.addItem(new ListItem2(ListItem2.ItemType.empty_line), null);

        // Rows were added in bulk above, so the list is told to redraw once here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views occupy the first list positions, so they are subtracted to get the adapter
        // index; for example, position 3 with one header maps to row 2.
        int pos = position - listView.getHeaderViewsCount();
        Logger.e(TAG, "onItemClick(),position=" + position + ",header_count=" + listView.getHeaderViewsCount() + ",pos=" + pos);
        // Returning false leaves the long press unconsumed when it lands on a header or past the
        // last row.
        if (pos < 0 || pos >= adapter.getCount()) {
            return false;
        }
        ListItem2 menuItem = (ListItem2) adapter.getAdapterItem(pos).getData();
        // Spacer rows carry no title, so long presses on them are consumed without copying
        // anything.
        if (menuItem.getItemType() != ListItem2.ItemType.empty_line && menuItem.getItemType() != ListItem2.ItemType.empty_line_max) {
            String str = menuItem.getTitle();
            // The full row text, label included, is copied, and a dialog echoes it back.
            ClipboardHelper.copy(str, this);
            showMessageDialog(this, "提示", "内容：【" + str + "】已复制到剪贴板~", "OK", null, null);
        }
        return true;
    }

    /**
     * Returns the package's first-install and last-update times, in that order, formatted as
     * yyyy-MM-dd HH:mm:ss. If the lookup or formatting throws, the exception is printed and null
     * is returned, so the caller skips both rows.
     */
    private String[] checkSelfValid() {
        String[] retS=null;
        try{
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            long fit = pi.firstInstallTime;
            long lut = pi.lastUpdateTime;
            Logger.e(TAG,"firstInstallTime="+fit+"lastUpdateTime="+lut);

            // The index increments after each store, so slot 0 receives the install time and slot
            // 1 the update time.
            int i=0;
            retS=new String[2];
            retS[i++]=DateUtil2.formatDate(fit,"yyyy-MM-dd HH:mm:ss");
            retS[i++]=DateUtil2.formatDate(lut,"yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retS;
    }

}
