/*
 * Hosts a one-to-one chat screen. It reads the peer id from the "userId" extra, titles the action
 * bar with the contact's cached display name or the raw id, ensures the IM login, and adds a
 * ChatFragment built from the same extras. The single action-bar icon opens the peer's profile
 * page, unless the peer is "admin", and logs a click record first. Back presses go to the
 * fragment. A new intent for a different peer restarts the screen, and view and click records go
 * through buildTrackEvent to StatUploader.
 */
package com.pelverix.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import app.stats.StatUploader;
import commonutil.JsonUtil;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.activity.PersonHomePageActivityNew;
import com.pelverix.base.SupperActivity;
import com.pelverix.im.domain.IMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends SupperActivity {

    String chatUserId;
    ChatFragment chatFragment;

    /**
     * Stores chatUserId under the "userId" extra, the key that onCreate, onNewIntent and
     * ChatFragment all read.
     */
    public static Intent createIntent(Context context, String chatUserId) {
        Intent intent = new Intent();
        intent.setClass(context, ChatActivity.class);
        intent.putExtra("userId", chatUserId);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatUserId = getIntent().getStringExtra("userId");
        // Runs before the fragment exists, so the title comes only from the contact cache and not
        // from loaded messages.
        updateTitle(chatUserId);
        IMHelper.getInstance().ensureLogin();
        chatFragment = new ChatFragment();
        // Hands over the whole extras bundle so the fragment finds the same "userId" argument.
        chatFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
        // Queues a view record for this page with the behavior path attached.
        StatUploader.addToDB(this.buildTrackEvent(ActionType.view,
                PageName.page_self.name(), null).addPageHistoryMap(getBehaviorPath()));
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // The only item in the bar; clicking it reaches onActionBarClick.
        ActionBarConfig.ActionBarItem actionBarItem = new ActionBarConfig.ActionBarItem(createMenuIcon(this, R.drawable.ic_nav_person));
        actionBarItem.setClickable(true);
        ArrayList<ActionBarConfig.ActionBarItem> actionBarItems = new ArrayList<>();
        actionBarItems.add(actionBarItem);
        ActionBarConfig actionBarConfig = new ActionBarConfig("Dear");
        actionBarConfig.setItems(actionBarItems);
        return actionBarConfig;
    }

    /**
     * Leaves the title alone when userId is empty or there is no action bar menu. When the cache
     * has no contact, the raw id is shown, so an unknown id "u42" appears as "u42".
     */
    protected void updateTitle(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        ActionBarConfig actionBarMenu = getActionBarMenu();
        if (actionBarMenu != null) {
            IMUser contact = IMHelper.getInstance().getUserCache().getContact(userId);
            actionBarMenu.setTitle(contact != null ? contact.getDisplayName() : userId);
        }
    }

    @Override
    public void onActionBarClick(View v) {
        // The "admin" peer gets no profile page, so the click is ignored with no tracking and no
        // navigation.
        if ("admin".equals(chatUserId)) {
            return;
        }
        super.onActionBarClick(v);
        Map<String, String> trackData = new HashMap<>();
        trackData.put("userID", chatUserId);
        StatUploader.addToDB(this.buildTrackEvent(ActionType.click,
                "个人主页_button", trackData));
        Intent intent = PersonHomePageActivityNew.newIntent(this, this.chatUserId);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the fragment alone decides whether to close its
        // menu or finish the activity.
        chatFragment.handleBackPress();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String chatUserId = intent.getStringExtra("userId");
        // For the same peer, only the title is refreshed. For a different peer, this screen
        // finishes and a fresh one starts with the new intent, so one activity never shows two
        // conversations.
        if (this.chatUserId.equals(chatUserId)) {
            super.onNewIntent(intent);
            this.updateTitle(chatUserId);
        } else {
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Sets the action name, target, parent page key and page single_chat. Non-null params are
     * turned into JSON with Gson, so a map {userID=u42} becomes {"userID":"u42"}.
     */
    private StatRecord buildTrackEvent(ActionType actionType, String target, Object params) {
        StatRecord stat = StatRecord.getNewInstance();
        stat.setAction(actionType.name());
        stat.setTarget(target);
        stat.setParentPage(this.getPageKey());
        if (params != null) {
            stat.setActionParams(JsonUtil.getGson().toJson(params));
        }
        stat.setPage(PageName.single_chat.name());
        return stat;
    }
}
