/*
 * Wraps the Hyphenate chat client in one shared instance that logs the stored app user in, tracks
 * the connection state, and gives the UI contacts, friend invitations, conversations and
 * book-share messages. Each public operation first checks the stored user. When connected, it
 * calls the SDK's asynchronous API. When offline, it queues a PendingOperation and starts a login.
 * A successful login syncs contacts, loads conversations, replays the queue on a small thread pool
 * using the SDK's blocking calls, and pushes fresh lists to registered listeners. A failed login
 * drains the queue and reports the error to each waiting callback; init2 must run first because it
 * creates the contact cache most methods use.
 */
package com.pelverix.im;

import app.bookmodel.BookSummary;
import app.exception.DownloadException;
import app.api.ApiClient;
import dao.DatabaseManager;
import dao.FriendDao;
import dao.InvitationDao;
import exception.ImException;
import commonutil.NetworkUtil;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.pelverix.base.SupperApplication;
import com.pelverix.im.domain.ApplyUser;
import com.pelverix.im.domain.Conversation;
import com.pelverix.im.domain.FriendEntity;
import com.pelverix.im.domain.IMUser;
import com.pelverix.im.domain.PendingOperation;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reach this class only through getInstance. The connected and loggingIn flags are volatile
 * because SDK callbacks, pool threads and UI callers all read and write them.
 */
public class IMHelper {

