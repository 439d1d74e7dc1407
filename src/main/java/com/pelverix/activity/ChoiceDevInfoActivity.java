/*
 * Lets the user pick the storage volume that holds the app's book directory and moves the books
 * there. onCreate sends a WHAT_UPPER_K event; executeEvent handles only the one sent from this
 * screen, reads the volumes into storageList and, when there are two or more, posts message 1. On
 * that message executeMessage rebuilds the rows and marks the current root as selected. A row
 * click checks free space, asks for confirmation and runs MoveStorageTask; a successful move sends
 * the event again, so the list is rebuilt with the new selection.
 */
package com.pelverix.activity;

import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.CommonRowItemAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.MenuItem;
import com.pelverix.service.SettingService;
import com.pelverix.task.MoveStorageTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.StoragePathHelper;

import java.util.List;

import roboguice.inject.InjectView;
import dialog.ConfirmDialog;

/**
 * 选择容量信息Activity
 */

public class ChoiceDevInfoActivity extends com.pelverix.base.SupperActivity implements AdapterView.OnItemClickListener{

    @InjectView(R.id.act_font_style_list_lv)
    PullToRefreshListView listView;

    CommonRowItemAdapter adapter=null;

    /**
     * Written in executeEvent and read when message 1 is handled.
     */
    List<StoragePathHelper.StorageVolume> storageList=null;

    public static Intent createIntent(Context context){
        Intent intent=new Intent(context,ChoiceDevInfoActivity.class);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig config=new ActionBarConfig("设置书籍下载目录");
        return config;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_font_style;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter=new CommonRowItemAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        sendEvent(new AppEvent(getLocation(), SettingService.WHAT_UPPER_K));
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // Other events, or this event coming from another screen, are left to the base class.
        if(event.getWhat()== SettingService.WHAT_UPPER_K && event.getFrom().getUri().equalsIgnoreCase(getLocation().getUri())){
            storageList= StoragePathHelper.getInstance().getVolumes(this);
            // With fewer than two volumes there is no choice to offer, so no rows are built.
            if(storageList!=null && storageList.size()>=2){
                sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        if(msg.what==1){
            if(storageList==null || storageList.size()==0){
                return;
            }
            adapter.clearItems();
            // Paths are compared ignoring case, both here and in onItemClick.
            String curAppStorage= getAppRootDir();
            int index=1;
            for(StoragePathHelper.StorageVolume volume:storageList){
                // Rows are numbered from 1; extra1 keeps the raw path for the click handler, since
                // the row text has the size appended.
                MenuItem menuItem=new MenuItem(volume.getPath(),index);
                menuItem.setExtra1(volume.getPath());
                menuItem.setShowArraw(false);
                String ss=""+volume.getAvailableSize();
                // Row text is the path, two ideographic spaces, then the free size in MB in
                // parentheses.
                String text=volume.getPath()+"\u3000\u3000("+ss+"MB)";
                if(curAppStorage!=null && curAppStorage.equalsIgnoreCase(volume.getPath())){
                    menuItem.setSelected(true);
                }else{
                    menuItem.setSelected(false);
                }
                menuItem.setText(text);
                adapter.addItem(menuItem,null);
                index++;
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int headerCount=listView.getHeaderViewsCount();
        // List positions count header views, so those are removed before indexing the adapter.
        int realPosition=position - headerCount;
        MenuItem menuItem= adapter.getItem(realPosition).getData();
        String oldPath = getAppRootDir();
        // Picking the directory already in use does nothing.
        if(oldPath!=null && oldPath.equalsIgnoreCase(menuItem.getExtra1())){
            return;
        }
        StatFs statFs = new StatFs(menuItem.getExtra1());
        long blockSize = statFs.getBlockSize();
        long blocks = statFs.getAvailableBlocks();
        // Free bytes become whole MB through two divisions: 30000 free blocks of 4096 bytes are
        // 122880000 bytes, which is 117 MB, under 128, so the move is refused.
        long availableSize = (blockSize * blocks) / 1024 / 1024;
        if (availableSize < 128) {
            ToastUtil.show(this, "新的目录可用空间小于128M,禁止移动", 1);
            return;
        }
        // Both paths travel in the bundle that the dialog hands back to onOK.
        final Bundle bundle=new Bundle();
        bundle.putString("old_path",oldPath);
        bundle.putString("new_path",menuItem.getExtra1());
        String message="移动书籍对某些手机有一定的风险,请慎重！！！\n"
                        +"切换目录时会把旧目录中的书籍移动至新的目录下。如果旧目录中的书籍较多，则会花费较长的时间。是否继续？\n"
                        +"注意:(1)在移动过程中请勿关闭此页面\n"
                        +"(2)请确保新的目录有足够的空间";
        SupperActivity.showConfirmDialog(this, "切换目录", message, bundle, new ConfirmDialog.DialogCallback() {
            @Override
            public void onOK(Bundle params) {

                String oldPath=params.getString("old_path");
                String newPath=params.getString("new_path");
                moveBooks(oldPath,newPath);
            }

            @Override
            public void onCancel(Bundle bundle) {

            }
        });

    }

    /**
     * The kept app root; none is kept before a first move, when the books are on the phone's storage.
     */
    private static String getAppRootDir() {
        String dir = AppPreferences.getAppRootDir();
        return dir != null ? dir : Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private void moveBooks(String oldPath,String newPath){
        new MoveStorageTask(this,oldPath,newPath){
            @Override
            protected void onSuccess(Object o) throws Exception {
                // The task's result is cast to Boolean and handled in onMoved.
                onMoved((Boolean)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                // The progress dialog stays up for the whole move and is closed in onFinally.
                ChoiceDevInfoActivity.this.showProgressDialog("正在移动书籍至新的目录");
            }

            protected void onMoved(Boolean success) throws Exception{
                super.onSuccess(success);
                // Only a true result refreshes the list and shows a toast.
                if(success){
                    ChoiceDevInfoActivity.this.sendEvent(new AppEvent(ChoiceDevInfoActivity.this.getLocation(), SettingService.WHAT_UPPER_K));
                    ToastUtil.show(ChoiceDevInfoActivity.this.getApplicationContext(),"移动成功");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                ChoiceDevInfoActivity.this.closeProgressDialog();
            }

        }.execute();
    }
}
