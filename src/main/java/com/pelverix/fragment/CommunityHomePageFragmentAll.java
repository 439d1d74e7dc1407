/*
 * Shows the community's post list in a WrapRecyclerView, loading it in pages through ListPageTask
 * and recording click and view statistics. onViewCreated builds the footers and the adapter and
 * requests the first page. Later pages come from onLoadMore, and refresh events delivered to
 * executeEvent reload from start index 1. Each result rebuilds or extends the adapter rows: a
 * placeholder first, then posts separated by dividers, which the click and scroll listeners skip.
 * The loading flag lets only one ListPageTask run at a time, and reportedKeys together with
 * lastReportedPosition keep each view key from being queued more than once.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import commonutil.JsonUtil;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseFragment;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.CommunityHomePageAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Divider;
import com.pelverix.model.PlaceholderModel;
import com.pelverix.model.Post;
import com.pelverix.model.PostList;
import com.pelverix.model.TopPostItem;
import com.pelverix.service.SettingService;
import com.pelverix.task.ListPageTask;
import com.pelverix.util.LandRouter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 社区首页的全部帖子列表
 */
public class CommunityHomePageFragmentAll extends SuperFragment
        implements View.OnClickListener, WrapRecyclerView.LoadMoreListener {

    @InjectView(R.id.id_chp_child_recycle_view)
    WrapRecyclerView recyclerView;

    @InjectView(R.id.id_chp_child_return_top)
    ImageView returnTopView;

    private CommunityHomePageAdapter adapter;

    /**
     * True while a ListPageTask is running; loadPosts drops calls while it is set, and onFinally
     * clears it.
     */
    private boolean loading;
    /**
     * Passed unchanged as the page argument of every ListPageTask; nothing here changes it, while
     * loadedPage carries the start index.
     */
    protected int page = 1;

    /**
     * Start index of the last load that returned posts; onLoadMore asks for loadedPage + 1. A null
     * or empty result leaves it unchanged, so the same page is requested again on the next
     * load-more.
     */
    private int loadedPage = 1;
    /**
     * Copied from PostList.isEnd() on each non-empty result; once true, onLoadMore stops
     * requesting until a result with it false arrives.
     */
    private boolean endReached = false;


    /**
     * Rows are looked up by the raw click position, and placeholder and divider rows are ignored.
     * A post or top post opens its land target, when it has one, with the source parameters
     * attached, and then queues a click record whether or not a land exists.
     */
    private WrapRecyclerView.ItemClickListener itemClickListener = new WrapRecyclerView.ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Object model = adapter.getWrapper(position).getData();
            if (model instanceof PlaceholderModel || model instanceof Divider) {
                return;
            }
            if (model instanceof TopPostItem) {
                TopPostItem topPostItem = (TopPostItem) model;
                if (topPostItem.getLand() != null) {
                    topPostItem.getLand().setTempIntentData(getFromParams());
                    LandRouter.dispatchLand(getActivity(), topPostItem.getLand());
                }
                StatUploader.addToDB(buildReport(ActionType.click, topPostItem, "置顶帖_item"));
            } else if (model instanceof Post) {
                Post post = (Post) model;
                if (post.getLand() != null) {
                    post.getLand().setTempIntentData(getFromParams());
                    LandRouter.dispatchLand(getActivity(), post.getLand());
                }
                StatUploader.addToDB(buildReport(ActionType.click, post, "帖子_item"));
            }
        }
    };


    /**
     * Highest last-visible position already scanned for view reports. It grows until a refresh
     * resets it, so scrolling back up reports nothing new.
     */
    private int lastReportedPosition = -1;
    /**
     * Shows the return-to-top button once the first visible row is at position 20 or beyond, and
     * queues one view record per visible post as the list scrolls further down.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (adapter == null || adapter.getItemCount() < 1) {
                return;
            }
            LinearLayoutManager llm = (LinearLayoutManager) CommunityHomePageFragmentAll.this.recyclerView.getLayoutManager();
            int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
            int headerViewCount = CommunityHomePageFragmentAll.this.recyclerView.getHeaderViewCount();
            if (firstVisibleItemPosition >= 20) {
                CommunityHomePageFragmentAll.this.returnTopView.setVisibility(View.VISIBLE);
            } else {
                CommunityHomePageFragmentAll.this.returnTopView.setVisibility(View.GONE);
            }
            // No reporting while the first visible row is still among the first headerViewCount -
            // 1 rows.
            if (firstVisibleItemPosition < headerViewCount - 1) {
                return;
            }
            // Only scrolling that reveals rows beyond the furthest row already scanned does any
            // work past this point.
            if (lastVisibleItemPosition <= lastReportedPosition) {
                return;
            }
            // Converts layout positions to adapter indices. Example: with 2 header views the
            // offset is 1, so first visible 3 and last visible 9 scan adapter indices 2 through 7;
            // the end bound is exclusive and capped at the item count.
            int offset = headerViewCount - 1;
            firstVisibleItemPosition -= offset;
            try {
                int end = Math.min(lastVisibleItemPosition - offset, adapter.getItemCount());
                for (int i = firstVisibleItemPosition; i < end; i++) {
                    Object model = adapter.getWrapper(i).getData();
                    if (model instanceof PlaceholderModel || model instanceof Divider) {
                        continue;
                    }
                    if (model instanceof TopPostItem) {
                        TopPostItem topPostItem = (TopPostItem) model;
                        // Top posts are keyed by title and posts by id. Nothing here clears
                        // reportedKeys, so an item already reported is skipped even after a
                        // refresh rebuilds the list.
                        String itemReportedKey = ActionType.view + "_top_" + topPostItem.getTitle();
                        if (!isReported(itemReportedKey)) {
                            StatUploader.addToDB(buildReport(ActionType.view, topPostItem, "置顶帖_item"));
                            markReported(itemReportedKey);
                        }
                    }
                    if (model instanceof Post) {
                        Post post = (Post) model;
                        String itemReportedKey = ActionType.view + "_post_" + post.getId();
                        if (!isReported(itemReportedKey)) {
                            StatUploader.addToDB(buildReport(ActionType.view, post, "帖子_item"));
                            markReported(itemReportedKey);
                        }
                    }
                }
                // Set only after the whole range has been scanned; if an exception stops the loop,
                // the range is scanned again on the next scroll, and the key checks prevent
                // duplicate records.
                lastReportedPosition = lastVisibleItemPosition;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used as a set of reported view keys; the stored value is never read.
     */
    private volatile Map<String, String> reportedKeys = new HashMap<String, String>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addFooter();
        setupLoadMoreView();
        adapter = new CommunityHomePageAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // The first request uses start index 1 (the initial loadedPage) and an empty key.
        loadPosts(loadedPage, page, "");
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setOnItemClickListener(itemClickListener);
        recyclerView.setOnLoadMoreListener(this);
        returnTopView.setOnClickListener(this);
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_chp_child_layout;
    }

    /**
     * Adds a spacer footer with a fixed opaque background only when the host is MainActivity,
     * using the view that MainActivity creates.
     */
    private void addFooter() {
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                View footerView = MainActivity.createSpacerView(getActivity());
                footerView.setBackgroundColor(0xFFF7F7F7);
                recyclerView.addFooterView(footerView);
            }
        }
    }

    private void setupLoadMoreView() {
        ensureLayoutInflater();
        // Inflated against the RecyclerView without attaching, so any layout params come from the
        // parent. If there are none, new params are created; either way the view is full width and
        // 45dp high.
        View loadMoreView = this.layoutInflater.inflate(R.layout.refresh_footer_2, recyclerView, false);
        android.view.ViewGroup.LayoutParams params = loadMoreView.getLayoutParams();
        int y = DensityUtil.dip2px(getActivity(), 45);
        if (params == null) {
            loadMoreView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, y));
        } else {
            params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = DensityUtil.dip2px(getActivity(), 45);
        }
        recyclerView.setOnLoadMoreView(new LoadMoreFooter(loadMoreView));
    }

    /**
     * start is the start index sent to ListPageTask, where 1 means a fresh list. key is passed
     * through as is: force refreshes pass the current time in milliseconds, other calls an empty
     * string. Calls made while a load is running are dropped, not queued.
     */
    private void loadPosts(int start, int page, String key) {
        if (loading) {
            return;
        }
        loading = true;
        new ListPageTask(getActivity(), start, 0, page, key) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                PostList list = (PostList) o;
                handleResult(list);
            }

            protected void handleResult(PostList postList) throws Exception {
                super.onSuccess(postList);
                // A null or empty result returns before endReached and loadedPage are touched, so
                // the current rows and load-more state stay as they are.
                if (postList == null) {
                    return;
                }
                List<Post> posts = postList.getPosts();
                if (posts == null || posts.size() == 0) {
                    return;
                }
                endReached = postList.isEnd();
                loadedPage = getStartIndex();
                // Start index 1 replaces the list. The scan position is reset so the new rows get
                // reported on scroll, the rows are cleared, and a PlaceholderModel is put first.
                if (getStartIndex() == 1) {
                    lastReportedPosition = -1;
                    adapter.clearAll();
                    adapter.notifyDataSetChanged();
                    adapter.appendItem(new PlaceholderModel(), null);
                }
                // Dividers go only between posts of this batch; for 3 posts the appended rows are
                // post, divider, post, divider, post.
                for (int i = 0; i < posts.size(); i++) {
                    adapter.appendItem(posts.get(i), null);
                    if (i < posts.size() - 1) {
                        adapter.appendItem(new Divider(), null);
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Cleared in onFinally rather than in handleResult, so empty results also release
                // the flag.
                loading = false;
                adapter.notifyDataSetChanged();
                // Sends a list-loaded event to the fragment found for CommunityHomePageFragment,
                // then tells the WrapRecyclerView that the load-more request has finished.
                AppEvent event = new AppEvent(BaseFragment.findLocation(CommunityHomePageFragment.class), SettingService.WHAT_COMMUNITY_LIST_LOADED);
                sendEvent(event);
                recyclerView.refreshLoadMoreComplete();
            }
        }.execute();
    }

    @Override
    public boolean onLoadMore() {
        if (!endReached) {
            loadPosts(loadedPage + 1, page, "");
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == returnTopView) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        if (appEvent == null) {
            return;
        }
        if (appEvent.getWhat() == SettingService.WHAT_COMMUNITY_FORCE_REFRESH) {
            // Both refreshes reload from start index 1 on the UI thread; the force variant passes
            // a timestamp key, which differs on every call.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    loadPosts(1, page, "" + System.currentTimeMillis());
                }
            });
        } else if (appEvent.getWhat() == SettingService.WHAT_COMMUNITY_REFRESH) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    loadPosts(1, page, "");
                }
            });
        }
    }

    /**
     * Holds the load-more view and a loading flag, exposed through setLoading and isLoading for
     * the list's use; it does no work of its own.
     */
    static class LoadMoreFooter implements WrapRecyclerView.LoadMoreView {

        private final View view;
        private boolean loading = false;

        LoadMoreFooter(View view) {
            this.view = view;
        }

        @Override
        public boolean isLoading() {
            return loading;
        }

        @Override
        public void setLoading(boolean isLoading) {
            this.loading = isLoading;
        }

        @Override
        public View getView() {
            return view;
        }
    }

    private void markReported(String key) {
        reportedKeys.put(key, "-");
    }

    private boolean isReported(String key) {
        return reportedKeys.containsKey(key);
    }

    /**
     * Builds a record for the community page. The model object itself is serialized with Gson as
     * the action params, and target names the kind of row involved.
     */
    private StatRecord buildReport(ActionType actionType, Object actionParams, String target) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setAction(actionType.name());
        statRecord.setPage(PageName.shequ.name());
        statRecord.setTarget(target);
        if (actionParams != null) {
            statRecord.setActionParams(JsonUtil.getGson().toJson(actionParams));
        }
        return statRecord;
    }

    /**
     * Source parameters attached to a land before dispatch: the page name, this fragment's URL
     * params as JSON, and the page history built from the host activity's intent plus this class
     * name. It reads getActivity(), so the fragment must be attached.
     */
    private Map<String, String> getFromParams() {
        Map<String, String> strFromParams = new HashMap<String, String>();
        strFromParams.put("_s_from_m_address_e_", PageName.shequ.name());
        strFromParams.put("KEY_FROM_URL_PARAMS", this.toUrlParamsJson());
        strFromParams.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(this.getActivity().getIntent(), this.getClass().getName()));
        return strFromParams;
    }
}
