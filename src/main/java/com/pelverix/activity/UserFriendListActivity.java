/*
 * Lists friends in a SwipeMenuListView backed by UserFriendListAdapter, which onCreate fills with
 * twelve fixed sample profiles. Each row gets one swipe menu item, a red delete button, that
 * removes the row from the adapter and refreshes the list. The action bar carries one clickable
 * "添加好友" text item; clicks on it and on rows only show toasts. The adapter's destory is called in
 * onDestroy.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import com.pelverix.util.ToastUtil;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.UserFriendListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 好友列表，可侧滑删除好友
 */
public class UserFriendListActivity extends SupperActivity implements AdapterView.OnItemClickListener,
        SwipeMenuListView.OnMenuItemClickListener {

    @InjectView(R.id.act_user_friend_list_view)
    SwipeMenuListView friendListView;
    UserFriendListAdapter friendAdapter;

    /**
     * Exactly one action bar item is added, so onActionBarClick can identify it as child item 0.
     */
    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig default_ = new ActionBarConfig("我的好友");
        List<ActionBarConfig.ActionBarItem> items = new ArrayList<ActionBarConfig.ActionBarItem>();
        ActionBarConfig.ActionBarItem actionBarItem = new ActionBarConfig.ActionBarItem(createAddFriendText());
        actionBarItem.setClickable(true);
        items.add(actionBarItem);
        default_.setItems(items);
        return default_;
    }

    // 动作栏右侧的“添加好友”按钮
    private TextView createAddFriendText() {
        TextView textView = new TextView(this);
        // Padding is one fifth of 40 dp, i.e. 8 dp, e.g. 24 px at density 3, applied on all four
        // sides.
        int padding = DensityUtil.dip2px(this, 40) / 5;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLayoutParams(params);
        textView.setText("添加好友");
        textView.setTextColor(getResources().getColor(R.color.col_565656));
        // The plain setTextSize overload reads 18 as sp.
        textView.setTextSize(18);
        return textView;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        // Only the add-friend item is matched; other action bar clicks go only to the superclass.
        if (v == this.getActionBarMenu().getChildItemView(0)) {
            ToastUtil.show(UserFriendListActivity.this, "您点击了添加好友！");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        friendListView.setOnItemClickListener(this);
        friendAdapter = new UserFriendListAdapter(this);
        friendListView.setAdapter(friendAdapter);
        addSampleFriends();

        // Each row gets the same single 90 dp delete item, which is why onMenuItemClick only needs
        // to handle index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                openItem.setWidth(DensityUtil.dip2px(UserFriendListActivity.this, 90));
                openItem.setIcon(R.drawable.icon_delete);
                menu.addMenuItem(openItem);
            }
        };

        friendListView.setMenuCreator(creator);
        friendListView.setOnMenuItemClickListener(this);
    }

    // 填充示例好友数据
    private void addSampleFriends() {
        // Twelve entries repeat four names three times, each with an empty first field and a null
        // second argument to addItem.
        friendAdapter.addItem(new UserProfile("","张三","张三李四王五，I am 张三"),null);
        friendAdapter.addItem(new UserProfile("","李四","张三李四王五，I am 李四"),null);
        friendAdapter.addItem(new UserProfile("","王五","张三李四王五，I am 王五"),null);
        friendAdapter.addItem(new UserProfile("","赵六","张三李四王五，I am 赵六"),null);
        friendAdapter.addItem(new UserProfile("","张三","张三李四王五，I am 张三"),null);
        friendAdapter.addItem(new UserProfile("","李四","张三李四王五，I am 李四"),null);
        friendAdapter.addItem(new UserProfile("","王五","张三李四王五，I am 王五"),null);
        friendAdapter.addItem(new UserProfile("","赵六","张三李四王五，I am 赵六"),null);
        friendAdapter.addItem(new UserProfile("","张三","张三李四王五，I am 张三"),null);
        friendAdapter.addItem(new UserProfile("","李四","张三李四王五，I am 李四"),null);
        friendAdapter.addItem(new UserProfile("","王五","张三李四王五，I am 王五"),null);
        friendAdapter.addItem(new UserProfile("","赵六","张三李四王五，I am 赵六"),null);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_user_friend;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Index 0 is the delete item; position is the row index, and notifyDataSetChanged redraws
        // the list after removal.
        switch (index) {
            case 0:
                ToastUtil.show(UserFriendListActivity.this, "你点击了delete>>>>>>>>>" + position);
                friendAdapter.delItem(position);
                friendAdapter.notifyDataSetChanged();
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ToastUtil.show(UserFriendListActivity.this, "item>>>>>>>>>" + position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the adapter release its resources as the activity ends.
        if(friendAdapter!=null){
            friendAdapter.destory();
        }
    }
}
