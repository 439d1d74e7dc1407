/*
 * Shows the user's IM conversations in a pull-to-refresh list, where each conversation row is
 * followed by a Divider row. The list is rebuilt from IMHelper when the view is created, on a pull
 * refresh and whenever the registered conversation listener reports new data. A long press, or a
 * clear event from SettingService, opens a confirm dialog that deletes one conversation or all of
 * them. Each rebuild or deletion also updates the host MessageCenterActivity's clear button and
 * its visibility map. The listener is registered in onViewCreated and removed in onDestroy.
 */
package com.pelverix.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.stats.StatUploader;

import dialog.ConfirmDialog;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseFragment;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.MessageCenterActivity;
import com.pelverix.adapter.PrivateLetterListAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.im.ChatActivity;
import com.pelverix.im.DataCallback;
import com.pelverix.im.IMHelper;
import com.pelverix.im.domain.Conversation;
import com.pelverix.model.Divider;
import com.pelverix.service.SettingService;
import com.pelverix.widget.PtrRefreshHeader;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

import roboguice.inject.InjectView;

public class PrivateLetterFragment extends SuperFragment implements WrapRecyclerView.ItemClickListener, WrapRecyclerView.ItemLongClickListener,
        DataCallback<List<Conversation>>, PtrHandler {

    @InjectView(R.id.id_private_letter_ptr_layout)
    PtrFrameLayout ptrLayout;

    @InjectView(R.id.fg_private_letter_root_layout)
    LinearLayout rootLayout;

    /**
     * Not injected; initList takes it from the pull-to-refresh layout's content view.
     */
    WrapRecyclerView listView;

    private PrivateLetterListAdapter adapter;

    /**
     * Running total of vertical scroll in pixels; it is 0 only when the list sits at its starting
     * position. For example, scrolling down 120 and back up 120 returns it to 0, which allows a
     * pull refresh again.
     */
    private int scrollOffset = 0;

    @Override
    protected int getContentView() {
        return R.layout.fg_private_letter_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records a page-view statistic together with the parameters this fragment was opened
        // with.
        StatUploader.addToDB(buildPageLog(ActionType.view, PageName.page_self.name()).addPageHistoryMap(getIntentParams()));
        initList();
        // initList must run first because showMessages uses the adapter it creates.
        loadMessages();
        IMHelper.getInstance().addConversationListener(this);
    }

    private void loadMessages() {
        // Any failure is only printed, and the list keeps its current rows.
        try {
            List<Conversation> result = IMHelper.getInstance().getConversations();
            showMessages(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole list so that each conversation is directly followed by its Divider; for
     * example, 3 conversations give 6 rows, with conversations at 0, 2 and 4.
     */
    private void showMessages(List<Conversation> result) {
        adapter.clearItems();
        // Null and empty results are treated the same way: no clear button and the empty
        // placeholder.
        if (result == null || result.size() == 0) {
            hideUnreadBadge();
            setEmptyContent(R.drawable.without_icon_mess_center, "", "还没消息哦", false);
            addEmptyView(rootLayout);
        } else {
            showUnreadBadge();
            removeEmptyView();
            for (Conversation item : result) {
                adapter.addItem(item, null);
                adapter.addItem(new Divider(), null);
            }
            adapter.notifyDataSetChanged();
        }
        // Ends the pull-to-refresh animation once fresh data is bound, empty or not.
        if (ptrLayout.isRefreshing()) {
            ptrLayout.refreshComplete();
        }
    }

    private void initList() {
        // Both casts require the layout to use a WrapRecyclerView as content and a
        // PtrRefreshHeader as header.
        listView = (WrapRecyclerView) ptrLayout.getContentView();
        adapter = new PrivateLetterListAdapter(getActivity());
        listView.setAdapter(adapter);
        PtrRefreshHeader header = (PtrRefreshHeader) ptrLayout.getHeaderView();
        ptrLayout.setPtrHandler(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The header is also added as a UI handler so it can follow the pull and refresh states.
        ptrLayout.addPtrUIHandler(header);
        listView.addOnScrollListener(scrollListener);
    }

    private RecyclerView.OnScrollListener scrollListener=new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Positive dy means scrolling toward later rows, so the total grows as the list moves
            // down.
            scrollOffset+=dy;
        }
    };

    @Override
    public void onItemClick(View view, int position) {
        if(adapter==null||adapter.getItemCount()==0){
            return;
        }
        // Divider rows are not clickable.
        Object object = adapter.getItem(position).getData();
        if (object instanceof Divider) {
            return;
        }
        Conversation conversation = (Conversation) object;
        // The unread count is reset only on the local object and the row redrawn before the chat
        // opens for that user's username.
        conversation.setUnreadCount(0);
        adapter.notifyItemChanged(position);
        startActivity(ChatActivity.createIntent(getActivity(), conversation.getUser().getUsername()));
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        if(adapter==null||adapter.getItemCount()==0){
            return false;
        }
        // Divider rows ignore long presses.
        if (adapter.getItem(position).getData() instanceof Divider) {
            return false;
        }
        clearMessages(position);
        // Returns false even after opening the confirm dialog.
        return false;
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Allows a pull only when the accumulated offset says the list is at its top.
        return scrollOffset==0;

    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // showMessages clears the adapter again, so this first clear only matters if loading
        // throws.
        adapter.clearItems();
        loadMessages();
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // The clear runs on the UI thread, and -1 tells clearMessages to remove every
        // conversation.
        if (event.getWhat() == SettingService.WHAT_CLEAR_MESSAGES) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    clearMessages(-1);
                }
            });
        }
    }

    /**
     * A position of -1 means clear all; any other value must be the adapter index of a
     * conversation row, never a divider.
     */
    private void clearMessages(final int position) {
        String message = "是否确认清除所有消息！";
        if (position != -1) {
            message = "是否清除本条消息！";
        }
        SupperActivity.showConfirmDialog(getActivity(), "清除提示", message, null, new ConfirmDialog.DialogCallback() {
            @Override
            public void onOK(Bundle data) {
                try {
                    if (position == -1) {
                        adapter.clearItems();
                        adapter.notifyDataSetChanged();
                        // The adapter is emptied before IMHelper, so the screen is already blank
                        // even if the call below throws.
                        IMHelper.getInstance().clearAllMessages();
                        hideUnreadBadge();
                        setEmptyContent(R.drawable.without_icon_mess_center, "", "还没消息哦", false);
                        addEmptyView(rootLayout);
                        // Tells MessageCenterActivity that messages were cleared.
                        sendEvent(new AppEvent(BaseFragment.findLocation(MessageCenterActivity.class), SettingService.WHAT_MESSAGES_CLEARED));
                        return;
                    }

                    Conversation conversation = (Conversation) adapter.getItem(position).getData();
                    IMHelper.getInstance().deleteConversation2(conversation.getUser().getUsername());
                    // 移除会话项及其后的分隔项
                    adapter.removeItem(position);
                    // Removing the same index twice works because the divider moves into that
                    // slot: with [c0, d0, c1, d1] and position 2, the first removal leaves [c0,
                    // d0, d1] and the second leaves [c0, d0].
                    adapter.removeItem(position);
                    adapter.notifyDataSetChanged();
                    // Deleting the last conversation switches to the same empty state that a
                    // clear-all shows.
                    if (adapter.getItemCount() == 0) {
                        hideUnreadBadge();
                        setEmptyContent(R.drawable.without_icon_mess_center, "", "还没消息哦", false);
                        addEmptyView(rootLayout);
                    }
                    sendEvent(new AppEvent(BaseFragment.findLocation(MessageCenterActivity.class), SettingService.WHAT_MESSAGES_CLEARED));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onCancel(Bundle data) {
            }
        });
    }

    @Override
    public void onSuccess(List<Conversation> data) {
        // The delivered list is ignored; the handler reloads from IMHelper on the UI thread
        // instead.
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                loadMessages();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
        // Unregisters so IMHelper stops calling back into a destroyed fragment, then lets IMHelper
        // run its cleanupIfIdle step.
        IMHelper.getInstance().removeConversationListener(this);
        IMHelper.getInstance().cleanupIfIdle();

    }

    private void hideUnreadBadge() {
        // Does nothing unless the host is a MessageCenterActivity.
        if (getActivity() instanceof MessageCenterActivity) {
            MessageCenterActivity activity = (MessageCenterActivity) getActivity();
            if (activity == null) {
                return;
            }
            TextView clearBut = activity.getClearView();
            if (clearBut != null) {
                int currentTab = activity.getTabLayout().getCurrentTab();
                // The clear button is hidden only while tab 1 is showing, but false is stored
                // under key 1 of the visibility map on any tab.
                if (currentTab == 1) {
                    clearBut.setVisibility(View.GONE);
                }
            }
            if (activity.getMsgVisibility() != null) {
                activity.getMsgVisibility().put(1, false);
            }
        }
    }

    private void showUnreadBadge() {
        if (getActivity() instanceof MessageCenterActivity) {
            MessageCenterActivity activity = (MessageCenterActivity) getActivity();
            if (activity == null) {
                return;
            }
            TextView clearBut = activity.getClearView();
            if (clearBut != null) {
                int currentTab = activity.getTabLayout().getCurrentTab();
                // Mirrors hideUnreadBadge: the button is shown only while tab 1 is current, and
                // key 1 is set to true.
                if (currentTab == 1) {
                    clearBut.setVisibility(View.VISIBLE);
                }
            }
            if (activity.getMsgVisibility() != null) {
                activity.getMsgVisibility().put(1, true);
            }
        }
    }

    /**
     * Every record uses the message-center page name, the launch source as parent page and a fixed
     * pageName parameter; only the action and target vary.
     */
    private StatRecord buildPageLog(ActionType actionType, String target) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(PageName.xiao_xi_zhong_xin.name());
        statRecord.setParentPage(getLaunchSource());
        statRecord.setAction(actionType.name());
        statRecord.setTarget(target);
        statRecord.addParamForPage("pageName", "私信");
        return statRecord;
    }

    /**
     * Errors reported through this callback are ignored.
     */
    @Override
    public void updateErrorMessage(Exception err) {
    }

}
