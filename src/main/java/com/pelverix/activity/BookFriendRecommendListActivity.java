/*
 * Shows a paged list of books recommended by other readers, each row tied to a user, with
 * pull-to-refresh, load-more paging and a statement popup that must be accepted. Paging runs
 * through loadData, whose task clears the adapter on page 1, appends rows plus separators and then
 * releases the refresh and load-more states. The loading flag is shared by refresh, load-more and
 * loadData so that only one request runs at a time. Row taps and button taps check the viewer's
 * friend state before they open a book, open a profile or send a friend request. Scrolling records
 * one view event per user id, and the IM friend listener rebinds rows when the friend list
 * changes.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.ConfigManager;

import app.jsbridge.AlertChromeClient;

import app.bookmodel.BookSummary;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.adapter.BookFriendRecommendListAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.common.H5JsBridge;
import com.pelverix.im.DataCallback;
import com.pelverix.im.FriendRequestCallback;
import com.pelverix.im.IMHelper;
import com.pelverix.im.domain.IMUser;
import com.pelverix.model.BookRankItem;
import com.pelverix.model.BookInfo;
import com.pelverix.model.LoadAllHint;
import com.pelverix.model.Divider;
import com.pelverix.model.BookStatus;
import com.pelverix.model.UserInfo2;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.ChapterContentTask2;
import com.pelverix.util.AppPreferences;
import com.pelverix.widget.PtrRefreshHeader;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

public class BookFriendRecommendListActivity extends SupperActivity implements WrapRecyclerView.LoadMoreListener, WrapRecyclerView.OnItemClickListener, PtrHandler {


    /**
     * Injected before onCreate's body runs; onCreate takes both the refresh header and the
     * WrapRecyclerView content from this layout, so the layout must supply those views.
     */
    @InjectView(R.id.act_book_friend_list_ptr)
    PtrFrameLayout ptrLayout;

    private WrapRecyclerView recyclerView;
    private BookFriendRecommendListAdapter adapter;

    private String title;
    /**
     * endReached comes from the last response's isEnd flag and blocks onLoadMore; loading is true
     * from the start of loadData until its onFinally.
     */
    private boolean endReached, loading;
    private TextView countView;
    /**
     * Running sum of vertical scroll deltas; checkCanDoRefresh only allows a pull when it is zero,
     * meaning the list is back at its starting position.
     */
    private int scrollOffset;

    /**
     * The title extra is read back in onActionBarCreate and is sent both as the request's title
     * and as the keyword on every stat record.
     */
    public static Intent newIntent(Context context, String title) {
        Intent intent = new Intent(context, BookFriendRecommendListActivity.class);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // The title field is set here, during action bar creation, and loadData in onCreate reads
        // it.
        this.title = getIntent().getStringExtra("title");
        ActionBarConfig actionBarConfig = new ActionBarConfig(title);
        // The only action bar item is a clickable text label, so onActionBarClick treats every
        // click as a request to reopen the statement popup.
        ActionBarConfig.ActionBarItem a = new ActionBarConfig.ActionBarItem(createTitleText("声明", 16));
        a.setClickable(true);

        List<ActionBarConfig.ActionBarItem> items = new ArrayList<>();
        items.add(a);
        actionBarConfig.setItems(items);
        return actionBarConfig;
    }

    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        StatUploader.addToDB(createEvent(ActionType.click, "声明_button", null));
        showStatementPopup(BookFriendRecommendListActivity.this);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_friend_list_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page view event is recorded before any list setup, so it is logged even if the first
        // load fails.
        StatUploader.addToDB(createEvent(ActionType.view, PageName.page_self.name(), null).addPageHistoryMap(getBehaviorPath()));
        ptrLayout.setPtrHandler(this);
        PtrRefreshHeader ptrRefreshHeader = (PtrRefreshHeader) ptrLayout.getHeaderView();
        ptrLayout.addPtrUIHandler(ptrRefreshHeader);

        recyclerView = (WrapRecyclerView) ptrLayout.getContentView();
        adapter = new BookFriendRecommendListAdapter(this);
        // Stable ids let the partial notifyItem calls below rebind rows in place rather than
        // recreate them.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // The header and footer are attached after setAdapter, because both call into
        // recyclerView.
        addCountHeader();
        addRefreshFooter();
        recyclerView.setOnItemClickListener(this);
        recyclerView.setOnLoadMoreListener(this);
        recyclerView.addOnScrollListener(scrollListener);
        // The first load passes true so a progress dialog is shown. Later refreshes and load-more
        // pass false and rely on the pull header and the footer instead.
        loadData(true, page);
        IMHelper.getInstance().addFriendListener(imListener);

        // Posting defers the popup until the decor view is attached, because showAtLocation needs
        // a window token. It is skipped once the user has agreed for this activity class.
        mGlobalView.post(new Runnable() {
            @Override
            public void run() {
                if (!AppPreferences.isDisplayStatementPop(BookFriendRecommendListActivity.class.getName())) {
                    showStatementPopup(BookFriendRecommendListActivity.this);
                }
            }
        });
    }

    /**
     * Fires after the IM friend list changes. It rebinds every row with the class name as payload
     * so that friend buttons reflect the new state; it hops to the UI thread because the callback
     * may arrive elsewhere. Errors are ignored.
     */
    DataCallback<List<IMUser>> imListener = new DataCallback<List<IMUser>>() {
        @Override
        public void onSuccess(List<IMUser> iuserList) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), BookFriendRecommendListActivity.class.getName());
                }
            });
        }

        @Override
        public void onError(Exception e) {

        }
    };


    /**
     * Last page that returned at least one item; onLoadMore asks for page + 1.
     */
    private int page = 1;

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // A refresh that starts while another load is running is dropped instead of queued.
        if (loading) {
            return;
        }
        page = 1;
        loadData(false, 1);
    }

    @Override
    public boolean onLoadMore() {
        // Returning false tells the list that no load started. True means refreshLoadMoreComplete
        // will be called later from onFinally.
        if (loading || endReached) {
            return false;
        }
        loadData(false, page + 1);
        return true;
    }

    @Override
    public void onItemClick(View v, int position) {
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // The position is used directly as an adapter index, with no header offset applied;
        // non-BookRankItem rows such as Divider and LoadAllHint fall through and do nothing.
        AdapterItem item = adapter.getItemAt(position);
        Object data = item.getData();
        if (data instanceof BookRankItem) {
            BookRankItem bookRankItem = (BookRankItem) data;
            // The click is logged before the user checks, so taps on rows with no user id are
            // still counted.
            StatUploader.addToDB(createEvent(ActionType.click, "书籍_item", bookRankItem));
            if (bookRankItem.getUser() == null || StringUtil.isEmpty(bookRankItem.getUser().getId())) {
                return;
            }
            // The book only opens when the state is DELETE or OWN; every other state shows a toast
            // saying the user must be added as a friend first.
            BookStatus bookStatus = PersonHomePageActivityNew.resolveFriendState(1, bookRankItem.getUser().getId());
            if (bookStatus == BookStatus.DELETE || bookStatus == BookStatus.OWN) {
                BookSummary bi = bookRankItem.getBook();
                if (bi == null) {
                    return;
                }
                startActivity(BookDetailsActivity.createIntent(BookFriendRecommendListActivity.this, bi.getId(), bi.getTitle(), BookFriendRecommendListActivity.class.getSimpleName()));
            } else {
                ToastUtil.show(this, "需添加好友以获得用户授权");
            }
        }
    }

    /**
     * Single entry point for every page request. The loading guard also makes the refresh and
     * load-more checks redundant but safe. showLoading controls only the progress dialog.
     */
    private void loadData(final boolean showLoading, int pageIndex) {
        if (loading) {
            return;
        }
        loading = true;
        new ChapterContentTask2(this, pageIndex, title) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showLoading) {
                    showProgressDialog("正在加载...");
                }
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                BookInfo bookInfo = (BookInfo) result;
                // A null result returns before endReached or page change, so the list and paging
                // state stay as they were and onFinally still resets the flags.
                super.onSuccess(bookInfo);
                if (bookInfo == null) {
                    return;
                }
                endReached = bookInfo.isEnd();
                // getPageIndex is the page this task requested. Page 1 replaces the whole list and
                // updates the header count, which comes from getUserCount rather than from the
                // number of items.
                if (getPageIndex() == 1) {
                    adapter.clearItems();
                    countView.setText(String.format(Locale.getDefault(), "共%d本", bookInfo.getUserCount()));
                }

                List<BookRankItem> items = bookInfo.getItems();
                // An empty page still redraws, so a refresh that returns nothing leaves a cleared
                // list, but page is not advanced.
                if (items == null || items.size() == 0) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                page = getPageIndex();
                // Each item is followed by a Divider, except the last item of the final page,
                // which gets a LoadAllHint. With three items and endReached true the rows are
                // item, Divider, item, Divider, item, LoadAllHint.
                for (int i = 0; i < items.size(); i++) {
                    BookRankItem item = items.get(i);
                    // itemClickListener is attached per row so the adapter can report taps on
                    // buttons inside the row, not just on the whole row.
                    adapter.addItemWithListener(item, null, itemClickListener);
                    if (endReached && (i == items.size() - 1)) {
                        adapter.addItem(new LoadAllHint(), null);
                    } else {
                        adapter.addItem(new Divider(), null);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loading = false;
                if (showLoading) {
                    closeProgressDialog();
                }
                if (ptrLayout.isRefreshing()) {
                    ptrLayout.refreshComplete();
                }
                recyclerView.refreshLoadMoreComplete();
            }
        }.execute();
    }

    /**
     * group[0] carries the row position and group[1] the tapped view type: 1 is the add-friend
     * button and 2 is the nickname. The adapter must pass at least two values.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemViewClick(AdapterItem item, View v, int... group) {
            Object data = item.getData();
            if (data instanceof BookRankItem) {
                BookRankItem bookRankItem = (BookRankItem) data;
                if (bookRankItem.getUser() == null) {
                    return;
                }
                int viewType = group[1];
                if (viewType == 1) {
                    StatUploader.addToDB(createEvent(ActionType.click, "加好友_button", bookRankItem));
                    addFriend(bookRankItem.getUser().getId(), group[0]);
                } else if (viewType == 2) {
                    StatUploader.addToDB(createEvent(ActionType.click, "用户昵称_button", bookRankItem));
                    startActivity(PersonHomePageActivityNew.newIntent(BookFriendRecommendListActivity.this, bookRankItem.getUser().getId()));
                }
            }
        }
    };

    /**
     * position is only used to rebind that single row after the request succeeds. A missing stored
     * user aborts silently.
     */
    private void addFriend(String userID, final int position) {
        UserInfo2 currentUser = AppPreferences.getUserInfo();
        if (currentUser == null) {
            return;
        }

        //如果是临时用户，需要先登录弄成正式用户才能加好友
        if (currentUser.isTempUser()) {
            // Temporary users are sent through the login task instead of getting a friend request.
            // After a successful login every row is rebound, because friend state may now differ,
            // and the user has to tap again to send the request.
            new CheckLoginHighTask(this) {
                @Override
                protected void onSuccess(Void aVoid) throws Exception {
                    super.onSuccess(aVoid);
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), BookFriendRecommendListActivity.class.getName());
                }
            }.execute();
            return;
        }

        BookStatus bookStatus = PersonHomePageActivityNew.resolveFriendState(1, userID);
        // NONE and DELETE return without feedback, WAIT reports that a request is pending, and
        // only the remaining states reach the IM request.
        if (bookStatus == BookStatus.NONE || bookStatus == BookStatus.DELETE) {
            return;
        }
        if (bookStatus == BookStatus.WAIT) {
            ToastUtil.show(BookFriendRecommendListActivity.this, "等待审核!");
            return;
        }
        // Sends the request with an empty message. Both callbacks post to the UI thread before
        // touching the adapter or showing a toast.
        IMHelper.getInstance().addContact2(userID, "", new FriendRequestCallback() {
            @Override
            public void onSuccess() {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(position, BookFriendRecommendListActivity.class.getName());
                        ToastUtil.show(BookFriendRecommendListActivity.this, "请在【消息中心】查看好友申请结果!");
                    }
                });

            }

            @Override
            public void onError(Exception e) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        ToastUtil.show(BookFriendRecommendListActivity.this, "添加好友失败，请稍后再试!");
                    }
                });
            }
        });


    }


    /**
     * Builds the header row that loadData fills with the total count: grey 14dp text at the bottom
     * of a 30dp-high row, inset 15dp on each side.
     */
    private void addCountHeader() {
        initInflater();
        countView = new TextView(this);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        countView.setTextColor(0xFF9A9A9A);
        countView.setGravity(Gravity.BOTTOM);
        // RecyclerView.LayoutParams is used because the view becomes a child of the RecyclerView
        // through the header wrapper.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 30));
        layoutParams.leftMargin = DensityUtil.dip2px(this, 15);
        layoutParams.rightMargin = DensityUtil.dip2px(this, 15);
        countView.setLayoutParams(layoutParams);
        recyclerView.addHeaderView(countView);
    }

    private void addRefreshFooter() {
        initInflater();
        // Inflating with the list as parent but without attaching gives the root its XML layout
        // params; those may still be null, which the branch below handles.
        View itemView = inflater.inflate(R.layout.refresh_footer_2, recyclerView, false);

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        int itemHeight = DensityUtil.dip2px(this, 45);
        // Either way the footer ends up full width and 45dp high.
        if (layoutParams == null) {
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = DensityUtil.dip2px(this, 45);
        }
        // The footer wrapper class comes from SignDetailActivity; WrapRecyclerView shows and hides
        // it around load-more.
        recyclerView.setOnLoadMoreView(new SignDetailActivity.LoadMoreFooterView(itemView));
    }


    /**
     * Highest last-visible position already scanned for view events; a scroll whose last visible
     * position is not beyond it is skipped.
     */
    private int lastVisiblePosition = -1;

    /**
     * Keys are built from the user id, not the book, so a user who appears in several rows is
     * logged only once per activity instance; the stored values are never read.
     */
    private Map<String, Object> viewedKeys = new HashMap<String, Object>();

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Accumulated before the empty-list check so checkCanDoRefresh stays accurate even
            // while the list has no items.
            scrollOffset += dy;

            if (adapter == null || adapter.getItemCount() < 1) {
                return;
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) BookFriendRecommendListActivity.this.recyclerView.getLayoutManager();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            // The header count reported by the list, minus one, is subtracted from the first
            // visible position before it is used as an adapter index.
            int headerCount = BookFriendRecommendListActivity.this.recyclerView.getHeaderViewCount() - 1;
            if (firstVisibleItemPosition < headerCount) {
                return;
            }
            if (lastVisibleItemPosition <= lastVisiblePosition) {
                return;
            }
            firstVisibleItemPosition = firstVisibleItemPosition - headerCount;
            try {
                // The upper bound is exclusive and is not adjusted by the header offset, unlike
                // the lower bound.
                for (int i = firstVisibleItemPosition; i < lastVisibleItemPosition; i++) {
                    AdapterItem item = adapter.getItemAt(i);
                    Object data = item.getData();
                    if (data instanceof BookRankItem) {
                        BookRankItem bookInfo = (BookRankItem) data;
                        if (bookInfo.getUser() == null) {
                            continue;
                        }
                        String key = "key_" + bookInfo.getUser().getId();
                        if (viewedKeys.containsKey(key)) {
                            continue;
                        }
                        StatUploader.addToDB(createEvent(ActionType.view, "书籍_item", bookInfo));
                        viewedKeys.put(key, "");
                    }

                }
                // This is only advanced when the whole loop finishes. If a row throws, the
                // exception is swallowed and the same range is tried again on the next scroll.
                lastVisiblePosition = lastVisibleItemPosition;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Pull-to-refresh is only allowed while the accumulated scroll offset is exactly zero.
     */
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return scrollOffset == 0;
    }

    /**
     * The IM listener is removed here because IMHelper is a process-wide instance that would
     * otherwise keep calling into this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
        IMHelper.getInstance().removeFriendListener(imListener);
    }

    /**
     * Static so other activities can show the same popup. Acceptance is stored per caller class
     * name, so each activity that uses it keeps its own flag.
     */
    public static void showStatementPopup(final Activity context) {

        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_statement_layout, null);
        int appHeight = SupperApplication.getAppHeight();
        final TextView statement_agree = (TextView) popupView.findViewById(R.id.popup_statement_read);
        // The agree button stays disabled and the spinner visible until onPageFinished, so the
        // statement must finish loading before it can be accepted.
        statement_agree.setEnabled(false);
        // The label reads close when this class has already agreed and read-and-agree otherwise;
        // the flag is read once, when the popup is built.
        statement_agree.setText(AppPreferences.isDisplayStatementPop(context.getClass().getName()) ? "关闭" : "阅读并同意");

        final ProgressBar stateProgressBar = (ProgressBar) popupView.findViewById(R.id.popup_statement_pro);
        stateProgressBar.setVisibility(View.VISIBLE);
        final WebView statement_web_view = (WebView) popupView.findViewById(R.id.popup_statement_wv);
        statement_web_view.getSettings().setCacheMode(WebViewActivity.defaultCacheMode());
        // JavaScript and DOM storage are on because the page talks to the app through the
        // AlertChromeClient bridge set below.
        statement_web_view.getSettings().setJavaScriptEnabled(true);
        statement_web_view.getSettings().setDefaultTextEncodingName("UTF-8");
        statement_web_view.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            statement_web_view.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            statement_web_view.getSettings().setMixedContentMode(0);//WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        statement_web_view.getSettings().setAppCachePath(SupperApplication.getAppContext().getCacheDir().getAbsolutePath());
        statement_web_view.getSettings().setAllowFileAccess(true);
        statement_web_view.getSettings().setAppCacheEnabled(true);
        statement_web_view.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                //完成处理页面显示正常的结果
                super.onPageFinished(view, url);
                statement_agree.setEnabled(true);
                stateProgressBar.setVisibility(View.GONE);
            }
        });
        statement_web_view.setWebChromeClient(new AlertChromeClient("android_hostsdk", H5JsBridge.class));
        // The statement address comes from the loaded config when present, otherwise from a fixed
        // fallback.
        statement_web_view.loadUrl(ConfigManager.getUrlInfo() != null ? ConfigManager.getUrlInfo().getStatementUrl() : "https://activity.bookapp.example/statement");

        // Focusable and as tall as the app height, so it covers the whole screen and takes input.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, appHeight, true);
        // The empty listener keeps clicks on the popup body from reaching anything underneath.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Dismissing without agreeing, for example with the back key, finishes the calling
        // activity, so the list can only be used after acceptance.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (!AppPreferences.isDisplayStatementPop(context.getClass().getName())) {
                    context.finish();
                }
            }
        });

        statement_agree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is saved before dismiss, so the dismiss listener sees it set and leaves
                // the activity open.
                AppPreferences.setDisplayStatementPop(context.getClass().getName(), true);
                popupWindow.dismiss();
            }
        });

        // A background drawable with no bitmap is set, and outside touches are disabled, so only
        // the back key or the button closes the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false);
        popupWindow.setOutsideTouchable(false);

        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    }

    /**
     * Every record uses the same fixed page name and this activity's page key as parent page.
     * actionParams is serialized with Gson only when non-null, and the list title is attached as
     * the keyword.
     */
    private StatRecord createEvent(ActionType action, String target, Object actionParams) {
        StatRecord record = StatRecord.getNewInstance();
        record.setAction(action.name());
        record.setTarget(target);
        record.setParentPage(getPageKey());
        record.setPage(PageName.sou_suo_pi_pei_shang_chuan_shu_lie_biao.name());
        if (actionParams != null) {
            record.setActionParams(JsonUtil.getGson().toJson(actionParams));
        }
        record.addParamForPage("keyword", title);
        return record;
    }

}
