/*
 * Lets the user pick preferred book categories and saves them as one comma-separated ID string.
 * onCreate fills the list from BookLibraryCategoryTask. populateAdapter then chains
 * PRCLoadUserSaveCategoryTask, which copies the server-saved IDs into the public static
 * selectedCategories map and marks the data as loaded. Tapping save joins that map's keys and
 * compares them with the saved string; only when they differ are they submitted through
 * CheckBuyStatusTask. A successful save sets the per-user recommend flag, broadcasts
 * SettingService.WHAT_UPPER_X and finishes, and onDestroy empties and nulls the shared map.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.pelverix.R;
import com.pelverix.adapter.PRCategoryAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Category;
import com.pelverix.model.HobbyCategory;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookLibraryCategoryTask;
import com.pelverix.task.CheckBuyStatusTask;
import com.pelverix.task.PRCLoadUserSaveCategoryTask;
import com.pelverix.util.AppPreferences;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import roboguice.inject.InjectView;

/**
 * 定制书坊界面
 */
public class PersonalityRecommendCustomActivity extends SupperActivity implements View.OnClickListener{

    @InjectView(R.id.act_pr_custom_ListView)
    ListView              categoryListView;

    @InjectView(R.id.act_pr_custom_save_tv)
    TextView saveTextView;

    PRCategoryAdapter                    adapter;

    /** true表示数据已经加载完成 */
    private boolean dataLoaded = false;

    /** 服务器端已经保存的分类ID，以逗号分隔 */
    private String savedCategories ="";

    @Override
    protected int getContentView() {
        return R.layout.act_pr_custom;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("定制书坊");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header is attached before setAdapter below, since older Android versions reject
        // headers added after an adapter is set; keep this order.
        addListHeader();
        saveTextView.setOnClickListener(this);
        adapter=new PRCategoryAdapter(this);
        categoryListView.setAdapter(adapter);
        // Starts the two-step load; the save button does nothing until the second step finishes
        // and sets dataLoaded.
        loadCategories();
        reportPageView(this);
    }

    @Override
    public void onClick(View v) {
        if(v==saveTextView){
            // Until loadSavedCategories has finished, selectedCategories may not hold the server's
            // choices yet, so the tap is dropped rather than saving an incomplete set.
            if(!dataLoaded){
                return;
            }
            saveCategories();
        }
    }

    /**
     * 添加列表头部
     * **/
    void addListHeader(){
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_act_pr_list_header, null);

