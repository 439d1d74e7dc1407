/*
 * Shows the user's cloud bookshelf as a list of categories and keeps that list in step with the
 * server. On create it sets up the adapter and, when userType is 1, puts a fixed upload row at
 * index 0. It then runs an automatic sync task under a progress dialog. A successful or null
 * result also starts a local-progress task. Once the sync task is finished, the categories load
 * unless the activity is closing. Tapping the upload row opens the upload screen for a result, and
 * any other row opens that category. A WHAT_UPPER_V event reloads the list.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import com.pelverix.util.ToastUtil;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.core.ThemeManager;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.UserCloudBookShelfCategoryAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.CategoryCard;
import com.pelverix.model.CategoryCountItem;
import com.pelverix.service.SettingService;
import com.pelverix.task.UserCloudBookShelfCategoryTask;
import com.pelverix.task.UserCloudUpdateLocalProgressTask;
import com.pelverix.task.UserCloudUpdateProgressTask;
import com.pelverix.task.PagedBookListTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import ads.UploadList;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class UserCloudBookShelfCategoryActivity extends SupperActivity implements AdapterView.OnItemClickListener {

    @InjectView(R.id.act_user_cloud_bf_category_list)
    ListView categoryListView;

    /**
     * Rows are kept in this order: the optional upload row at 0, then the "all books" row, then
     * one row per category. onActivityResult and loadCategories find rows by these fixed indices.
     */
    UserCloudBookShelfCategoryAdapter adapter=null;

    private int userType;

    /**
     * Takes the value of the sync task's getTimingLog() after each successful automatic sync.
     */
    private String lastSyncId;

    public static Intent newIntent(Context context){
        return new Intent(context, UserCloudBookShelfCategoryActivity.class);
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig ab=new ActionBarConfig("云书架");
        ActionBarConfig.ActionBarItem abi=new ActionBarConfig.ActionBarItem(createActionBarIcon(this, R.drawable.shelf_search));
        abi.setClickable(true);
        List<ActionBarConfig.ActionBarItem> actionBarItems=new ArrayList<ActionBarConfig.ActionBarItem>();
        actionBarItems.add(abi);
        ab.setItems(actionBarItems);
        return ab;
    }

    /**
     * The icon is 40dp wide and 31dp high, and padding is an eighth of the width. At a density of
     * 2 that gives 80x62 px, 10 px top and bottom, and 30 px on the right, so the image sits to
     * the left of its box.
     */
    public static ImageView createActionBarIcon(Activity activity, int resID){
        ImageView iv=new ImageView(activity);
        int size=commonutil.DensityUtil.dip2px(activity, 40);
        int profileHeight = commonutil.DensityUtil.dip2px(activity, 31);
        int padding=size/8;

        ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(size, profileHeight);
        iv.setPadding(0, padding, padding * 3, padding);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(lp);
        iv.setImageResource(resID);
        // The color filter is set after applySkin. The tag string is kept on the view alongside
        // it.
        ThemeManager.getInstance().applySkin(iv);
        iv.setColorFilter(activity.getResources().getColor(R.color.skin_action_bar_icon_col));
        iv.setTag("skin:skin_action_bar_icon_col:tint");
        return iv;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);

        // The action bar holds a single item, the search icon, so every click here opens the
        // search screen.
        DroidUtil.reportEventWithKeyValue("Cloud_Click", "搜索");
        startActivity(UserCloudBookShelfSearchActivity.newIntent(this));
    }

    @Override
    protected int getContentView() {
        return R.layout.act_user_cloud_book_shelf_category;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        categoryListView.setOnItemClickListener(this);

        adapter=new UserCloudBookShelfCategoryAdapter(this);

        categoryListView.setAdapter(adapter);

        // userType is read once and never re-read. onActivityResult and loadCategories both
        // assume row 0 is the upload row whenever this value is 1.
        userType= AppPreferences.getUmengConfig().getA3();

        // The upload row is added before any network call, so it shows at once with a count of 0.
        if(userType==1){
            adapter.addItem(0,new CategoryCountItem(0,new CategoryCard(-1, "我的上传", ""), CategoryCountItem.DataType.upload,false,true),null);
        }

        // Starts the chain: upload sync, then local progress, then a category load from onFinally.
        updateCloudProgress();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is checked against the adapter so a stale click cannot index past the rows.
        if(position<0||position>=adapter.getCount()) return;
        CategoryCountItem itemData=adapter.getItem(position).getData();
        DroidUtil.reportEventWithKeyValue("Cloud_Click",itemData.getCategory().getName());
        if(itemData.getDataType()== CategoryCountItem.DataType.upload){
            // Request code 101 is the one onActivityResult checks to copy the returned upload_num
            // into row 0.
            startActivityForResult(UserUploadActivity.newIntent(this,itemData.getCount()),101);
        }else{
            startActivity(UserCloudBookShelfActivity.newIntent(this,itemData));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==101&&data!=null){
            int uploadNum=data.getIntExtra("upload_num",0);
            // With userType other than 1, row 0 is a normal category and must not have its count
            // overwritten.
            if(adapter!=null&&adapter.getCount()>0&&userType==1){
                CategoryCountItem itemData=adapter.getItem(0).getData();
                itemData.setCount(uploadNum);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateCloudProgress() {
        new UserCloudUpdateProgressTask(this,true){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((Boolean) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                UserCloudBookShelfCategoryActivity.this.showProgressDialog("正在自动同步");
            }

            protected void handleResult(Boolean ret) throws Exception {
                // The result is passed to the base task's own success handling before it is acted
                // on here.
                super.onSuccess(ret);
                if(ret==null){
                    // Nothing to hand up (a new install): the cloud's reading is still taken down.
                    updateLocalProgress();
                    return;
                }
                if(ret){//成功
                    ToastUtil.show(getContext(),"自动同步已完成");
                    lastSyncId=getTimingLog();
                    updateLocalProgress();
                }else{
                    ToastUtil.show(getContext(),"自动同步失败");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A cancelled sync closes the whole screen. Because finish() is called here, the
                // isFinishing() guard in onFinally skips the category load.
                if(e instanceof OperationCanceledException) {
                   UserCloudBookShelfCategoryActivity.this.finish();
                    return ;
                }
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                UserCloudBookShelfCategoryActivity.this.closeProgressDialog();
                if(!UserCloudBookShelfCategoryActivity.this.isFinishing()){
                    loadCategories();
                }
            }
        }.execute();
    }

    private void updateLocalProgress(){
        new UserCloudUpdateLocalProgressTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((Boolean)o);
            }

            protected void handleResult(Boolean ret) throws Exception {
                super.onSuccess(ret);
                // A null result ends quietly; a false result logs nothing.
                if(ret==null) return;
                if(ret){
                    Logger.d(tag,"云书架本地数据刷新成功!");
                }
            }
        }.execute();

    }

    private void loadCategories() {
        new UserCloudBookShelfCategoryTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((UploadList)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                UserCloudBookShelfCategoryActivity.this.showProgressDialog("正在获取分类...");
            }

            protected void handleResult(UploadList ubs) throws Exception {
                super.onSuccess(ubs);
                // A null response leaves the current rows alone; onFinally still refreshes and
                // closes the dialog.
                if(ubs==null){
                    return;
                }

                // On the first load the adapter holds at most the upload row, so nothing is
                // cleared. On a reload (count 5, for example) every row is dropped and the upload
                // row is rebuilt at 0.
                if(adapter.getCount()>1){
                    adapter.clearItems();
                    if(userType==1) {
                        adapter.addItem(0, new CategoryCountItem(0, new CategoryCard(-1, "我的上传", ""), CategoryCountItem.DataType.upload, false, true), null);
                    }
                }

                CategoryCountItem uploadItemData=null;

                if(userType==1){
                    // When userType is 1, index 0 is always the upload row at this point, because
                    // the branch above re-adds it after clearing.
                    uploadItemData=adapter.getItem(0).getData();

                    if(uploadItemData!=null){
                       uploadItemData.setCount(ubs.getUploadCount());
                    }

                }


                List<CategoryCountItem> items=ubs.getItems();

                // With no categories the method returns before the "all books" row is added, so
                // only the upload row, if any, remains.
                if(items==null||items.size()==0){//云书架为空
                   return;
                }


                for(CategoryCountItem item:items){
                    adapter.addItem(item,null);
                }

                // The upload row shows its separator line only when category rows follow it.
                if(uploadItemData!=null){
                    uploadItemData.setIsShowLine(true);
                }


                int insertIndex=0;

                if(userType==1){
                    insertIndex=1;
                }



                // Example: userType 1 with three categories gives upload, all, c1, c2, c3.
                // userType 0 gives all, c1, c2, c3. The "all" row's count is ubs.getCount().
                adapter.addItem(insertIndex,new CategoryCountItem(ubs.getCount(), new CategoryCard(-1, "所有书籍", ""), CategoryCountItem.DataType.all,true,false),null);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The notify runs in onFinally so the list redraws on every outcome, including the
                // early returns above.
                adapter.notifyDataSetChanged();
                UserCloudBookShelfCategoryActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adapter!=null){
            adapter.destory();
        }
        // Leaving this screen drops the paged book list cache.
        PagedBookListTask.clearCache();
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // The search screen sends this event after a delete, so the counts here are refetched.
        if (event.getWhat()== SettingService.WHAT_UPPER_V) {
            loadCategories();
        }
    }
}
