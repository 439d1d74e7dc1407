/*
 * Shows a single-choice list whose rows depend on the launching intent's action: page-turn
 * animations, screen-protection timeouts, or speaker names from a string array. The tapped choice
 * is returned to the caller. The same action string selects both the action bar title and the
 * rows, so the two match. A tap puts the chosen MenuItem in the result intent under the key data
 * with RESULT_OK and closes the screen.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.CommonRowItemAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.MenuItem;

import roboguice.inject.InjectView;

public class SettingForAnimationAndTimeActivity extends SupperActivity implements AdapterView.OnItemClickListener {

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // An unrecognised action leaves the title empty, and initMenuItems() adds no rows.
        String title = "";
        if ("ACTION_ANIMATION".equals(getIntent().getAction())) {
            title = "选择翻页动画";
        } else if ("ACTION_SCREEN_PROTECTED_TIME".equals(getIntent().getAction())) {
            title = "选择屏幕保护时间";
        }else if("ACTION_SPEAKER_LIST".equals(getIntent().getAction())){
            title="选择发音人";
        }
        ActionBarConfig config = new ActionBarConfig(title);
        return config;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_font_style;
    }

    @InjectView(R.id.act_font_style_list_lv)
    PullToRefreshListView listView;

    CommonRowItemAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be loaded before initMenuItems(), because the speaker branch reads it.
        speakerNames=getResources().getStringArray(R.array.voicer_cloud_entries);
        initMenuItems();
        // initMenuItems created the adapter on the line above; setting it earlier would pass null.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private String[] speakerNames=null;

    private void initMenuItems() {
        // A new adapter is built on each call, so rows are never appended to an earlier list.
        adapter = new CommonRowItemAdapter(this);
        if ("ACTION_ANIMATION".equals(getIntent().getAction())) {
            adapter.addItem(new MenuItem(2, "3D", 1, false),null);
            adapter.addItem(new MenuItem(4,"左右平移", 1, false),null);
            adapter.addItem(new MenuItem(3, "左右滑动", 1, false),null);
            adapter.addItem(new MenuItem(10, "无动画", 1, false),null);
        } else if ("ACTION_SCREEN_PROTECTED_TIME".equals(getIntent().getAction())) {
            // The first argument here equals the minutes shown in the title, e.g. 5 for 5分钟.
            adapter.addItem(new MenuItem(2,"2分钟", 2, false),null);
            adapter.addItem(new MenuItem(5,"5分钟", 2, false),null);
            adapter.addItem(new MenuItem(10,"10分钟", 2, false),null);
        }else if("ACTION_SPEAKER_LIST".equals(getIntent().getAction())){
            // Each speaker gets its array index as its id, so the id matches the name's position
            // in voicer_cloud_entries.
            for(int i=0;i<speakerNames.length;i++){
                adapter.addItem(new MenuItem(i,speakerNames[i],3,false),null);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views are subtracted so the index matches the adapter row; for example, position
        // 1 under one header gives row 0.
        int pos = position - listView.getHeaderViewsCount();
        MenuItem menuItem = adapter.getItem(pos).getData();
        Intent intent = new Intent();
        // The caller receives the whole MenuItem under the extra key data, together with
        // RESULT_OK, before finish closes this screen.
        intent.putExtra("data",menuItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
