/*
 * Shows the hobby tags in a list with a header, lets the user mark exactly one, and submits it
 * through BookHobbySelectAddTask. After that it opens the main screen or just finishes with
 * RESULT_OK. The from_loc extra decides the mode: only a launch from the GuideActivity scope is
 * the first run, and any other source is setting mode. In setting mode the task's default tags are
 * shown without books and the saved tag is preselected. In the first run the task is executed,
 * shows the defaults first and then fills books into the first two items. selectedTagType,
 * recommendBooksByTag and isSubmitting are shared between the click handlers and the task
 * callbacks.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.ui.holder.ToggleStateHolder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.data.TagBook;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.notch.NotchHelper;

import app.bookmodel.BookSummary;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.pelverix.R;
import com.pelverix.adapter.HobbyChoiceAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.base2.AdapterItem;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.TimeStamp;
import com.pelverix.model.TimeStampCache;
import com.pelverix.service.SettingService;
import com.pelverix.task.HobbyRecommendBooksTask;
import com.pelverix.task.BookHobbySelectAddTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.MyAppWidgetProviderNew;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/** 偏好选择Activity
 */
public class PreferenceChoiceActivity extends SupperActivity implements View.OnClickListener,
        FamiliarRecyclerView.OnItemClickListener
{


    @InjectView(R.id.act_pf_choice_btn_bobby_select_ok_tv)
    private TextView bobbySelectOkView;


    @InjectView(R.id.act_pf_choice_btn_bobby_select_tips)
    private TextView bobbySelectTipsView;



    @InjectView(R.id.act_pf_choice_list_view)
    private FamiliarRecyclerView recyclerView;

    /**
     * Created in onCreate before loadRecommendBooks runs, since updateHobbyItems appends to it;
     * each item carries a TagBook and a ToggleStateHolder.
     */
    private HobbyChoiceAdapter adapter;

    private View headerView;

    /**
     * Raw from_loc extra, compared case-insensitively against the GuideActivity and
     * LoginActivityNew scope URIs. It decides the mode, whether books are saved and where to go
     * after submitting.
     */
    private volatile  String fromLocation="";

    /**
     * True for every source except the GuideActivity scope, including a missing extra.
     */
    private boolean isSettingMode=false;

    /**
     * Tag type of the current choice; -1 means nothing is chosen, which blocks onClick and
     * disables the OK button.
     */
    private int selectedTagType = -1;

    /**
     * Keeps submitHobbySelect from starting a second task while one is running; cleared in the
     * task's onFinally.
     */
    boolean isSubmitting=false;

    /**
     * Filled only in handleRecommendResult and keyed by tag type, so lookups return null in
     * setting mode and addPreferenceStat then records nothing.
     */
    private  Map<Integer,TagBook> recommendBooksByTag=new HashMap<>();

    /**
     * Only a caller whose URI equals the SettingActivity class name (ignoring case) gets this list
     * screen; every other caller is sent to PreferenceChoiceActivityNew. Both intents carry the
     * caller URI as from_loc, which the target reads back in onCreate.
     */
    public static Intent createIntent(Context context, EventScope from) {
        Intent intent=null;
        if(SettingActivity.class.getName().equalsIgnoreCase(from.getUri())){
            intent=new Intent(context,PreferenceChoiceActivity.class);
        }else{
            intent=PreferenceChoiceActivityNew.createIntent(context,from);
        }
        intent.putExtra("from_loc",from.getUri());
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup is caught and only recorded as a page stat, so the screen stays
        // open in whatever state was reached.
        try {
            TimeStampCache.getInstance().put(PageName.pian_hao_xuan_zhe, TimeStamp.getNewInstance());
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_进入"));
            StatUploader.addToDB2(buildStatEvent(ActionType.view, PageName.page_self.name(), null));
            NotchHelper.enableNotchDisplay(this);
            setDisableSwipe();
            // Must run before loadRecommendBooks, which reads isSettingMode to decide whether to
            // execute the task.
            initSettingMode();
            adapter = new HobbyChoiceAdapter(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnItemClickListener(this);
            loadRecommendBooks();
            markPreferenceEntered();
        }catch (Exception e){
            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_onCreate()_出错,msg="+e.getMessage()));
        }
    }

    /**
     * Records in preferences that the screen was entered and sends a WHAT_AU event with false as
     * its data.
     */
    private void markPreferenceEntered() {
        AppPreferences.markEnterPreferenceChoice();
        AppEvent appEvent=new AppEvent(EventScope.any, SettingService.WHAT_AU);
        appEvent.setData(false);
        sendEvent(appEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initSettingMode() {
        try{
            fromLocation=getIntent().getStringExtra("from_loc");
            EventScope fromScope=new EventScope(GuideActivity.class.getName());
            if(StringUtil.isNotEmpty(fromLocation)&&fromLocation.equals(fromScope.getUri())) {
                isSettingMode = false;
                DroidUtil.reportEventWithKeyValue("Pre_First_PV", "-");
            }
            else {
                isSettingMode = true;
                DroidUtil.reportEventWithKeyValue("Pre_Set_PV", "-");
            }

            // Inflated against the recycler so it gets proper layout params, but not attached;
            // addHeaderView attaches it.
            headerView= LayoutInflater.from(this).inflate(R.layout.header_pf_choice_layout,recyclerView,false);
            recyclerView.addHeaderView(headerView);
            bobbySelectOkView.setOnClickListener(this);
            if (isSettingMode) {
                bobbySelectOkView.setText("保存设置");
                bobbySelectTipsView.setVisibility(View.INVISIBLE);
            } else {
                bobbySelectOkView.setText("开启阅读好时光");
            }
        }catch (Exception e){
            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_addHeader()_出错,msg="+e.getMessage()));
        }
        // Outside the try so it runs even when header setup failed; updateLayout catches a null
        // header itself.
        updateLayout(false);
        if(DroidUtil.isAtLeastLollipop())
        {
            // Colour 0 is fully transparent; setStatusBarColor exists only from Lollipop (API 21),
            // hence the check.
            getWindow().setStatusBarColor(0);
        }
    }

    /**
     * Sets the list divider height and the header's bottom padding, keeping its other paddings.
     * The old style (false, used at start) gives 42dp padding and 14dp dividers. The new style
     * (true, used once first-run recommendations arrive) gives 5dp and 0dp.
     */
    private void updateLayout(boolean isNewStyle){
        try {
            int headerheight;
            int stdDividerHeight;
            if (isNewStyle) {
                headerheight = DensityUtil.dip2px(PreferenceChoiceActivity.this, 5);
                stdDividerHeight = DensityUtil.dip2px(PreferenceChoiceActivity.this, 0);
            } else {
                headerheight = DensityUtil.dip2px(PreferenceChoiceActivity.this, 42);
                stdDividerHeight = DensityUtil.dip2px(PreferenceChoiceActivity.this, 14);
            }
            recyclerView.setDividerHeight(stdDividerHeight);
            headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(), headerView.getPaddingRight(), headerheight);
        }catch (Exception e){
            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_updateViewLayout()_出错,msg="+e.getMessage()));
        }
    }

    @Override
    public void onClick(View v) {
        // -1 means no tag has been chosen yet; the user gets a toast and nothing is submitted.
        if(selectedTagType == -1){
            ToastUtil.show(this,"请至少选择一个偏好");
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_onClick()_未选偏好"));
            return;
        }
        submitHobbySelect(selectedTagType);
        if(isSettingMode)
            DroidUtil.reportEventWithKeyValue("Pre_Set_Done", selectedTagLabel());
        else
            DroidUtil.reportEventWithKeyValue("Pre_First_Done",selectedTagLabel());
        // The click stat is added only if the chosen tag has an entry in recommendBooksByTag.
        addPreferenceStat(recommendBooksByTag.get(selectedTagType),"开启阅读_button");
    }

    /**
     * Does nothing when tagBook is null. Otherwise it records a click on target with the tag title
     * as Preference and, if the tag has books, their ids as bookID; for books with ids 11 and 12
     * that is "11,12".
     */
    private void addPreferenceStat(TagBook tagBook,String target){
        Map<String, String> params = null;
        if(tagBook != null){
            params = new HashMap<>();
            params.put("Preference", tagBook.getTitle());
            if(StringUtil.isNotEmpty(getBookIdsString(tagBook)))
                params.put("bookID", getBookIdsString(tagBook));
            StatUploader.addToDB2(buildStatEvent(ActionType.click, target, params));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_退出"));
        // The adapter may be null when onCreate failed before creating it.
        if(adapter != null)adapter.release();
    }

    /**
     * Appends one item per tag, so a second call would add the tags again. In setting mode the
     * last saved tag id becomes the selection and books are hidden. In the first run books are
     * shown and nothing is preselected unless selectedTagType is already set.
     */
    private void updateHobbyItems(List<TagBook> tagBooks) {
        if (isSettingMode) {
           selectedTagType = AppPreferences.getHobbyLastSendTagId();
        }

        boolean isContainsFlag = false;
        for(TagBook tagBook: tagBooks){
            int tagId = tagBook.getTagType();
            if(isSettingMode)
                tagBook.setShowBooks(false);
            else
                tagBook.setShowBooks(true);
            // Only the tag equal to selectedTagType starts toggled on; with -1, none does.
            isContainsFlag = tagId == selectedTagType;
            adapter.addItem(tagBook, new ToggleStateHolder(isContainsFlag));
        }
        adapter.notifyDataSetChanged();
        // The OK button is enabled only once a tag is selected.
        bobbySelectOkView.setEnabled(selectedTagType != -1);
    }


    /**
     * Maps tag type 1 to "男生", 22 to "出版" and every other value, including -1, to "女生" for the
     * done event.
     */
    private String selectedTagLabel(){
        String flag = "女生";
        switch (selectedTagType){
            case 1:
                flag = "男生";
                break;
            case 22:
                flag = "出版";
                break;
        }
        return flag;
    }


    @Override
    public void onItemClick(FamiliarRecyclerView parent, View view, int position) {
        // A negative position is clamped to the first item.
        if (position < 0) {
            position = 0;
        }
        try {
            int itemCount = adapter.getItemCount();
            AdapterItem adapterItem = adapter.getItem(position);
            Object o = adapterItem.getData();
            if (o instanceof TagBook) {
                TagBook tagBook = (TagBook) o;
                int tagId = tagBook.getTagType();
                // Tapping the tag that is already selected returns at once, so no stat is sent and
                // the items are not redrawn.
                if (selectedTagType == tagId)
                    return;
                selectedTagType = tagId;
                if(isSettingMode)
                    DroidUtil.reportEventWithKeyValue("Pre_Set_Click", tagBook.getTitle());
                else
                    DroidUtil.reportEventWithKeyValue("Pre_First_Click", tagBook.getTitle());
                addPreferenceStat(tagBook,"偏好_item");
                // Single selection: only the tapped position's holder is enabled and every other
                // item is switched off. Each state is cast to ToggleStateHolder, which holds
                // because updateHobbyItems gives every item one.
                for (int i = 0; i < itemCount; i++) {
                    ToggleStateHolder toggleStateHolder = (ToggleStateHolder) adapter.getItem(i).getState();
                    if (i == position) {
                        toggleStateHolder.setEnabled(true);
                    } else {
                        toggleStateHolder.setEnabled(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        bobbySelectOkView.setEnabled(selectedTagType != -1);
    }


    /**
     * Joins the ids of the tag's books with commas and no trailing comma, e.g. ids 3, 5, 8 give
     * "3,5,8"; a null or empty list gives "".
     */
    private String getBookIdsString(TagBook tagBook){
        List<BookSummary> books = tagBook.getBooks();
        if(books == null)
            return "";
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < books.size(); i++){
            stringBuilder.append(books.get(i).getId());
            if(i < books.size()-1)
                stringBuilder.append(",");
        }
        return stringBuilder.toString();
    }

    /**
     * While isSubmitting is true, further calls are ignored. On success the chosen id is sent as a
     * WHAT_AC event, and an explicit HOBBY_TAG_ID_CHANGED broadcast goes to the widget provider.
     */
    private void submitHobbySelect(final int hobbyId) {
        if (isSubmitting)
            return;
        isSubmitting = true;
        BookHobbySelectAddTask task=new BookHobbySelectAddTask(this,hobbyId) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleSuccess((Boolean) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The progress dialog opened here is closed in onFinally.
                PreferenceChoiceActivity.this.showProgressDialog("");
            }

            protected void handleSuccess(Boolean result) throws Exception {
                super.onSuccess(result);
                AppEvent appEvent = new AppEvent(EventScope.any, SettingService.WHAT_AC);
                appEvent.setData(hobbyId);
                PreferenceChoiceActivity.this.sendEvent(appEvent);
                final Intent intent = new Intent("com.pelverix.HOBBY_TAG_ID_CHANGED");
                DroidUtil.sendExplicitBroadcast(PreferenceChoiceActivity.this, intent, MyAppWidgetProviderNew.class);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Navigation runs from onFinally, before the dialog is closed and the flag is
                // cleared.
                navigateAfterSelect();
                PreferenceChoiceActivity.this.closeProgressDialog();
                isSubmitting = false;
            }
        };
        EventScope mainScope=new EventScope(LoginActivityNew.class.getName());
        EventScope guideScope=new EventScope(GuideActivity.class.getName());
        // Books are saved only when the screen was opened from the LoginActivityNew or
        // GuideActivity scope.
        task.setSaveBooks(mainScope.getUri().equalsIgnoreCase(fromLocation)||guideScope.getUri().equalsIgnoreCase(fromLocation));
        task.execute();
    }


    /**
     * Opens MainActivity on tab 1 with is_from_hobby_choice set when the app type is 9 or the
     * screen came from the GuideActivity scope; in every case it then finishes with RESULT_OK.
     */
    private void navigateAfterSelect() {
        EventScope guideScope = new EventScope(GuideActivity.class.getName());

        if (SettingService.getAppType() == 9) {
            Intent intent = MainActivity.createIntentForTab(PreferenceChoiceActivity.this, 1);
            intent.putExtra("is_from_hobby_choice", true);
            startActivity(intent);
        } else {
            if(guideScope.getUri().equalsIgnoreCase(fromLocation)){
                Intent intent = MainActivity.createIntentForTab(PreferenceChoiceActivity.this, 1);
                intent.putExtra("is_from_hobby_choice", true);
                startActivity(intent);
            }
        }
        finishWithResult();
    }

    private void finishWithResult(){
        setResult(RESULT_OK);
        finish();
    }

    /**
     * In setting mode the task is built only for its default tags and never executed. The list
     * shows those defaults, and a stat is sent for the first one that matches the saved selection.
     * In the first run the task is executed: onPreExecute shows the defaults, and
     * handleRecommendResult later attaches books to them.
     */
    private void loadRecommendBooks(){
        HobbyRecommendBooksTask task=new HobbyRecommendBooksTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleRecommendResult((List<TagBook>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                updateHobbyItems(defaultRecommendTags());
            }

            protected void handleRecommendResult(List<TagBook> result) throws Exception {
                super.onSuccess(result);
                if (result == null)
                    return;
                // The compact header layout is used only in the first run, once recommendations
                // exist.
                if(!isSettingMode)
                    updateLayout(true);
                List<AdapterItem> tagItems = adapter.getItems();
                // Copies books from result entries 0 and 1 into adapter items 0 and 1 by position,
                // so the result order must match the default tag order. Those tags are then keyed
                // into recommendBooksByTag.
                for(int i = 0; i < 2; i++){
                    AdapterItem item = tagItems.get(i);
                    Object object = item.getData();
                    if(object instanceof TagBook){
                        TagBook tagBook = (TagBook) object;
                        tagBook.setBooks(result.get(i).getBooks());
                        recommendBooksByTag.put(tagBook.getTagType(),tagBook);//加入map
                    }
                }
                adapter.notifyDataSetChanged();

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Sends a stat for the currently selected tag. In the first run nothing is
                // selected unless the user tapped before this ran, so the lookup yields null and
                // addPreferenceStat records nothing.
                TagBook tagBook = recommendBooksByTag.get(selectedTagType);
                addPreferenceStat(tagBook,"偏好_item");
            }
        };

        if (isSettingMode) {
            updateHobbyItems(task.defaultRecommendTags());
            for(int i = 0; i < task.defaultRecommendTags().size(); i++){
                if(selectedTagType == task.defaultRecommendTags().get(i).getTagType()) {
                    addPreferenceStat(task.defaultRecommendTags().get(i), "偏好_item");
                    break;
                }
            }
        }
        else
            task.execute();
    }

    /**
     * Builds a record for this page with the given target and action name. Params, when given, are
     * serialized to JSON with Gson, and a serialization failure leaves them unset.
     */
    private StatRecord buildStatEvent(ActionType actionType,String target,Object params){
        StatRecord statRecord=StatRecord.getNewInstance();
        statRecord.setPage(PageName.pian_hao_xuan_zhe.name());
        statRecord.setTarget(target);
        statRecord.setAction(actionType.name());
        if(params!=null) {
            try {
                String body = JsonUtil.getGson().toJson(params);
                statRecord.setActionParams(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statRecord;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_pf_choice;
    }
}