    /**
     * Keeps the connected flag in step with the SDK's connection events. registerListeners
     * installs it once, from init2.
     */
    public class ConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
            // From this point public calls take their direct, connected path instead of queuing.
            connected = true;
        }

        @Override
        public void onDisconnected(int error) {
            // Every disconnect clears the flag first, so later calls go through the queue and
            // login. The listed codes are then mapped to reason strings for notifyKicked. Any
            // other code only changes the flag.
            connected = false;
            if (error == 207) {
                notifyKicked("account_removed");
            } else if (error == 206) {
                notifyKicked("conflict");
            } else if (error == 305) {
                notifyKicked("user_forbidden");
            } else if (error == 216) {
                notifyKicked("kicked_by_change_password");
            } else if (error == 217) {
                notifyKicked("kicked_by_another_device");
            }
        }
    }

    /**
     * Mirrors server contact events into three places: the contact cache, the invitation table
     * (InvitationDao) and the sent-request table (FriendDao).
     */
    public class ContactListener implements EMContactListener {

        @Override
        public void onContactAdded(String userId) {
            // A user who is now a contact needs neither an invitation row nor a sent-request row,
            // so both are dropped. removeInvitation also notifies invitation listeners when it
            // found a row.
            userCache.addContact(userId);
            removeInvitation(userId);
            removeFriendRequest(userId);
        }

        @Override
        public void onContactDeleted(String userId) {
            userCache.deleteContact(userId);
        }

        @Override
        public void onContactInvited(String userId, String reason) {
            ApplyUser invitation = null;
            // The loaded list serves two purposes: a linear search for this user's existing row,
            // and the full list handed to listeners at the end.
            List<ApplyUser> application = getInvitationDao().loadAll();
            for (ApplyUser msg : application) {
                if (userId.equals(msg.getUserId())) {
                    invitation = msg;
                    break;
                }
            }
            long timestamp = System.currentTimeMillis();
            // A repeat invitation from the same user only refreshes the stored time, so this path
            // keeps at most one row per user. The old row's reason and status stay unchanged.
            if (invitation != null) {
                invitation.setTime(timestamp);
                ContentValues values = new ContentValues();
                values.put("time", timestamp);
                getInvitationDao().update(invitation.getId(), values);
            } else {
                invitation = new ApplyUser();
                invitation.setUserId(userId);
                invitation.setTime(timestamp);
                invitation.setReason(reason);
                invitation.setStatus(ApplyUser.Status.BEINVITED);
                // The new row is also appended to the in-memory list, so listeners get it without
                // a second database read.
                application.add(invitation);
                getInvitationDao().insert(invitation);
            }
            notifyInvitationChanged(invitation);
            notifyInvitationListeners(application);
        }

        @Override
        public void onFriendRequestAccepted(String userId) {
            // 从我的申请好友列表移除
            getFriendDao().deleteByUserId(userId);
        }

        @Override
        public void onFriendRequestDeclined(String userId) {
            // 从我的申请好友列表移除
            getFriendDao().deleteByUserId(userId);
            // 更新已邀请列表
            List<ApplyUser> applications = getInvitationDao().queryAll();
            // Finds this user's invitation row. If one exists, its status is switched to BEREFUSED
            // in place; otherwise a new BEREFUSED row with an empty reason is inserted, so the
            // refusal still shows.
            ApplyUser invitation = null;
            for (ApplyUser a : applications) {
                if (a.getUserId().equals(userId)) {
                    invitation = a;
                    break;
                }
            }
            if (invitation != null) {
                ContentValues values = new ContentValues();
                invitation.setStatus(ApplyUser.Status.BEREFUSED);
                // The status column stores the enum ordinal. Reordering ApplyUser.Status would
                // change the meaning of rows already saved.
                values.put("status", invitation.getStatus()
                        .ordinal());
                getInvitationDao().update(invitation.getId(), values);
            } else {
                invitation = new ApplyUser();
                invitation.setUserId(userId);
                invitation.setTime(System.currentTimeMillis());
                invitation.setReason("");
                invitation.setStatus(ApplyUser.Status.BEREFUSED);
                getInvitationDao().insert(invitation);
            }
            notifyInvitationChanged(invitation);
        }
    }

    /**
     * Only incoming chat messages do any work here; every other message event is ignored.
     */
    public class MessageListener implements EMMessageListener {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            // Rebuilds from all conversations rather than only the delivered batch, so one call
            // reflects any number of new messages. The listeners run on the thread the SDK uses
            // for this callback.
            notifyConversationListeners(buildConversations());
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> message) {
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
        }
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static class SingletonHolder {
        private static final IMHelper INSTANCE = new IMHelper();
    }

    private InvitationDao invitationDao;
    /**
     * Stays null until the first addInvitationListener call. The notify and remove methods check
     * for that.
     */
    private List<DataCallback<List<ApplyUser>>> invitationListeners;
    // 好友申请数据库
    private FriendDao friendDao;

    /**
     * Creates the sent-request DAO on first use and reuses it afterwards.
     */
    public FriendDao getFriendDao() {
        if (friendDao == null) {
            friendDao = new FriendDao();
        }
        return friendDao;
    }

    /**
     * Creates the invitation DAO on first use and reuses it afterwards.
     */
    public InvitationDao getInvitationDao() {
        if (invitationDao == null)
            invitationDao = new InvitationDao();
        return invitationDao;
    }

    public static IMHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // 是否已登录连接
    private volatile boolean connected = false;
    // 是否正在登录
    private volatile boolean loggingIn = false;
    // 延后操作队列
    private Queue<PendingOperation> pendingOperations = new ConcurrentLinkedQueue<>();
    // 线程池
    private ExecutorService executor = new ThreadPoolExecutor(1, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // 用户缓存
    private ContactRepository userCache;
    // 消息监听器
    private MessageListener messageListener;
    // 聊天对话监听
    private List<DataCallback<List<Conversation>>> conversationListeners;

    /**
     * Private, so the holder's instance is the only one. It does no setup; the SDK and the contact
     * cache come from init2.
     */
    private IMHelper() {

    }

    /**
     * Auto-login is off, so the connection only comes up through login(), which this class starts
     * on demand. Invitations must be accepted explicitly through acceptInvitation2.
     */
    private EMOptions buildOptions() {
        EMOptions options = new EMOptions();
        // 不自动同意好友邀请，不自动登录
        options.setAcceptInvitationAlways(false);
        options.setAutoLogin(false);
        // 设置是否需要已读回执
        options.setRequireAck(true);
        // 设置是否需要已送达回执
        options.setRequireDeliveryAck(true);
        // 设置是否自动接收带附件的消息
        options.setAutoTransferMessageAttachments(true);
        // 设置是否自动下载缩略图
        options.setAutoDownloadThumbnail(true);
        return options;
    }

    /**
     * Order matters. The SDK is initialized first, then the contact cache is built on the shared
     * executor, and only then are listeners registered, because the contact and message handlers
     * use the cache.
     */
    public void init2(Context context) {
        //初始化
        EMOptions options = buildOptions();
        // An init failure is only printed. The calls below still run against the SDK singleton.
        try {
            EMClient.getInstance().init(context, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EMClient.getInstance().setDebugMode(false);
        // 用户信息缓存初始化
        userCache = new ContactRepository(executor);

        // 监听连接、好友、消息事件
        registerListeners();
    }

    /**
     * Uses PendingOperation equality to skip a duplicate entry, but a login is started either way.
     * If login's user check fails, this operation's callback gets the error at once, while the
     * operation stays queued until a later login succeeds or fails.
     */
    private void enqueue(PendingOperation op) {
        if (!pendingOperations.contains(op)) {
            pendingOperations.add(op);
        }
        login(op.getCallback());
    }

    /**
     * Drains the queue on the caller's thread, which is the login success callback, and hands each
     * operation to the executor, so the blocking SDK calls in the *Now methods stay off that
     * thread. The pool has a core size of one and an unbounded work queue, so it never grows past
     * one thread. Its tasks, shared with the contact cache, therefore run one at a time in
     * submission order.
     */
    private void processPending() {
        while (!pendingOperations.isEmpty()) {
            final PendingOperation operation = pendingOperations.poll();
            // poll can still return null if another thread emptied the queue after the isEmpty
            // check.
            if (operation == null) {
                continue;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String userId = operation.getUsername();
                    // The type codes match what the public methods store: 0 add, 1 delete, 2
                    // accept, 3 decline, 4 share book. loadFriends stores 5, and its callback does
                    // the real work once the worker signals success.
                    switch (operation.getType()) {
                        case 0: // 添加好友
                            addContactNow(userId, operation.getCallback());
                            break;
                        case 1: // 删除好友
                            deleteContactNow(userId, operation.getCallback());
                            break;
                        case 2: // 接受邀请
                            acceptInvitationNow(userId, operation.getCallback());
                            break;
                        case 3: // 拒绝邀请
                            declineInvitationNow(userId, operation.getCallback());
                            break;
                        case 4: // 分享书籍
                            // Runs only when the params map is present. The four keys are the ones
                            // shareBook writes.
                            if (operation.getParams() != null) {
                                String bookId = operation.getParams().get("BookId");
                                String bookName = operation.getParams().get("BookName");
                                String bookAuthor = operation.getParams().get("BookAuthor");
                                String bookCover = operation.getParams().get("BookCover");
                                // The cover is passed before the author, matching
                                // sendBookMessage's parameter order rather than the order of the
                                // map reads above.
                                sendBookMessage(userId, bookId, bookName, bookCover, bookAuthor, operation.getCallback());
                            }
                            break;
                        case 5:
                        case 6:
                            // Assumes a callback is set, which loadFriends always does for type 5.
                            operation.getCallback().onSuccess();
                            break;
                        default:
                            // An unknown type reports an error when a callback exists.
                            FriendRequestCallback callback = operation.getCallback();
                            if (callback != null) {
                                callback.onError(new Exception("not valid im operation"));
                                return;
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Checks the stored app user, then starts an SDK login using the user ID as both name and
     * password. Only one attempt runs at a time. A call made during an attempt returns without
     * using its callback, so that caller learns the outcome only through queued operations or
     * listeners.
     */
    private void login(final FriendRequestCallback callback) {
        UserInfo2 currentUser = AppPreferences.getUserInfo();
        // 用户无效
        if (currentUser == null || currentUser.isTempUser()) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("temp user is valid im user"));
            }
            return;
        }
        String userId = currentUser.getUserID();
        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onError(new ImException("invalid user as userId is null"));
            }
            return;
        }

        // Later calls return here without waiting while a login is in flight.
        if (!loggingIn) {
            loggingIn = true;
            EMClient.getInstance().login(userId, userId, new EMCallBack() {
                @Override
                public void onSuccess() {
                    Logger.e("IMHelper", "login im success");
                    // The flags are set before anything else, so a public call made from a
                    // listener or a replayed operation takes the connected path instead of queuing
                    // again.
                    connected = true;
                    loggingIn = false;
                    userCache.syncContacts();    //同步好友到本地
                    loadConversations();
                    processPending();           //处理延后的操作
                    // 通知界面刷新
                    notifyConversationListeners(buildConversations());
                    notifyInvitationListeners(loadInvitations());
                }

                @Override
                public void onError(int code, String errorMsg) {
                    Logger.e("IMHelper", "login im error cause->"
                            + errorMsg + "|code->" + code);
                    // The flag is cleared before callbacks run, so a callback that retries can
                    // start a new login.
                    loggingIn = false;
                    Exception loginError = new Exception("code=" + code
                            + errorMsg);
                    if (callback != null) {
                        callback.onError(loginError);
                    }
                    // 登录失败，通知所有延后的操作
                    PendingOperation pending;
                    // Every queued callback gets the same exception. The caller's own callback is
                    // skipped because it was just notified above, so no callback hears the error
                    // twice.
                    while ((pending = pendingOperations.poll()) != null) {
                        FriendRequestCallback pendingCallback = pending.getCallback();
                        if (pendingCallback != null && pendingCallback != callback) {
                            pendingCallback.onError(loginError);
                        }
                    }
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * 登出
     */
    public void logout2() {
        // Logs out only when connected and no login is running. reset runs whether the SDK reports
        // success or an error, so local state and the database are cleared either way.
        if (connected && !loggingIn) { //必须登录了
            EMClient.getInstance().logout(false, new EMCallBack() {
                @Override
                public void onSuccess() {
                    reset();
                }

                @Override
                public void onError(int code, String error) {
                    reset();
                    Logger.e("IMHelper", "code:" + code + error);
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        }
    }

    /**
     * 供聊天、会话列表等界面查询好友基本信息
     */
    public ContactRepository getUserCache() {
        // Null until init2 has run.
        return userCache;
    }

    /**
     * Loads all conversations from the SDK's local store after login, so buildConversations can
     * see them.
     */
    private void loadConversations() {
        EMClient.getInstance().chatManager().loadAllConversations();
    }

    /**
     * 注册事件监听器
     */
    private void registerListeners() {
        // Runs once from init2. The message listener is also kept in a field.
        EMClient.getInstance().addConnectionListener(new ConnectionListener());
        EMClient.getInstance().contactManager()
                .setContactListener(new ContactListener());
        messageListener = new MessageListener();
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    /**
     * 查询所有好友邀请
     * <p>
     * 离线时结果通过{@link #addInvitationListener(DataCallback)} 来获取
     */
    public List<ApplyUser> getInvitations() throws ImException {
        // Throws for a missing or temp user. When offline, it starts a login and returns an empty
        // immutable list right away; the real list reaches invitation listeners once the login
        // succeeds.
        checkUser();
        if (!connected) { // 离线则重新登录
            login(null);
            return Collections.emptyList();
        }
        return loadInvitations();
    }

    private List<ApplyUser> loadInvitations() {
        // Reads every stored invitation row, whatever its status.
        return getInvitationDao().loadAll();
    }


    /****************************************************************************
     * ___________________________________________________________________________
     * 移除本地存储的好友申请和邀请
     *****************************************************************************/
    private void removeFriendRequest(String userId) {
        // Scans all sent-request rows and deletes by user ID on each match, so duplicate rows lead
        // to repeated deletes of the same key.
        List<FriendEntity> friendRequests = getFriendDao().getFriends();
        for (FriendEntity entity : friendRequests) {
            if (userId.equals(entity.getUserId())) {
                getFriendDao().deleteByUserId(entity.getUserId());
            }
        }
    }

    private void removeInvitation(String userId) {
        // 更新已邀请列表
        List<ApplyUser> applysList = loadInvitations();
        // A null or empty table ends the method without notifying anyone.
        if (applysList == null || applysList.isEmpty()) {
            return;
        }
        ApplyUser foundData = null;
        boolean found = false;
        // Every matching row is deleted from the database. foundData ends as the last match, and
        // only that object is taken out of the list handed to listeners.
        for (ApplyUser entity : applysList) {
            if (userId.equals(entity.getUserId())) {
                getInvitationDao().deleteByUserId(entity.getUserId());
                foundData = entity;
                found = true;
            }
        }
        if(found){
            applysList.remove(foundData);
            notifyInvitationListeners(applysList);
        }
    }

    public void deleteConversation2(String userId) throws ImException {
        checkUser();
        // The true argument also removes the conversation's stored messages.
        EMClient.getInstance().chatManager().deleteConversation(userId, true);
    }

    /**
     * 删除所有会话消息
     */
    public void clearAllMessages() throws ImException {
        checkUser();
        // Visits only conversations with at least one message, because loadSortedConversations
        // filters out empty ones. The conversations themselves remain.
        for (EMConversation conversation : loadSortedConversations()) {
            conversation.clearAllMessages();
        }
    }

    /**
     * 得到好友请求未处理的数量
     */
    public int getInvitationCount() {
        // Returns 0 when checkUser throws ImException; otherwise the DAO's count of pending rows.
        int count = 0;
        try {
            checkUser();
            count = getInvitationDao().countPending();
        } catch (ImException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 返回没有读取的消息数目
     */
    public int getUnreadCount() {
        // Returns 0 when the user check fails or the client is offline. It never starts a login.
        int unread = 0;
        try {
            checkUser();
            if (connected) {
                unread = EMClient.getInstance().chatManager().getUnreadMessageCount();
            }
        } catch (ImException e) {
            e.printStackTrace();
        }
        return unread;
    }

    /**
     * 没有未读消息时清除即时消息标记
     */
    public void cleanupIfIdle() {
        // Clears the cache's instant-message mark only when connected and the SDK reports no
        // unread messages.
        if (connected && EMClient.getInstance().chatManager().getUnreadMessageCount() == 0) {
            releaseCache();
        }
    }

    private void notifyKicked(String reason) {
        // Only these two reasons produce an app-wide event. The others end here, after
        // ConnectionListener has already cleared the connection flag.
        if ("conflict".equals(reason)
                || "kicked_by_another_device".equals(reason)) {
            // Sent through the app's default message sender with SettingService.WHAT_AR as its
            // what code.
            AppEvent event = new AppEvent(EventScope.any);
            event.setWhat(SettingService.WHAT_AR);
            BaseApplication.getDefaultMessageSender().sendEvent(event);
        }
    }

    /**
     * 本地查询好友关联关系
     * 返回 -1 当前用户，2 好友，1 已发出申请，0 无关系
     */
    public int getRelation(String userId) {
        // Checks run in order: current user, cached contact, local sent-request table. A user who
        // is both a contact and still has a request row therefore reports 2. When offline a login
        // starts, but the answer comes from local state right away, so it may be stale until the
        // sync finishes.
        try {
            checkUser();
        } catch (ImException e) {
            e.printStackTrace();
            return 0;
        }
        if (!connected) {
            login(null); // 登录IM查询好友关系
        }

        if (userCache.isCurrentUser(userId)) {
            return -1;
        }

        if (userCache.isContact(userId)) {
            return 2;
        }

        if (getFriendDao().isFriend(userId)) {
            return 1;
        }

        return 0;
    }

    public IMUser getCurrentUser() {
        return userCache.getCurrentUser();
    }

    /**
     * Turns each non-empty SDK conversation into a Conversation, newest first. Each is built from
     * the cached contact whose ID is the conversation ID. A text last message shows its body, an
     * image shows a fixed label, and any other type leaves the last-message text unset.
     */
    private List<Conversation> buildConversations() {
        List<Conversation> list = new ArrayList<>();
        List<EMConversation> sortedConversations = loadSortedConversations();
        for (EMConversation item : sortedConversations) {
            IMUser contact = userCache.getContact(item.conversationId());
            Conversation conversation = new Conversation(contact);
            // 获取到对话未读消息数目
            int unreadMsgCount = item.getUnreadMsgCount();
            conversation.setUnreadCount(unreadMsgCount);
            conversation.setLastMessageTime(item.getLastMessage().getMsgTime());
            // 处理会话显示的最后一条消息
            if (EMMessage.Type.TXT == item.getLastMessage().getType()) {
                String content = ((EMTextMessageBody) item.getLastMessage()
                        .getBody()).getMessage();
                conversation.setLastMessage(content);
            } else if (EMMessage.Type.IMAGE == item.getLastMessage().getType()) {
                conversation.setLastMessage("[图片]");
            }
            list.add(conversation);
        }
        return list;
    }

    /**
     * 获取对话列表
     * <p>
     * 离线时结果通过 {@link #addConversationListener(DataCallback)}返回
     */
    public List<Conversation> getConversations() {
        // Unlike getInvitations, a failed user check is caught and an empty list returned. When
        // offline, a login starts and the call returns empty; the results are pushed later to
        // conversation listeners.
        try {
            checkUser();
        } catch (ImException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
        if (!connected) {
            login(null); // 登录IM查询好友关系
            return Collections.emptyList();
        }
        return buildConversations();
    }

    private List<EMConversation> loadSortedConversations() {
        // The SDK's map monitor is held only while copying from it, and conversations with no
        // messages are left out. Each kept conversation is paired with its last message time, read
        // once, so the sort compares fixed keys.
        Map<String, EMConversation> allConversations = EMClient.getInstance().chatManager().getAllConversations();
        List<Pair<Long, EMConversation>> sortList = new ArrayList<>();
        synchronized (allConversations) {
            for (EMConversation conversation : allConversations.values()) {
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<>(conversation.getLastMessage()
                            .getMsgTime(), conversation));
                }
            }
        }
        // If the sort throws, the error is printed and the list keeps its collected order.
        try {
            sortByTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    /**
     * 根据最后一条消息的时间倒序排序
     */
    private void sortByTime(List<Pair<Long, EMConversation>> conversationList) {
        // Sorts by descending time. With con1 at 100 and con2 at 200 the comparator returns 1, so
        // 200 comes first. Equal times return 0, and because Collections.sort is stable, their map
        // order is kept.
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(Pair<Long, EMConversation> con1, Pair<Long, EMConversation> con2) {
                if (con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Writes a sent-request row with the current time to the friend table. getRelation later reads
     * that row to report 1.
     */
    private void saveInvitation(String userId) {
        FriendEntity requestFriendEntity = new FriendEntity();
        requestFriendEntity.setUserId(userId);
        requestFriendEntity.setTime(System.currentTimeMillis());
        getFriendDao().insert(requestFriendEntity);
    }

    public void removeUser(String userId) {
        // Delegates to the cache's markInstantMessage for this user; nothing is deleted here.
        userCache.markInstantMessage(userId);
    }

    public void releaseCache() {
        // Clears the instant-message mark held by the cache. cleanupIfIdle also calls this.
        userCache.clearInstantMessage();
    }

    /****************************************************************************
     * ___________________________________________________________________________
     * 朋友逻辑处理
     *****************************************************************************/

    public void loadFriends(final DataCallback<List<IMUser>> callback) {
        // The callback must be non-null. A failed user or network check goes straight to it. When
        // connected, contacts are requested at once.
        try {
            checkUser();
            checkNetwork();
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        if (connected) {
            getUserCache().requestContacts(callback);
            return;
        }
        // 延后拉取请求
        PendingOperation po = new PendingOperation("myself", 5);
        po.setCallback(new FriendRequestCallback() {
            @Override
            public void onSuccess() {
                getUserCache().requestContacts(callback);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
        enqueue(po);
    }

    /**
     * Throws NotLoggedInException when no user is stored and ImException for a temp user. Every
     * other user passes, including one with an empty ID, which login checks separately.
     */
    private void checkUser() throws ImException {
        UserInfo2 currentUser = AppPreferences.getUserInfo();
        if (currentUser == null) {
            throw new account.NotLoggedInException("currentUser is null");
        }
        if (currentUser.isTempUser()) {
            throw new ImException("currentUser is tempUser");
        }
    }

    private void checkNetwork() throws DownloadException {
        // A missing network becomes a DownloadException. loadFriends and shareBook catch it as a
        // plain Exception and pass it to their callback.
        if (!NetworkUtil.isAvailable(SupperApplication.getInstance())) {
            throw new DownloadException();
        }
    }

    /**
     * 保证用户登录
     */
    public void ensureLogin() {
        // Starts a login only when offline. While an attempt runs, login returns without effect.
        if (!connected) {
            login(null);
        }
    }

    /**
     * Records the sent request and flags a pending apply message in the cache. Both add paths run
     * this only after the SDK call succeeds.
     */
    private void addLocalFriend(String username) {
        // 友情提示：保存申请到数据库
        saveInvitation(username);
        // 标记有未处理的消息
        userCache.markApplyMessage(username);
    }

    /**
     * 添加好友
     */
    public void addContact2(final String userId, String reason, final FriendRequestCallback callback) {
        // A blank ID fails at once through the callback. When offline, the request is queued as
        // type 0. The reason is not stored, and the replay in addContactNow sends an empty one.
        if (TextUtils.isEmpty(userId)) {
            callback.onError(new NullPointerException("username is invalid"));
            return;
        }
        // 离线延后处理
        if (!connected) {
            PendingOperation po = new PendingOperation(userId, 0);
            po.setCallback(callback);
            enqueue(po);
        } else {
            // The callback may be null on this path. Local state is written before the caller is
            // told of success.
            EMClient.getInstance().contactManager().aysncAddContact(userId, reason, new EMCallBack() {
                @Override
                public void onSuccess() {
                    addLocalFriend(userId);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Logger.e("IMHelper", error + "|code=" + code);
                    if (callback != null) {
                        callback.onError(new Exception(error));
                    }
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        }
    }

    /**
     * Blocking SDK call, run on the executor by processPending. The local record is written only
     * if the call returns without throwing.
     */
    private void addContactNow(String userId, FriendRequestCallback callback) {
        try {
            EMClient.getInstance().contactManager().addContact(userId, "");
            // 友情提示：保存申请到数据库
            addLocalFriend(userId);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (HyphenateException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Follows the addContact2 pattern: a blank name fails at once, and an offline call is queued
     * as type 1. No local table is changed here on success.
     */
    public void deleteContact2(final String username, FriendRequestCallback callback) {
        if (TextUtils.isEmpty(username)) {
            callback.onError(new NullPointerException("username is invalid"));
            return;
        }
        if (!connected) {
            PendingOperation po = new PendingOperation(username, 1);
            po.setCallback(callback);
            enqueue(po);
        } else {
            EMClient.getInstance().contactManager().aysncDeleteContact(username, new EMCallBack() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Logger.e("IMHelper", error + "|code=" + code);
                    if (callback != null) {
                        callback.onError(new Exception(error));
                    }
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        }
    }

    /**
     * Blocking counterpart used by the queue replay. It reports the SDK exception itself to the
     * callback.
     */
    private void deleteContactNow(String userId, FriendRequestCallback callback) {
        try {
            EMClient.getInstance().contactManager().deleteContact(userId);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (HyphenateException e) {
            e.printStackTrace();

            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * When offline, the request is queued as type 2. On success, onFriendAdded sends the welcome
     * text, deletes the invitation row and refreshes the badge, all before the callback runs.
     */
    public void acceptInvitation2(final String username, FriendRequestCallback callback) {
        if (TextUtils.isEmpty(username)) {
            callback.onError(new NullPointerException("username is invalid"));
            return;
        }
        if (!connected) {
            PendingOperation po = new PendingOperation(username, 2);
            po.setCallback(callback);
            enqueue(po);
        } else {
            EMClient.getInstance().contactManager().asyncAcceptInvitation(username, new EMCallBack() {
                @Override
                public void onSuccess() {
                    onFriendAdded(username);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Logger.e("IMHelper", error + "|code=" + code);
                    if (callback != null) {
                        callback.onError(new Exception(error));
                    }
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        }
    }

    /**
     * Blocking counterpart used by the queue replay. Its follow-up is the same onFriendAdded, so
     * both accept paths leave the same local state.
     */
    private void acceptInvitationNow(String userId, FriendRequestCallback callback) {
        try {
            EMClient.getInstance().contactManager().acceptInvitation(userId);
            // 回复发送欢迎信息
            onFriendAdded(userId);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (HyphenateException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Sends the reply first, then removes the row. refreshBadge then counts the remaining pending
     * invitations.
     */
    private void onFriendAdded(String userId) {
        // 回复发送欢迎信息
        sendAcceptMessage(userId);
        // 删除本地邀请记录
        getInvitationDao().deleteByUserId(userId);
        refreshBadge();
    }

    /**
     * The row is deleted before refreshBadge counts, so the declined invitation no longer keeps
     * the badge set.
     */
    private void onFriendDeclined(String userId) {
        // 删除本地邀请记录
        getInvitationDao().deleteByUserId(userId);
        // 发送拒绝消息
        sendDeclineMessage(userId);
        // 更新未处理行数
        refreshBadge();
    }

    public void refreshBadge() {
        // 更新未处理记录条数
        if (getInvitationCount() == 0) {
            userCache.clearApplyMessage();
        }
    }


    private void sendAcceptMessage(String userId) {
        // No status callback is attached, so the send result goes to no caller.
        EMMessage message = EMMessage.createTxtSendMessage("我通过了你的好友请求，期待与你共游书海~", userId);
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    private void sendDeclineMessage(String userId) {
        // The text is built from the current user's display name and sent through the cache as a
        // system message to the other user. That user is then marked as having an instant message.
        String msgInfo = "@" + getCurrentUser().getDisplayName() + "拒绝了我的好友申请";
        userCache.sendSystemMessage(userId, msgInfo);

        userCache.markInstantMessage(userId);
    }

    /**
     * Follows the accept pattern: when offline, the request is queued as type 3. On success,
     * onFriendDeclined runs before the callback.
     */
    public void declineInvitation2(final String username, FriendRequestCallback callback) {
        if (TextUtils.isEmpty(username)) {
            callback.onError(new NullPointerException("username is invalid"));
            return;
        }
        if (!connected) {
            PendingOperation po = new PendingOperation(username, 3);
            po.setCallback(callback);
            enqueue(po);
        } else {
            EMClient.getInstance().contactManager().asyncDeclineInvitation(username, new EMCallBack() {
                @Override
                public void onSuccess() {
                    onFriendDeclined(username);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Logger.e("IMHelper", error + "|code=" + code);
                    if (callback != null) {
                        callback.onError(new Exception(error));
                    }
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        }
    }

    /**
     * Blocking counterpart used by the queue replay. It runs the same onFriendDeclined follow-up
     * as the asynchronous path.
     */
    private void declineInvitationNow(String userId, FriendRequestCallback callback) {
        try {
            EMClient.getInstance().contactManager().declineInvitation(userId);
            onFriendDeclined(userId);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (HyphenateException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * 发送书籍分享消息
     */
    private void sendBookMessage(String userId, String bookId, String bookName, String bookCover, String bookAuthor, FriendRequestCallback callback) {
        // The callback must be non-null for these guards. Empty IDs fail first; then, when the
        // cache exists, a user who is not a contact is refused.
        if (TextUtils.isEmpty(userId)) {
            callback.onError(new IllegalArgumentException("userId is invalid"));
            return;
        }
        // 书籍只能分享给好友
        if (userCache != null && !userCache.isContact(userId)) {
            callback.onError(new ImException("user not in your available contact"));
            return;
        }

        // The cover is rewritten through ApiClient.toGoodBooksUrl before it is attached, so the
        // attribute holds the rewritten value rather than the raw one.
        bookCover = ApiClient.toGoodBooksUrl(bookCover);
        // The text body is a label plus the title. The attributes below carry the book fields, and
        // isShareBook flags the message.
        String msgInfo = "[书籍]《" + bookName + "》";
        EMMessage message = EMMessage.createTxtSendMessage(msgInfo, userId);
        // 附加消息的额外属性
        message.setAttribute("isShareBook", true);
        message.setAttribute("BookId", bookId);
        message.setAttribute("BookName", bookName);
        message.setAttribute("BookCover", bookCover);
        message.setAttribute("BookAuthor", bookAuthor);
        // The status callback forwards the SDK's send result, with its code and message in the
        // exception text. Without a caller callback, the message is sent with none.
        if (callback != null) {
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onError(int i, String s) {
                    callback.onError(new Exception("errorMsg=" + s + " | code=" + i));
                }

                @Override
                public void onProgress(int i, String s) {
                }
            });
        }
        // Conversation listeners are refreshed right after sendMessage returns, without waiting
        // for the status callback.
        EMClient.getInstance().chatManager().sendMessage(message);
        // 刷新消息列表
        refreshConversations();
    }

    /**
     * Checks the user and network first, then the arguments. The first failure is reported and
     * nothing is sent. When offline, the book fields go into a string map under the keys
     * processPending reads, and the share is queued as type 4.
     */
    public void shareBook(String userId, BookSummary bookSummary, FriendRequestCallback callback) {
        try {
            checkUser();
            checkNetwork();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onError(new ImException("invalid userId"));
            }
            return;
        }
        if (bookSummary == null) {
            if (callback != null) {
                callback.onError(new NullPointerException("null book object"));
            }
            return;
        }
        if (connected) {
            sendBookMessage(userId, bookSummary.getId(), bookSummary.getTitle()
                    , bookSummary.getImg(), bookSummary.getAuthor(), callback);
        } else {
            PendingOperation po = new PendingOperation(userId, 4);
            Map<String, String> p = new HashMap<>();
            p.put("BookId", bookSummary.getId());
            p.put("BookName", bookSummary.getTitle());
            p.put("BookCover", bookSummary.getImg());
            p.put("BookAuthor", bookSummary.getAuthor());
            po.setParams(p);
            po.setCallback(callback);
            enqueue(po);
        }

    }

    /**
     * The copy-on-write list lets notification iterate while listeners are added or removed,
     * including from inside a callback. Adding the same listener twice means it is notified twice.
     */
    public void addInvitationListener(DataCallback<List<ApplyUser>> listener) {
        if (invitationListeners == null) {
            invitationListeners = new CopyOnWriteArrayList<>();
        }
        invitationListeners.add(listener);
    }

    /**
     * Removes one occurrence. It does nothing if no listener was ever added.
     */
    public void removeInvitationListener(DataCallback<List<ApplyUser>> listener) {
        if (invitationListeners != null && !invitationListeners.isEmpty()
                && invitationListeners.contains(listener)) {
            invitationListeners.remove(listener);
        }
    }

    private void notifyInvitationListeners(List<ApplyUser> applicationList) {
        if (invitationListeners != null && !invitationListeners.isEmpty()) {
            // Every listener gets the same list instance, so a change one listener makes is seen
            // by the rest.
            for (DataCallback<List<ApplyUser>> listener : invitationListeners) {
                listener.onSuccess(applicationList);
            }
        }
    }

    public void addFriendListener(DataCallback<List<IMUser>> listener) {
        // Starts a login when offline. The listener is kept by the cache only after init2 has
        // created it; before that it is not stored.
        if (!connected) {
            login(null);
        }
        if (userCache != null) {
            userCache.addListener(listener);
        }
    }

    public void removeFriendListener(DataCallback<List<IMUser>> listener) {
        // Has no effect before init2, when the cache does not exist yet.
        if (userCache != null) {
            userCache.removeListener(listener);
        }
    }

    /**
     * Copy-on-write for the same reason as the invitation listeners. Duplicates are notified once
     * per entry.
     */
    public void addConversationListener(DataCallback<List<Conversation>> listener) {
        if (conversationListeners == null) {
            conversationListeners = new CopyOnWriteArrayList<>();
        }
        conversationListeners.add(listener);
    }

    /**
     * Removes one occurrence. It does nothing if the list was never created.
     */
    public void removeConversationListener(DataCallback<List<Conversation>> listener) {
        if (conversationListeners != null && !conversationListeners.isEmpty()
                && conversationListeners.contains(listener)) {
            conversationListeners.remove(listener);
        }
    }

    private void notifyConversationListeners(List<Conversation> conversationList) {
        if (conversationListeners != null && !conversationListeners.isEmpty()) {
            // Each listener runs synchronously on the notifying thread. That can be the caller,
            // the SDK callback thread, or the login success callback.
            for (DataCallback<List<Conversation>> listener : conversationListeners) {
                listener.onSuccess(conversationList);
            }
        }
    }

    public void refreshConversations() {
        // Rebuilds from the SDK on the calling thread before notifying, so the list reflects the
        // moment of the call.
        notifyConversationListeners(buildConversations());
    }

    private void notifyInvitationChanged(ApplyUser invitation) {

    }

    /**
     * Clears both flags, resets the cache, then closes the shared database. The pending queue and
     * the DAO instances are left as they are.
     */
    public void reset() {
        connected = false;
        loggingIn = false;
        if (userCache != null) {
            userCache.reset();
        }
        // 关闭数据库
        DatabaseManager.getInstance().close();
    }

}
