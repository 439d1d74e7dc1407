/*
 * Lists notices, loading them once per view through MessageListTask and leaving out the ones the
 * task reports as deleted. A tap reports stats, marks the message read and opens its jump target.
 * A long press or the clear-all event asks for confirmation, then deletes one message or all of
 * them. Scrolling records a view stat once per message id. After taps and single deletes,
 * readMessageIds is compared with the row count, and the user-center message flag is cleared when
 * every row is read or none is left.
 */
package com.pelverix.fragment;

import commonutil.JsonUtil;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.message.MessageListTask;
import app.stats.StatUploader;
import app.stats.TimedCode;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.MessageCenterActivity;
import com.pelverix.adapter.NoticeListAdapterNew;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdapterItem;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.MessageItem;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.LandRouter;

import dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class NoticeFragment extends SuperFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


    @InjectView(R.id.fg_notice_list)
    ListView listView;

    @InjectView(R.id.fg_notice_root_layout)
    RelativeLayout rootLayout;

    private NoticeListAdapterNew adapter;
    /**
     * Ids of messages known to be read; it is created by the first load that returns messages, so
     * the tap and delete handlers depend on such a load having run.
     */
    private HashSet<String> readMessageIds;
    /**
     * One past the last visible list position, updated on every scroll.
     */
    private int lastVisibleIndex = -1;

    /**
     * The range reported last time; starting both at -1 makes the first range count as entirely
     * new.
     */
    private int reportedFirst = -1,reportedLast = -1;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {


        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With firstVisibleItem 3 and 5 visible rows this is 8, and rows 3 to 7 are reported.
            NoticeFragment.this.lastVisibleIndex = firstVisibleItem + visibleItemCount;
            reportVisibleItems(firstVisibleItem,NoticeFragment.this.lastVisibleIndex-1);
        }
    };


    @Override
    protected int getContentView() {
        return R.layout.fg_notice_layout;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the existing rows when the screen returns, for example from a message's target;
        // nothing is reloaded.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Logs one page view, with the page history from the launch intent, each time the view is
        // created.
        StatUploader.addToDB(buildEvent(ActionType.view, PageName.page_self.name(), null).addPageHistoryMap(getIntentParams()));

        adapter = new NoticeListAdapterNew(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        loadMessages(getActivity());
        listView.setOnScrollListener(scrollListener);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed when there is nothing to delete; the
        // position is passed on as the adapter index.
        if (adapter == null || adapter.getCount() == 0) return false;
        confirmDelete(position);
        return true;
    }

    /**
     * Sends an id, or ids joined by deleteAllMessages, with "readed" or "delete" through
     * SettingService; any exception is swallowed so the screen carries on.
     */
    private void markMessage(String id, String opType) {

        try {
            SettingService.sendMessageHandleEvent(id, opType, this);
        } catch (Exception e) {

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) return;

        // The list position is used directly as the adapter index here.
        MessageItem item = (MessageItem) adapter.getAdapterItem(position).getData();
        if (item == null) return;
        onMessageClicked(getActivity(), item, position);
    }

    private void onMessageClicked(Context context, MessageItem item, int position) {

        JumpTarget land = item.getLand();
        // A message without a jump target does nothing on tap: no stats and no read mark.
        if (land == null) return;

        HashMap<String, String> umengMap = new HashMap<>();

        // The label is the title followed by the time in parentheses, e.g. "Hi(T)" for title Hi
        // and time T; it feeds both the click event and the source map.
        String umengValue = item.getTitle() + "(" + item.getDateTime() + ")";

        umengMap.put("Message_Click", umengValue);
        DroidUtil.reportEventWithParams(getActivity(), "Message_Click", umengMap);
        Map<String, Object> nameParams = new HashMap<String, Object>();
        nameParams.put("title", item.getTitle());
        StatUploader.addToDB(buildEvent(ActionType.click, "通知_item", nameParams));
        markMessage(item.getId(), "readed");

        land.setSf(TimedCode.createTitleMap("003", umengValue));
        land.setTempIntentData(buildExtraParams());
        // Only a result of 2 from the router redraws the list.
        int landResult = LandRouter.dispatchLand(getActivity(), land);
        if (landResult == 2) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        // Because this is a set, re-tapping a read message adds nothing; with 3 rows of which 2
        // were read, tapping the third makes 3 equal 3 and clears the user-center flag.
        readMessageIds.add(item.getId());
        if (readMessageIds.size() == adapter.getCount()) {
            AppPreferences.setMessageForUserCenter(false);
        }
    }

    /**
     * Extras for the opened page: the source page name, the page history JSON when attached to an
     * activity, and the URL params as JSON only when there are any.
     */
    private Map<String, String> buildExtraParams() {

        Map<String, String> params = new HashMap<>();
        params.put("_s_from_m_address_e_", PageName.xiao_xi_zhong_xin.name());
        if (getActivity() != null) {
            String pageHistoryJson = SupperActivity.buildPageHistoryJson(getActivity().getIntent(), null);
            params.put("KEY_FROM_PAGE_HISTORY", pageHistoryJson);
        }

        Map<String, Object> extraParams = getExtraParams();
        if (extraParams != null && extraParams.size() > 0) {
            params.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(extraParams));
        }
        return params;
    }

    private void loadMessages(Context context) {

        // The progress dialog shown in onPreExecute is closed in onFinally.
        new MessageListTask(context) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                showMessages((List<MessageItem>) result);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在加载...");
            }

            protected void showMessages(List<MessageItem> items) throws Exception {
                // Runs the task's base success handling before filling the rows.
                super.onSuccess(items);

                // A null or empty result adds nothing; onFinally then shows the empty view because
                // the adapter has no rows.
                if (adapter == null || items == null || items.size() == 0)
                    return;
                removeEmptyView();
                if (readMessageIds == null) {
                    readMessageIds = new HashSet<String>();
                }
                for (int i = 0, l = items.size(); i < l; i++) {
                    MessageItem item = items.get(i);
                    String messageId = item.getId();
                    // Messages the task reports as deleted are skipped, and read ones are recorded
                    // before their row is added.
                    if (!MessageListTask.isDeleted(messageId)) {
                        if (MessageListTask.isRead(messageId))
                            readMessageIds.add(messageId);
                        adapter.addItem(item, null);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                // Covers an empty result as well as one that added no rows: the empty view appears
                // and the clear-all control is hidden.
                if (adapter.getCount() <= 0) {
                    int emptyDefaultResourceID = R.drawable.without_icon_mess_center;
                    setEmptyContent(emptyDefaultResourceID, "", "还没消息哦", false);
                    addEmptyView(rootLayout);
                    updateUnreadBadge();
                }
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Reports a PV event for each remaining message flagged as statistic; the try keeps a
            // failing row from stopping teardown.
            for (AdapterItem ai : adapter.getItems()) {
                MessageItem item = (MessageItem) ai.getData();
                if (item.isStatistic())
                    DroidUtil.reportEventWithKeyValue("Message_PV", item.getTitle() + "(" + item.getDateTime() + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (adapter != null)
            adapter.destroy();


    }

    private void reportVisibleItems(int firstVisibleItem, int lastVisibleItem) {

        try {
            if(adapter==null||adapter.getCount()==0) return;
            // An unchanged range has already been reported, so nothing is done.
            if(reportedFirst==firstVisibleItem&&
                    reportedLast==lastVisibleItem) return;
            // only report rows that were not visible in the previous range
            for (int i=firstVisibleItem;i<=lastVisibleItem;i++){
                if(i>=reportedFirst&&i<=reportedLast) continue;
                // List positions include headers; after subtracting them, values below 0 or past
                // the last row are skipped.
                int realPosition = i-listView.getHeaderViewsCount();
                if(realPosition>=adapter.getCount()) continue;
                if(realPosition<0) continue;
                AdapterItem item = adapter.getAdapterItem(realPosition);
                MessageItem messageItem = (MessageItem) item.getData();
                String messageId = messageItem.getId();
                // reportedIds limits each message to one view stat per fragment, even when it
                // scrolls out and back in.
                if(!reportedIds.containsKey(messageId)){

                    Map<String, Object> params = new HashMap<>();
                    params.put("title", messageItem.getTitle());
                    StatUploader.addToDB(buildEvent(ActionType.view, "通知_item", params));
                    reportedIds.put(messageItem.getId(),"");
                }

            }
            // With a previous range of 0 to 4 and a new range of 2 to 6, only rows 5 and 6 were
            // checked; this range becomes the base for the next scroll.
            reportedFirst = firstVisibleItem;
            reportedLast = lastVisibleItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used as a set of reported message ids; every value stored is an empty string.
     */
    private HashMap<String,String> reportedIds= new HashMap<>();

    /**
     * The parameter view holds the action type; every event carries the message-center page, the
     * launch source as parent page and the page name "通知".
     */
    private StatRecord buildEvent(ActionType view, String target, Map<String, Object> params) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(PageName.xiao_xi_zhong_xin.name());
        statRecord.setParentPage(getLaunchSource());
        statRecord.setAction(view.name());
        statRecord.setTarget(target);
        if (params != null) {
            statRecord.addParamForAction(params);
        }
        statRecord.addParamForPage("pageName", "通知");
        return statRecord;
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // The clear-all event is handled by posting the confirmation through postRunOnUi, with -1
        // standing for every message.
        if (event.getWhat() == SettingService.WHAT_CLEAR_ALL_MESSAGES) {
            postRunOnUi(new UITask() {

                @Override
                public void run() {
                    confirmDelete(-1);
                }
            });
        }

    }

    /**
     * -1 asks to clear everything, and any other value is the adapter index of one message; the
     * prompt text differs between the two.
     */
    private void confirmDelete(final int position) {
        String tipsString = "是否确认清除所有消息！";
        if (position != -1) {
            tipsString = "是否清除本条消息！";
        }
        SupperActivity.showConfirmDialog(getActivity(), "清除提示", tipsString, null, new ConfirmDialog.DialogCallback() {

            @Override
            public void onOK(Bundle bundle) {

                if (position == -1) {

                    deleteAllMessages();
                } else {

                    deleteMessage(position);
                }
            }

            @Override
            public void onCancel(Bundle bundle) {
            }
        });
    }

    /**
     * 删除单条消息
     */
    private void deleteMessage(int position) {
        // Marks the message deleted through SettingService before its row is removed.
        MessageItem messageItem = (MessageItem) adapter.getAdapterItem(position).getData();
        markMessage(messageItem.getId(), "delete");
        // a deleted message no longer counts among the read ones that the all-read check compares
        readMessageIds.remove(messageItem.getId());
        adapter.removeItem(position);
        adapter.notifyDataSetChanged();
        // the unread one deleted, those left are all read: the same all-read check as a tap's
        if (readMessageIds.size() == adapter.getCount()) {
            AppPreferences.setMessageForUserCenter(false);
        }
        // When the last row goes, the clear-all control is hidden, the empty view is shown and the
        // user-center flag is cleared.
        if (adapter.getCount() == 0) {
            updateUnreadBadge();
            int emptyDefaultResourceID = R.drawable.without_icon_mess_center;
            setEmptyContent(emptyDefaultResourceID, "", "还没消息哦", false);
            addEmptyView(rootLayout);
            AppPreferences.setMessageForUserCenter(false);
        }
        // Unlike clear-all and teardown, this PV report does not check isStatistic.
        DroidUtil.reportEventWithKeyValue("Message_PV", messageItem.getTitle() + "(" + messageItem.getDateTime() + ")");
    }

    /**
     * 清空所有消息
     */
    private void deleteAllMessages() {
        // Ids are joined with ":::" into one string, e.g. a, b and c become "a:::b:::c", and sent
        // in a single delete call.
        ArrayList statisticData = adapter.getItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0, l = statisticData.size(); i < l; i++) {
            MessageItem statisticItem = (MessageItem) ((AdapterItem) statisticData.get(i)).getData();
            sb.append(statisticItem.getId());
            if (i < statisticData.size() - 1) {
                sb.append(":::");
            }
            // The per-row try keeps a failing stat report from stopping the id collection.
            try {
                if (statisticItem.isStatistic())
                    DroidUtil.reportEventWithKeyValue("Message_PV", statisticItem.getTitle() + "(" + statisticItem.getDateTime() + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        markMessage(sb.toString(), "delete");
        // The rows are cleared only after the ids have been collected and sent.
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        updateUnreadBadge();
        int emptyDefaultResourceID = R.drawable.without_icon_mess_center;
        setEmptyContent(emptyDefaultResourceID, "", "还没消息哦", false);
        addEmptyView(rootLayout);
        AppPreferences.setMessageForUserCenter(false);
    }

    /**
     * 更新清除所有消息按钮状况
     */
    private void updateUnreadBadge() {
        // Acts only when hosted by MessageCenterActivity: it hides that activity's clear-all view
        // and stores false for 0 in what getMsgVisibility returns.
        if (getActivity() instanceof MessageCenterActivity) {
            MessageCenterActivity activity = (MessageCenterActivity) getActivity();
            if (activity == null) return;
            TextView clearAllView = activity.getClearView();
            if (clearAllView != null)
                clearAllView.setVisibility(View.GONE);
            if (activity.getMsgVisibility() != null) {
                activity.getMsgVisibility().put(0, false);
            }
        }
    }
}
