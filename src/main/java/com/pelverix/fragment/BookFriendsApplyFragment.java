/*
 * Lists pending friend applications from the chat service and lets the user act on each one.
 * loadChatUsers reads invitations from IMHelper, showApplyUsers turns their user ids into a
 * FetchUsersTask, and the fetched users fill the main adapter with actionListener attached. Acting
 * on a row removes it, decrements pendingCount and pushes the new count to the title, the activity
 * badge and a pending event for UserCenterFragment. While registered as an invitation listener,
 * onSuccess stores new applications and reloads them through message 1001 after a 3000 ms delay; a
 * shared loading flag keeps only one fetch running.
 */
package com.pelverix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import exception.ImException;

import analytics.ActionType;

import app.dialog.ShieldBackDialog;
import app.stats.StatUploader;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.activity.MyBookFriendsActivity;
import com.pelverix.activity.PersonHomePageActivityNew;
import com.pelverix.adapter.MyBookFriendsAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.im.DataCallback;
import com.pelverix.im.IMHelper;
import com.pelverix.im.domain.ApplyUser;
import com.pelverix.im.domain.IMUser;
import com.pelverix.task.FetchUsersTask;

import commonutil.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookFriendsApplyFragment extends BookFriendsFragment<NewBaseViewAdapter> implements DataCallback<List<ApplyUser>> {

    /**
     * Number of rows awaiting action: set to the fetched list size and decremented for each
     * handled row.
     */
    private int pendingCount=0;
    /**
     * Latest list from the invitation callback, read when message 1001 arrives.
     */
    private List<ApplyUser> pendingUsers;

    private ItemClickListener actionListener=new ItemClickListener() {
        @Override
        public void onItemAction(AdapterItem item, View v, int... params) {
            AppCompatTextView appCompatTextView;
            // The button type comes from the view's Integer tag; only type 3 on an
            // AppCompatTextView is handled, and other clicks do nothing.
            int type = ((Integer) v.getTag()).intValue();
            if (type == 3) {
                if(v instanceof AppCompatTextView){
                    appCompatTextView=((AppCompatTextView)v);
                    CharSequence charSequence=appCompatTextView.getText();
                    // Only the "接受" label forwards the user; any other label on a type 3 button
                    // just removes the row.
                    if("接受".contentEquals(charSequence)){
                        Object data=item.getData();
                        if(data instanceof IMUser){
                            IMUser sourceIMUser=(IMUser)data;

                            // A new IMUser built from the username, the avatar and the display
                            // name as nickname is sent to the BookFriendsHasFragment scope.
                            IMUser imUser=new IMUser(sourceIMUser.getUsername());
                            imUser.setAvatar(sourceIMUser.getAvatar());
                            imUser.setNickname(sourceIMUser.getDisplayName());

                            AppEvent appEvent=new AppEvent(new EventScope(BookFriendsHasFragment.class.getName()),0);
                            appEvent.setData(imUser);
                            sendEvent(appEvent);
                        }
                    }

                    mainAdapter.removeItem(item);
                    mainAdapter.notifyDataSetChanged();

                    // Example: with 3 pending, handling one leaves 2 and the title "待处理（2）";
                    // handling the last one shows the empty view instead.
                    pendingCount--;

                    if(pendingCount==0){
                        showEmptyView2();
                    }else{
                        String pendingStr = "待处理（" + pendingCount + "）";
                        setPendingTitle(pendingStr);
                    }
                    Activity activity = getActivity();

                    if (activity instanceof MyBookFriendsActivity) {
                        MyBookFriendsActivity myBookFriendsActivity = (MyBookFriendsActivity) activity;
                        myBookFriendsActivity.showUnreadBadge(pendingCount);
                    }
                    // The badge and the pending event are updated for each handled row.
                    sendPendingEvent();
                }
            }
        }
    };

	@Override
	protected NewBaseViewAdapter createMainAdapter() {
		// The main adapter is built with argument 1; createSearchAdapter returns null, so the
		// header hides its search box and the search list gets no adapter.
		return new MyBookFriendsAdapter(getActivity(),1);
	}

	@Override
	protected NewBaseViewAdapter createSearchAdapter() {
		return null;
	}

	@Override
	public void updateErrorMessage(Exception exception) {

	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and removed in onDestroyView, so invitation callbacks reach onSuccess
        // only between the two.
        IMHelper.getInstance().addInvitationListener(this);
        loadChatUsers();
        StatUploader.addToDB(buildPageEvent(ActionType.view, null, "页面").addPageHistoryMap(getIntentParams()));
    }

    private void loadChatUsers(){
        // An ImException from getInvitations opens the login-required dialog, whose buttons both
        // close the activity.
        try {
            List<ApplyUser> applyUserList= IMHelper.getInstance().getInvitations();
            showApplyUsers(applyUserList);
        } catch (ImException e) {
            showInviteDialog(getActivity(),"即时聊天需登录！",true);
        }
    }

    @Override
	protected void onRetry() {
		// Removes the error view and reads the invitations again.
		removeErrorView();
		loadChatUsers();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IMUser imUser=null;
        if(parent==usersList){
            // Positions include header rows: with one header, position 1 maps to item 0, and the
            // header itself gives -1 and is ignored.
            int p=position-usersList.getHeaderViewsCount();
            if(p>=0){
                AdapterItem adapterItem=mainAdapter.getAdapterItem(p);
                Object obj=adapterItem.getData();
                if(obj instanceof IMUser){
                    imUser=(IMUser)obj;
                }
            }
        }else if(parent==searchResultList){
            int p=position-searchResultList.getHeaderViewsCount();
            if(p>=0){
                AdapterItem adapterItem=searchAdapter.getAdapterItem(p);
                Object obj=adapterItem.getData();
                if(obj instanceof IMUser){
                    imUser=(IMUser)obj;
                }
            }
        }
        // Opens the person's home page only for an IMUser row while the fragment is attached to an
        // activity.
        if(imUser!=null&&getActivity()!=null){
            Intent intent= PersonHomePageActivityNew.newIntent(getActivity(),imUser.getUsername());
            getActivity().startActivity(intent);
        }
	}

    @Override
    public void onSuccess(List<ApplyUser> applyUsers) {
        // Stores the list, then posts message 1001 on the UI thread with a 3000 ms delay; a later
        // callback before it fires replaces pendingUsers, so the message shows the newest list.
        this.pendingUsers=applyUsers;
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                sendEmptyMessageDelayed(1001,3000);
            }
        });
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        // Message 1001 reloads from the stored list; showApplyUsers drops it if a fetch is
        // running.
        if(msg.what==1001){
            showApplyUsers(pendingUsers);
        }
    }

    @Override
    public void onDestroyView() {
        // Refreshes the badge, unregisters the listener and sends a last pending event before the
        // adapters are destroyed.
        super.onDestroyView();
        IMHelper.getInstance().refreshBadge();
        IMHelper.getInstance().removeInvitationListener(this);
        sendPendingEvent();
        if(mainAdapter!=null){
            mainAdapter.destroy();
        }
        if(searchAdapter!=null){
            searchAdapter.destroy();
        }
    }

    private void sendPendingEvent(){
        // Sent from this fragment's scope to UserCenterFragment's scope; the data is true when any
        // applications remain.
        AppEvent appEvent=new AppEvent(new EventScope(BookFriendsApplyFragment.class.getName()),new EventScope(UserCenterFragment.class.getName()));
        if(pendingCount==0){
            appEvent.setData(Boolean.FALSE);
        }else {
            appEvent.setData(Boolean.TRUE);
        }
        sendEvent(appEvent);
    }

    private void showEmptyView2(){
        // Attaches the empty view to the root layout and sets the no-applications image and text.
        addEmptyView(rootLayout);
        setEmptyContent(R.drawable.ic_book_friend_apply_empty,"暂无好友申请","",false);
    }

    private boolean loading=false;

    private void showApplyUsers(List<ApplyUser> apps){
        // Guard shared with the fetch task; it is reset on each early return and in onFinally.
        if(loading){
            return;
        }
        loading=true;
        removeEmptyView();
        if(apps==null||apps.size()==0){
            showEmptyView2();
            loading=false;
            return;
        }
        // The applicants' user ids are the keys for the fetch.
        List<String> ids=new ArrayList<String>();
        for(ApplyUser applyUser:apps){
            ids.add(applyUser.getUserId());
        }

        if(ids.size()==0){
            if(mainAdapter.getCount()==0) {
                showEmptyView2();
            }
            loading=false;
            return;
        }
        // The dialog stays up until onFinally closes it.
        showProgressDialog("");
        new FetchUsersTask(getActivity(),ids){
            @Override
            protected void onSuccess(Object object) throws Exception {
                List<IMUser> users=(List<IMUser>)object;
                handleFetchedUsers(users);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // Failures show an error view in the root layout, which onRetry clears.
                showErrorView(rootLayout,e);
            }

            protected void handleFetchedUsers(List<IMUser> list) throws Exception{
                super.onSuccess(list);
                // An empty result keeps the current rows and shows the empty view only when none
                // are listed.
                if(list==null||list.size()==0){
                    if(mainAdapter.getCount()==0) {
                        showEmptyView2();
                    }
                    return;
                }
                // The header is added before setPendingTitle because the adapter may still be
                // empty here and setPendingTitle adds it only when rows exist; otherwise
                // headerTips would be null and the title lost.
                addSearchHeader();
                pendingCount=list.size();
                String pendingStr="待处理("+pendingCount+")";
                setPendingTitle(pendingStr);

                // Old rows are cleared so a reload replaces the list, and each new row gets
                // actionListener.
                mainAdapter.clearItems();
                for(IMUser imUser:list){
                    mainAdapter.addItemWithListener(imUser, null,actionListener);
                }

                mainAdapter.notifyDataSetChanged();

                Activity activity=getActivity();

                if(activity instanceof MyBookFriendsActivity){
                    MyBookFriendsActivity myBookFriendsActivity=(MyBookFriendsActivity)activity;
                    // The activity badge shows the same count as the title.
                    myBookFriendsActivity.showUnreadBadge(pendingCount);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after success or failure.
                super.onFinally();
                closeProgressDialog();
                loading=false;
            }
        }.execute();
    }

    @Override
    protected String getPageParams() {
        // The page name is serialized as JSON for statistics.
        Map<String, Object> ret = new HashMap<String, Object>(1);
        ret.put("pageName", "书友申请");
        return JsonUtil.getGson().toJson(ret);
    }

    private void showInviteDialog(final Context context,String content,final boolean exitOnCancel) {
        final AlertDialog ad = ShieldBackDialog.create(context);

        View ret = LayoutInflater.from(context).inflate(R.layout.dialog_share_book_to_friend, null);

        Activity act = (Activity) context;
        ad.setView(act.getLayoutInflater().inflate(R.layout.dialog_share_book_to_friend, null));
        ad.setCanceledOnTouchOutside(true);
        ad.show();
        // After show(), the window content is replaced with ret, the view whose title and buttons
        // are set below.
        ad.getWindow().setContentView(ret);
        TextView titleTV = (TextView) ret.findViewById(R.id.dialog_share_book_friend_title_tv);
        titleTV.setText(content);
        View cancelLink = ret.findViewById(R.id.dialog_share_book_friend_cancel);
        // With exitOnCancel false the cancel link is hidden; with true it dismisses the dialog and
        // finishes the activity.
        if (exitOnCancel) {
            cancelLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                    if (exitOnCancel) {
                        Activity act = (Activity) context;
                        act.finish();
                    }
                }
            });
        } else {
            cancelLink.setVisibility(View.INVISIBLE);
        }

        // OK dismisses the dialog; with exitOnCancel it also opens login and finishes this
        // activity.
        ret.findViewById(R.id.dialog_share_book_friend_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                if (exitOnCancel) {
                    context.startActivity(LoginActivityNew.createLoginIntent(context));
                    Activity activity = (Activity) context;
                    activity.finish();
                }
            }
        });
    }

}