        categoryListView.addHeaderView(headerView);
    }

    /** 先获取所有分类数据，成功后再获取用户保存的【自定义分类】 */
    private void loadCategories(){
        new BookLibraryCategoryTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                showCategories((List<HobbyCategory>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                PersonalityRecommendCustomActivity.this.showProgressDialog("正在拉取所有分类");
            }

            protected void showCategories(List<HobbyCategory> list) throws Exception{
                // Calls the base onSuccess directly because the overriding onSuccess above only
                // casts and forwards here. A null or empty list returns early, so
                // loadSavedCategories never runs and dataLoaded stays false for this screen.
                super.onSuccess(list);
                if(list==null||list.size()==0){
                    return;
                }
                int typename=getCategoryType();
                populateAdapter(list,typename);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                PersonalityRecommendCustomActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * 设置适配器中的数据
     * @param list
     * @param typename
     */
    private void populateAdapter(List<HobbyCategory> list,int typename){
        if(list==null)return;
        if(list.size()==0)return;
        // Finds the first category whose getHobbyIdByTypename() equals typename and moves it to
        // the front of the same list; e.g. typename 2 with [A(1), B(2), C(3)] becomes [B, A, C].
        HobbyCategory categoryRemove=null;
        for(HobbyCategory hobbyCategory:list){
            int hbt=hobbyCategory.getHobbyIdByTypename();
            if(hbt==typename){
                categoryRemove=hobbyCategory;
                break;
            }
        }
        if(categoryRemove!=null){
            list.remove(categoryRemove);
            list.add(0,categoryRemove);
        }
        // Each category is added with a null second argument; ID "4" is skipped, and ID "22" is
        // added only after subcategory "119" is removed from its cats list, which edits the model
        // object itself.
        for(HobbyCategory hobbyCategory:list){
            // 跳过ID为4的分类
            if(hobbyCategory.getId().equals("4")){
                continue;
            }else if(hobbyCategory.getId().equals("22")){
                // 从ID为22的分类中去掉ID为119的子分类
                List<Category> cats=hobbyCategory.getCats();
                // With no subcategories there is nothing to strip, so it is added here and
                // continue avoids the second addItem below.
                if(cats==null||cats.size()==0){
                    adapter.addItem(hobbyCategory,null);
                    continue;
                }
                for(int i=0;i<cats.size();i++){
                    Category c=cats.get(i);
                    String tag=c.getId();
                    if(tag.equals("119")){
                        cats.remove(i);
                    }
                }
            }
            adapter.addItem(hobbyCategory,null);
        }
        adapter.notifyDataSetChanged();
        // Saved selections are fetched only after the full category list is in the adapter, so the
        // refresh in that task's onFinally redraws rows that already exist.
        loadSavedCategories();
    }

    /**
     * 加载用户保存的【自定义分类】并刷新适配器
     */
    private void loadSavedCategories(){
        new PRCLoadUserSaveCategoryTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                showSavedCategories((List<String>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                PersonalityRecommendCustomActivity.this.showProgressDialog("获取已经保存的分类...");
            }
            protected void showSavedCategories(List<String> list) throws Exception{
                super.onSuccess(list);
                if(list==null||list.size()==0){
                    return;
                }
                // An earlier instance's onDestroy may have nulled the static map, so it is
                // recreated here; only the keys matter and the values are empty.
                if(selectedCategories==null){
                    selectedCategories=new TreeMap<>();
                }
                for(String categoryID:list){
                    selectedCategories.put(categoryID,"");
                }
                // selectedCategories is a TreeMap, so its keys are joined in string order; e.g.
                // saved IDs ["7","12","3"] become "12,3,7". saveCategories builds its string the
                // same way, so the two can be compared directly.
                savedCategories=joinCategoryKeys(selectedCategories);
                if(StringUtil.isNotEmpty(savedCategories)) {
                    // A non-empty saved set counts as already customized, so the per-user flag is
                    // set without saving; PersonalityRecommendListActivity reads this flag to
                    // decide whether to open this screen.
                    AppPreferences.setRcFlag(getUserId(),true);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                PersonalityRecommendCustomActivity.this.closeProgressDialog();
                // Runs after success and failure alike, so the list redraws and saving is enabled
                // even if the saved categories could not be fetched.
                adapter.notifyDataSetChanged();
                dataLoaded=true;
            }
        }.execute();
    }

    private void saveCategories(){
        // If the static map was nulled while savedCategories holds several IDs, the map is rebuilt
        // from that string. A single saved ID contains no comma and is not restored this way.
        if(StringUtil.isNotEmpty(savedCategories)){
            if(savedCategories.contains(",")){
                if(selectedCategories==null){
                    selectedCategories=new TreeMap<>();
                    String[] cs=this.savedCategories.split(",");
                    for(String c:cs){
                        selectedCategories.put(c,"");
                    }
                }
            }
        }
        // An empty or null map joins to "", so the user is asked to choose at least one category.
        String newCategories=joinCategoryKeys(selectedCategories);
        if(StringUtil.isEmpty(newCategories)){
            ToastUtil.show(this,"请至少选择一个分类");
            return;
        }
        // Both strings come from joinCategoryKeys over a TreeMap, so the same set of IDs gives the
        // same string whatever order they were picked in; no request is sent and the screen just
        // closes.
        if(StringUtil.isNotEmpty(savedCategories)&&savedCategories.equals(newCategories)){
            // 选择的分类与已保存的相同，无需再次提交
            ToastUtil.show(this,"保存成功");
            finish();
            return;
        }
        saveCategoryString(newCategories);
    }


    private String joinCategoryKeys(Map<String,String> categories){
        if(categories==null||categories.size()==0){
            return "";
        }
        StringBuilder sb=new StringBuilder();
        for(String key:categories.keySet()){
            sb.append(key);
            sb.append(",");
        }
        // Every key is followed by a comma, so the last comma is always the trailing one: keys "3"
        // and "7" build "3,7,", lastIndexOf gives 3, and substring(0,3) returns "3,7". The early
        // return guarantees index is never -1.
        String ids= sb.toString().trim();
        int index=ids.lastIndexOf(",");
        ids=ids.substring(0,index);
        return ids;
    }

    private void saveCategoryString(String newCategoryIds){
        new CheckBuyStatusTask(this,newCategoryIds){
            @Override
               protected void onSuccess(Object o) throws Exception {
                   handleSaveResult((Boolean) o);
               }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                PersonalityRecommendCustomActivity.this.showProgressDialog("正在保存...");
            }

            protected void handleSaveResult(Boolean flag) throws Exception{
                super.onSuccess(flag);
                PersonalityRecommendCustomActivity.this.closeProgressDialog();
                // A null or false result keeps the screen open with an error toast so the user can
                // try again.
                if(flag!=null&&flag){
                    ToastUtil.show(getContext(), "保存成功!");
                    AppPreferences.setRcFlag(getUserId(),true);
                    // PersonalityRecommendListActivity.executeEvent listens for WHAT_UPPER_X and
                    // reloads its books with the new categories.
                    AppEvent appEvent=new AppEvent(PersonalityRecommendCustomActivity.this.getLocation(), EventScope.any);
                    appEvent.setWhat(SettingService.WHAT_UPPER_X);
                    PersonalityRecommendCustomActivity.this.sendEvent(appEvent);
                    PersonalityRecommendCustomActivity.this.finish();
                }else{
                    ToastUtil.show(getContext(), "保存失败，请稍后再试!");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // On an exception only the dialog is closed; no toast is shown and the screen
                // stays open.
                super.onException(e);
                PersonalityRecommendCustomActivity.this.closeProgressDialog();
            };
        }.execute();
    }

    /**
     * 定制页面
     */
    public static Intent createIntent(Context context){
        Intent intent=new Intent(context,PersonalityRecommendCustomActivity.class);
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties and nulls the shared static map, so the next instance starts from the server's
        // saved set rather than this session's picks.
        clearSelectedCategories();
        if(adapter!=null){
            adapter.destory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Always reports RESULT_OK; the list screen that starts this one for a result ignores the
        // code and checks the saved flag instead.
        setResult(RESULT_OK);
    }

    private void clearSelectedCategories(){
        if(selectedCategories==null){
            return;
        }
        selectedCategories.clear();
        selectedCategories=null;
    }

    /**选中的分类，key为分类ID */
    public static Map<String,String> selectedCategories=new TreeMap<String,String>();

    /**
     * Counts a page view in Umeng analytics, tagged with the channel name; an exception is only
     * printed and does not interrupt the screen.
     */
    private void reportPageView(Context context){
        try {
            Map<String,String> map=new HashMap<String,String>();
            map.put("channel_id", SupperApplication.getChannelName());
            MobclickAgent.onEventValue(context, "pv_pr_custom",map,1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
