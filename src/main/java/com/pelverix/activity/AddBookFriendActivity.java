/*
 * Searches for users to add as friends. Pressing the keyboard search action clears old results and
 * runs a SearchUserTask, whose users are added to MyBookFriendsAdapter. A failed or empty search
 * shows an empty-result header instead. Emptying the text box clears the results and hides that
 * header. Message 1, posted 500 ms after onCreate, shows the soft keyboard through executeMessage.
 * Tapping a user row opens that user's home page, and the searching flag allows only one task at a
 * time.
 */
package com.pelverix.activity;

import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.StatRecord;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.MyBookFriendsAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.im.domain.IMUser;
import com.pelverix.task.SearchUserTask;
import com.pelverix.util.KeyBoardManager;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 描述：添加书友界面
 */
public class AddBookFriendActivity extends SupperActivity implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    public static Intent newIntent(Context context) {
        return new Intent(context, AddBookFriendActivity.class);
    }


    @Override
    protected int getContentView() {
        return R.layout.act_add_book_friend;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("添加好友");
    }

    @InjectView(R.id.act_add_book_friend_edit)
    AppCompatEditText searchEdit;

    @InjectView(R.id.act_add_book_friend_list)
    ListView resultList;

    private MyBookFriendsAdapter adapter;
    /**
     * Only an emptied field is handled here; typing never starts a search, which happens only in
     * onEditorAction.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher is attached before the adapter is created in onCreate, so this guards
            // any callback that comes earlier.
            if (adapter == null) return;
            if (s == null || s.length() == 0) {
                hideEmptyHeader();
                // The adapter is cleared and redrawn only when it holds rows, which avoids a
                // needless notify on an already empty list.
                if (adapter.getCount() > 0) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    private ItemClickListener adapterListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterItem item, View view, int... poss) {
            // The tag is read as an Integer set on the view by the adapter. Only value 2 shows the
            // hint dialog; other values do nothing.
            Integer tag = (Integer) view.getTag();
            if (tag == 2) {//正在申请加好友
                SupperActivity.showMessageDialog(AddBookFriendActivity.this,
                        "温馨提示：",
                        "请在[消息中心]查看好友申请结果!", "", null, null);
            }
        }
    };

    private View emptyHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchEdit.requestFocus();
        searchEdit.setOnEditorActionListener(this);
        searchEdit.addTextChangedListener(searchWatcher);
        adapter = new MyBookFriendsAdapter(this, 2);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this);
        StatUploader.addToDB(buildTrackEvent(ActionType.view, null, "页面")
                .addPageHistoryMap(getBehaviorPath()));

        // Handled in executeMessage as what == 1, which shows the keyboard for searchEdit 500 ms
        // after creation instead of right away.
        sendEmptyMessageDelayed(1, 500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    protected void onGoBack() {
        super.onGoBack();
        // Uses the edit field's window token to hide the keyboard when leaving by back.
        KeyBoardManager.getInstance(this).hideSoftInputFromWindow(searchEdit.getWindowToken());
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        if (msg.what == 1) {
            KeyBoardManager.getInstance(this).showSoftInput(searchEdit);
        }
    }

    /**
     * The header is inflated once and then reused. Later calls re-add it only when the list has no
     * header, so repeated empty results never stack headers.
     */
    private void showEmptyHeader() {
        if (emptyHeaderView != null) {
            if (resultList.getHeaderViewsCount() == 0) {
                resultList.addHeaderView(emptyHeaderView);
            }
            return;
        }
        // inflater is an inherited field; initInflater is called before its first use here.
        initInflater();

        emptyHeaderView = inflater.inflate(R.layout.header_friend_search_empty, resultList, false);
        resultList.addHeaderView(emptyHeaderView);
    }

    private void hideEmptyHeader() {
        // emptyHeaderView is the only header ever added, so a count above 0 means it is present.
        if (resultList.getHeaderViewsCount() > 0) {
            resultList.removeHeaderView(emptyHeaderView);
        }
    }

    /**
     * Set true when a search starts and reset in onFinally. A search-key press while a task runs
     * is ignored.
     */
    private boolean searching = false;

    private void searchFriends(String key) {
        if (searching) {
            return;
        }
        searching = true;
        hideEmptyHeader();
        // onSuccess casts the task result to List<IMUser> and hands it to onUsersLoaded, which
        // then calls the base onSuccess.
        new SearchUserTask(this, key) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onUsersLoaded((List<IMUser>) o);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A failed search shows the same empty-result header as a search with no users.
                super.onException(e);
                showEmptyHeader();
            }

            protected void onUsersLoaded(List<IMUser> userList) throws Exception {
                super.onSuccess(userList);
                // A null or empty list shows the header. Otherwise each user is added with
                // adapterListener, and the list is redrawn once after the loop.
                if (userList == null || userList.size() == 0) {
                    showEmptyHeader();
                    return;
                }
                for (IMUser user : userList) {
                    adapter.addUser(user, null, adapterListener);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Reset in onFinally so the flag clears after both success and failure, allowing
                // the next search.
                searching = false;
            }
        }.execute();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true for the search action so the IME event is consumed; other actions return
        // false and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (adapter == null) return true;
            String key = searchEdit.getText().toString();
            if (StringUtil.isEmpty(key)) {
                ToastUtil.show(this, "输入为空!");
                return true;
            }
            // Results from the previous search are removed before the new one starts, so rows from
            // two searches never mix.
            if (adapter.getCount() > 0) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
            searchFriends(key);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list wraps the adapter once the empty-result header was added; a header row holds no item.
        if (parent.getItemAtPosition(position) instanceof AdapterItem) {
            AdapterItem adapterItem = (AdapterItem) parent.getItemAtPosition(position);
            Object data = adapterItem.getData();
            if (data instanceof IMUser) {
                startActivity(PersonHomePageActivityNew.newIntent(this, ((IMUser) data).getUsername()));
            }
        }
    }

    /**
     * Builds a stat record for this page. Any param is serialized to JSON with Gson, and a null
     * param leaves the action params unset. onCreate uses it for the page-view event.
     */
    private StatRecord buildTrackEvent(ActionType actionType, Object param, String target) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage("添加书友");
        statRecord.addParamForPage(getBehaviorExtras());
        statRecord.setParentPage(getPageKey());
        statRecord.setAction(actionType.name());
        if (param != null) {
            statRecord.setActionParams(JsonUtil.getGson().toJson(param));
        }
        statRecord.setTarget(target);
        return statRecord;
    }
}
