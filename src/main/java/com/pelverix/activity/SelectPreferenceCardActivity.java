/*
 * Reading-preference picker: category cards in a three-column grid that the user toggles on and
 * off. Every toggle updates the ordered name list selectedCategories and re-checks that at least
 * three cards are on and that the choice differs from what the adapter reported as already saved.
 * The bottom button then joins the names with commas, picks the dominant channel from the selected
 * cards' catIds and sends both through SyncHobbyTask. When that task finishes, whatever the
 * outcome, the page opens the main screen and closes. Each view and click is recorded as a
 * StatRecord through StatUploader, carrying the resolved entry scene.
 */
package com.pelverix.activity;

import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.ui.holder.ToggleStateHolder;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.pelverix.R;
import com.pelverix.adapter.PreferencesAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.AdapterItemClickListener;
import com.pelverix.fragment.BookCityFragmentChild;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.model.CategoryItem;
import com.pelverix.service.SettingService;
import com.pelverix.task.SyncHobbyTask;
import com.pelverix.util.ActivityHelper;
import com.pelverix.widget.roundwidget.RoundButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 选择偏好阅读页面
 */
public class SelectPreferenceCardActivity extends SupperActivity implements View.OnClickListener, WrapRecyclerView.ItemClickListener
{

    @InjectView(R.id.pf_rcv)
    RecyclerView recyclerView;

    @InjectView(R.id.skip)
    RoundButton skipButton;

    @InjectView(R.id.back)
    ImageView backButton;

    @InjectView(R.id.bottom_btn)
    TextView bottomButton;


    /**
     * Names the adapter reports as pre-selected right after buildItems. They are the baseline for
     * deciding whether the current choice has changed.
     */
    List<String> savedPreferences;

    PreferencesAdapter adapter;

    /**
     * Comes from the "from_loc" extra and is only used to derive a scene when none was passed.
     */
    private volatile String fromLocation = "";

    private String fromScene = "";


    /**
     * Names of toggled-on categories in tap order, which is also the order of the saved
     * comma-joined string. Adds check contains first, so no name appears twice.
     */
    LinkedList<String> selectedCategories = new LinkedList<>();

    /**
     * Set while a sync is running so a second save request returns early. It is reset in the
     * task's onFinally.
     */
    boolean saving = false;

