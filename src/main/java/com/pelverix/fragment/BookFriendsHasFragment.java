/*
 * Shows the signed-in user's book friends in a list and, when hosted by BookFriendListActivity,
 * lets the user pick one of them to share a book with. Friends come from IMHelper in two ways:
 * loadFriends asks for them directly, and the fragment also registers itself as a DataCallback
 * friend listener that receives the same kind of list. Both paths end in showFriends on the UI
 * thread. Single users arriving as an AppEvent are appended unless their id is already listed. The
 * listener is registered in onViewCreated and removed in onDestroyView, so callbacks only reach
 * this fragment while its view exists.
 */
package com.pelverix.fragment;

import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.bookmodel.BookSummary;
import app.dialog.ShieldBackDialog;
import app.stats.StatUploader;

import analytics.ActionType;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.BookFriendListActivity;
import com.pelverix.activity.PersonHomePageActivityNew;
import com.pelverix.adapter.MyBookFriendsAdapter;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.im.ChatActivity;
import com.pelverix.im.DataCallback;
import com.pelverix.im.FriendRequestCallback;
import com.pelverix.im.IMHelper;
import com.pelverix.im.domain.IMUser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookFriendsHasFragment extends BookFriendsFragment<NewBaseViewAdapter> implements DataCallback<List<IMUser>> {

    /**
     * Both adapters are the same adapter type built with the same arguments, so search results and
     * the main list render identically.
     */
    @Override
    protected NewBaseViewAdapter createMainAdapter() {
        return new MyBookFriendsAdapter(getActivity(), 0);
    }

    @Override
    protected NewBaseViewAdapter createSearchAdapter() {
        return new MyBookFriendsAdapter(getActivity(), 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering before loading means later friend-list updates from IMHelper reach onSuccess
        // and onError below.
        IMHelper.getInstance().addFriendListener(this);
        // When IM is not connected, no request is made here; the progress dialog stays up until
        // onSuccess or onError closes it.
        if (IMHelper.getInstance().isConnected()) {
            loadFriends();
        } else {
            showProgressDialog("");
        }
        // Records a page-view statistic, merged with the intent parameters this page was opened
        // with.
        StatUploader.addToDB(buildPageEvent(ActionType.view, null, "页面").addPageHistoryMap(this.getIntentParams()));
    }

    @Override
    protected void onRetry() {
        // The error view is removed before reloading so a retry starts from a clean list area.
        removeErrorView();
        loadFriends();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void executeEvent(final AppEvent event) {
        super.executeEvent(event);

        final Object data = event.getData();
        int what = event.getWhat();
        // Only events with what == 0 are handled; they are treated as a single new friend when the
        // data is an IMUser.
        if (what == 0) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    // The task runs later on the UI thread, so the fragment may already be
                    // detached or its adapter unset by then.
                    if (getActivity() == null || mainAdapter == null) {
                        return;
                    }
                    if (data instanceof IMUser) {
                        IMUser u = (IMUser) data;
                        String userId = u.getId();
                        // 已在列表中的书友不重复添加
                        int count = mainAdapter.getCount();
                        boolean canAdd = true;
                        // Linear scan over the current items. For example, with listed ids "a" and
                        // "b", an incoming user "b" sets canAdd to false. An empty or null listed
                        // id never matches, so a user whose id is null is always appended.
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                Object item = mainAdapter.getItemWrapper(i).getData();
                                if (item instanceof IMUser) {
                                    String itemUserId = ((IMUser) item).getId();
                                    if (StringUtil.isNotEmpty(itemUserId) && itemUserId.equals(userId)) {
                                        canAdd = false;
                                        break;
                                    }
                                }
                            }
                        }

                        if (canAdd) {
                            // Removes the empty-state view in case this is the first friend.
                            removeEmptyView();
                            mainAdapter.addItem(u, null);
                            mainAdapter.notifyDataSetChanged();
                            // The title uses the adapter's count after the add, e.g. two friends
                            // plus this one gives a count of 3.
                            String title = "我的书友(" + mainAdapter.getCount() + ")";
                            setPendingTitle(title);
                        }

                    }
                }
            });
        }
    }

    private void loadFriends() {
        // The dialog is closed in either callback below, whether the load succeeds or fails.
        showProgressDialog("");
        IMHelper.getInstance().loadFriends(new DataCallback<List<IMUser>>() {
            @Override
            public void onSuccess(final List<IMUser> iUsers) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        showFriends(iUsers);
                        closeProgressDialog();
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        if (getActivity() == null || mainAdapter == null) {
                            return;
                        }
                        // An error only replaces the list when nothing is shown yet; with friends
                        // already displayed, the old list stays and only the dialog closes.
                        if (mainAdapter.isEmpty()) {
                            showError(e);
                        }
                        closeProgressDialog();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops IMHelper from calling onSuccess or onError on a fragment whose
        // view is gone. The adapters are destroyed afterwards.
        IMHelper.getInstance().removeFriendListener(this);
        if (mainAdapter != null) {
            mainAdapter.destroy();
        }
        if (searchAdapter != null) {
            searchAdapter.destroy();
        }
    }


    /**
     * Replaces the whole list rather than merging it. A null or empty list shows the empty state
     * instead and leaves any existing items and the title untouched.
     */
    private void showFriends(List<IMUser> iUsers) {
        if (mainAdapter == null) {
            return;
        }

        if (iUsers != null && iUsers.size() > 0) {
            removeEmptyView();
            if (mainAdapter.getCount() > 0) {
                mainAdapter.clearItems();
            }
            for (IMUser u : iUsers) {
                mainAdapter.addItem(u, null);
            }
            mainAdapter.notifyDataSetChanged();

            // The title count comes from the incoming list size, which equals the adapter count
            // after the clear and re-add.
            String title = "我的书友" + "(" + iUsers.size() + ")";
            setPendingTitle(title);
        } else {
            addEmptyView(rootLayout);
            setEmptyContent(R.drawable.ic_book_friend_has_empty, "还没有书友呢,快去添加吧", "", false);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position_, long id) {
        IMUser iUser = null;
        // The same handler serves both the main list and the search list. Each click position is
        // shifted by that list's header count. For example, position 3 with one header maps to
        // adapter index 2, and a click on a header gives a negative index that is ignored.
        if (parent == usersList) {
            position_ = position_ - usersList.getHeaderViewsCount();
            if (position_ >= 0) {
                Object item = mainAdapter.getItemWrapper(position_).getData();
                if (item instanceof IMUser) {
                    iUser = (IMUser) item;
                }
            }
        } else if (parent == searchResultList) {
            position_ = position_ - searchResultList.getHeaderViewsCount();
            if (position_ >= 0) {
                Object item = searchAdapter.getItemWrapper(position_).getData();
                if (item instanceof IMUser) {
                    iUser = (IMUser) item;
                }
            }
        }
        if (iUser == null || getActivity() == null) {
            return;
        }

        // In the picker activity a tap offers to share that activity's book (getExtra2) with the
        // friend; anywhere else it opens the friend's profile by username.
        if (getActivity() instanceof BookFriendListActivity) {
            BookFriendListActivity activity = (BookFriendListActivity) getActivity();
            showShareConfirmDialog(activity, iUser.getId(), iUser.getDisplayName(), activity.getExtra2());
        } else {
            getActivity().startActivity(PersonHomePageActivityNew.newIntent(getActivity(), iUser.getUsername()));
        }
    }

    /**
     * Listener callback from IMHelper; it does the same work as the success path in loadFriends,
     * moved onto the UI thread.
     */
    @Override
    public void onSuccess(List<IMUser> iUsers) {
        final List<IMUser> users = iUsers;
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                showFriends(users);
                closeProgressDialog();
            }
        });
    }

    /**
     * Mirrors the error path in loadFriends: the error is shown only when the list is empty.
     */
    @Override
    public void onError(final Exception e) {
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                if (getActivity() == null || mainAdapter == null) {
                    return;
                }
                if (mainAdapter.isEmpty()) {
                    showError(e);
                }
                closeProgressDialog();
            }
        });
    }

    @Override
    protected String getPageName() {
        if (getActivity() instanceof BookFriendListActivity) {
            return "选择书友";
        } else {
            return super.getPageName();
        }
    }

    @Override
    protected String getPageParams() {
        // Produces a one-entry JSON object whose pageName value depends on the host activity, e.g.
        // {"pageName":"选择书友"} inside BookFriendListActivity.
        String pageName = getActivity() instanceof BookFriendListActivity ? "选择书友" : "我的书友";
        Map<String, String> objectMap = new HashMap<>(1);
        objectMap.put("pageName", pageName);
        return JsonUtil.getGson().toJson(objectMap);
    }

    /**
     * 显示分享书籍给书友的确认对话框
     */
    private void showShareConfirmDialog(Context context, final String userId, String userName, final BookSummary bookSummary) {
        // The context is cast to Activity below, so callers must pass an Activity; the only caller
        // passes BookFriendListActivity.
        final AlertDialog dialog = ShieldBackDialog.create(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_share_book_to_friend, null);
        dialog.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_share_book_to_friend, null));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The content view is set after show(), and the title and button lookups below go through
        // dialogView, the view actually on screen.
        dialog.getWindow().setContentView(dialogView);

        TextView titleTv = (TextView) dialogView.findViewById(R.id.dialog_share_book_friend_title_tv);
        titleTv.setText(String.format(Locale.getDefault(), "确认分享给%s?", userName));

        dialogView.findViewById(R.id.dialog_share_book_friend_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.dialog_share_book_friend_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the asynchronous share starts, so the user cannot
                // trigger it twice from the same dialog.
                dialog.dismiss();
                if (getActivity() != null) {
                    // 分享书籍给书友
                    IMHelper.getInstance().shareBook(userId, bookSummary, new FriendRequestCallback() {
                        @Override
                        public void onSuccess() {
                            postRunOnUi(new UITask() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // On success the chat with that friend opens, a share
                                    // statistic carrying the book's parameters is logged, and the
                                    // host activity finishes.
                                    getActivity().startActivity(ChatActivity.createIntent(getActivity(), userId));
                                    StatUploader.addToDB(buildPageEvent(ActionType.click, bookSummary.buildParamsMap(), "完成书籍分享"));
                                    getActivity().finish();
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            postRunOnUi(new UITask() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    ToastUtil.show(getActivity(), "分享给书友失败，请稍后再试!");
                                    // A failed share also finishes the host activity, after
                                    // showing a toast.
                                    getActivity().finish();
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