    /**
     * Only the scene is put on the intent. The "from_loc" extra read in onCreate has to be
     * supplied by other callers.
     */
    public static Intent createIntent(Context context, String fromScene)
    {
        Intent intent = new Intent(context, SelectPreferenceCardActivity.class);
        intent.putExtra("from_scene", fromScene);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (ActivityHelper.isAtLeastLollipop())
        {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        fromLocation = getIntent().getStringExtra("from_loc");
        fromScene = getIntent().getStringExtra("from_scene");
        // Records the page view as soon as the page opens, together with the navigation path
        // leading here.
        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.page_self.name(), null).addPageHistoryMap(getBehaviorPath()));
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        // The skip button starts hidden but keeps its listener, which saves an empty selection
        // with preference 1.
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        adapter = new PreferencesAdapter(this);
        adapter.setListener(new AdapterItemClickListener()
        {
            @Override
            public void onItemClick(AdapterItem adapterItem, View view, int... args)
            {
                // The adapter reports the clicked position as its first argument, which becomes
                // the position in onItemClick.
                SelectPreferenceCardActivity.this.onItemClick(view, args[0]);
            }
        });
        recyclerView.setAdapter(adapter);
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        // Three columns per row: ordinary cards take one cell each.
        linearLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {

                // view type 0 spans the whole row
                if (adapter.getItemViewType(position) == 0)
                {
                    return 3;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter.buildItems();
        recyclerView.scrollToPosition(0);
        // When choices are already saved they seed the selection. The button reads "save" but
        // stays disabled until the selection changes.
        savedPreferences = adapter.getSelectedNames();
        if (savedPreferences != null && savedPreferences.size() > 0)
        {
            selectedCategories.addAll(savedPreferences);
            bottomButton.setText("保存并进入书城");
            bottomButton.setEnabled(false);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Hides the navigation and status bars. From API 19 immersive sticky is added, so bars
        // swiped in hide again by themselves. API 11 and below is left untouched.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else if (Build.VERSION.SDK_INT >= 19)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public Map<String, Object> getBehaviorExtras()
    {
        // The scene is resolved on every call, and resolvePageSource may store the result in
        // fromScene.
        Map<String, Object> map = new HashMap<>(1);
        map.put("scene", resolvePageSource());
        return map;
    }

    @Override
    public void onClick(View v)
    {
        if (v == backButton)
        {
            finish();

        }
        else if (v == skipButton)
        {
            savePreference("", 1);
            StatUploader.addToDB(buildTrackEvent(ActionType.click, "跳过_button", null));
        }
        else if (v == bottomButton)
        {
            if (!bottomButton.isEnabled())
            {
                ToastUtil.show(this, "请选择分类");
                return;
            }
            ArrayList<AdapterItem> allItems = adapter.getItems();
            StringBuilder sb = new StringBuilder();
            // Counts enabled cards by channel catId: 0 male, 1 female, 2 publishing. Enabled cards
            // with other catIds or non-category data count toward none.
            int maleCount = 0, femaleCount = 0, publishCount = 0;
            for (AdapterItem item : allItems)
            {
                Object holder = item.getHolder();
                if (holder instanceof ToggleStateHolder)
                {
                    boolean enabled = ((ToggleStateHolder) holder).getEnabled();
                    if (!enabled)
                    {
                        continue;
                    }
                    Object data = item.getData();
                    if (!(data instanceof CategoryItem))
                    {
                        continue;
                    }
                    CategoryItem category = (CategoryItem) data;
                    if (category.getCatId() == 0)
                    {
                        maleCount++;
                        continue;
                    }
                    if (category.getCatId() == 1)
                    {
                        femaleCount++;
                        continue;
                    }
                    if (category.getCatId() == 2)
                    {
                        publishCount++;
                        continue;
                    }
                }
            }
            // Joins names in tap order, e.g. ["A","B","C"] becomes "A,B,C".
            for (int i = 0, j = selectedCategories.size(); i < j; i++)
            {
                if (i > 0)
                {
                    sb.append(",");
                }
                sb.append(selectedCategories.get(i));
            }
            String sp = sb.toString();
            // Nothing is saved or tracked when the selection is empty.
            if (sp.length() > 0)
            {
                // Picks the larger of the male and female counts, with ties going male. Publishing
                // wins only when it is strictly above that larger count. E.g. male 2, female 4,
                // publish 4 gives 2, while male 1, female 1, publish 2 gives 22.
                int t = 1;
                String tag = "男生";
                if (maleCount < femaleCount)
                {
                    if (femaleCount < publishCount)
                    {
                        t = 22;
                        tag = "出版";

                    }
                    else
                    {
                        t = 2;
                        tag = "女生";
                    }
                }
                else
                {
                    if (maleCount < publishCount)
                    {
                        t = 22;
                        tag = "出版";
                    }
                }
                savePreference(sb.toString(), t);
                Map<String, Object> map = new HashMap<>(2);
                map.put("category", sb.toString());
                map.put("preference", tag);
                StatUploader.addToDB(buildTrackEvent(ActionType.click, "保存_button", map));
            }
        }
    }

    @Override
    public void onItemClick(View pfToggle, int pfId)
    {
        // The position is the adapter position, used both to read the card and to refresh it.
        Object tData = adapter.getItem(pfId).getData();
        if (tData instanceof CategoryItem)
        {
            Object holder = adapter.getItem(pfId).getHolder();
            String categoryName = ((CategoryItem) tData).getRealName();
            if (holder instanceof ToggleStateHolder)
            {
                ToggleStateHolder toggleStateHolder = (ToggleStateHolder) holder;
                // Flips the card first, then brings the name list in line with the new state.
                toggleStateHolder.toggleEnabled();
                if (toggleStateHolder.getEnabled())
                {
                    if (!selectedCategories.contains(categoryName))
                    {
                        selectedCategories.add(categoryName);
                    }
                }
                else
                {
                    if (selectedCategories.contains(categoryName))
                    {
                        selectedCategories.remove(categoryName);
                    }
                }
                // The threshold counts enabled holders across all adapter items, not the name
                // list. With two cards on, the button shows the prompt and is disabled.
                if (countEnabledCards() < 3)
                {
                    bottomButton.setText("请至少选择3个分类");
                    bottomButton.setEnabled(false);
                }
                else
                {
                    bottomButton.setText("保存并进入书城");
                    // With three or more cards on, saving is allowed only when the selection
                    // differs from the saved baseline.
                    bottomButton.setEnabled(!isSelectionUnchanged());
                }
                // Rebinds just this card so its selected look follows the new toggle state.
                adapter.notifyItemChanged(pfId);
                Map<String, Object> map = new HashMap<>(2);
                map.put("category", categoryName);
                map.put("status", toggleStateHolder.getEnabled() ? "选中" : "取消选中");
                StatUploader.addToDB(buildTrackEvent(ActionType.click, "分类_item", map));
            }
        }
    }

    /**
     * True when the current names equal the saved baseline as sets. Because selectedCategories
     * holds no duplicates, the same size plus containsAll means the same set, e.g. {A,B,C} against
     * [C,A,B]. A null baseline always counts as changed.
     */
    private boolean isSelectionUnchanged()
    {
        if (savedPreferences == null)
        {
            return false;
        }
        if (savedPreferences.size() != selectedCategories.size())
        {
            return false;
        }
        return selectedCategories.containsAll(savedPreferences);
    }

    /**
     * Counts enabled ToggleStateHolder items whatever data they carry.
     */
    private int countEnabledCards()
    {
        ArrayList<AdapterItem> allItems = adapter.getItems();
        int len = 0;
        for (AdapterItem item : allItems)
        {
            Object holder = item.getHolder();
            if (holder instanceof ToggleStateHolder)
            {
                boolean enabled = ((ToggleStateHolder) holder).getEnabled();
                if (enabled)
                {
                    len++;
                }
            }
        }
        return len;
    }

    @Override
    protected int getContentView()
    {
        return R.layout.act_pf_choice_cards;
    }

    /**
     * Sends the comma-joined names and the preference id. Calls made while a save is pending are
     * dropped.
     */
    private void savePreference(String categories, int preference)
    {
        if (saving)
        {
            return;
        }
        saving = true;
        new SyncHobbyTask(this, categories, preference, false)
        {
            @Override
            protected void onPreExecute() throws Exception
            {
                super.onPreExecute();
                showProgressDialog("");
            }

            @Override
            protected void onSuccess(Object data) throws Exception
            {
                // The Boolean result is not inspected, and failures are only passed to the base
                // handler.
                onSaved((Boolean) data);
            }

            protected void onSaved(Boolean resultCode) throws Exception
            {
                super.onSuccess(resultCode);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException
            {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                // Runs after both success and failure, so the user reaches the main screen either
                // way. The saving flag is cleared only afterwards.
                super.onFinally();
                closeProgressDialog();
                enterMainActivity();
                saving = false;
            }
        }.execute();
    }

    /**
     * Broadcasts the settings event to any scope, opens the main screen on tab index 1, and
     * returns RESULT_OK to the caller.
     */
    private void enterMainActivity()
    {
        sendEvent(new AppEvent(EventScope.any, SettingService.WHAT_AV));
        startActivity(MainActivity.createIntentForTab(this, 1));
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Only when no scene was passed and a location exists, the location is compared with the
     * event-scope URIs of known source screens and a matching label is cached into fromScene. An
     * unmatched location leaves fromScene as it was.
     */
    private String resolvePageSource()
    {
        if (StringUtil.isEmpty(fromScene) && fromLocation != null)
        {
            if (fromLocation.equals(new EventScope(UserCenterFragment.class.getName()).getUri()))
            {
                fromScene = "个人中心";
            }
            else if (fromLocation.equals(new EventScope(BookSearchActivity.class.getName()).getUri()))
            {
                fromScene = "搜索结果";
            }
            else if (fromLocation.equals(new EventScope(BookCityFragmentChild.class.getName()).getUri()))
            {
                fromScene = "精选";
            }
            else if (fromLocation.equals(new EventScope(ClassifyDetailsActivity.class.getName()).getUri()))
            {
                fromScene = "书库";
            }
        }
        return fromScene;
    }

    /**
     * Builds one tracking record for this page under the page name yue_du_xi_hao, with this page
     * as parent and the behaviour extras as JSON page params. If action params fail to serialise,
     * the error is printed and the record is returned without them.
     */
    private StatRecord buildTrackEvent(ActionType actionType, String target, Object actionParamsObj)
    {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.yue_du_xi_hao.name());
        record.setTarget(target);
        record.setAction(actionType.name());
        record.setParentPage(getPageKey());
        if (getBehaviorExtras() != null)
        {
            record.setPageParams(JsonUtil.getGson().toJson(getBehaviorExtras()));
        }
        if (actionParamsObj != null)
        {
            try
            {
                String actionParams = JsonUtil.getGson().toJson(actionParamsObj);
                record.setActionParams(actionParams);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return record;
    }
}
