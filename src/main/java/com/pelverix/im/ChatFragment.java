/*
 * Shows and sends the messages of one conversation through the Hyphenate chat client, wrapping
 * each EMMessage in a ChatMessage for the MsgListAdapter. onCreate builds the adapter from the
 * current user's id. onCreateView wires the input view and list to that adapter, and
 * onActivityCreated reads the peer id from the arguments and loads stored history, so the three
 * must run in that order. Outgoing text and images appear at once as in progress, and
 * MessageSendCallback later marks them sent or failed. Incoming messages arrive only while the
 * listener is registered between onResume and onPause, and older ones load in pageSize steps on
 * scroll.
 */
package com.pelverix.im;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cq.lanniser.imui.chatinput.ChatInputView;
import com.cq.lanniser.imui.chatinput.emoji.EmoticonsKeyboardUtils;
import com.cq.lanniser.imui.chatinput.listener.OnMenuClickListener;
import com.cq.lanniser.imui.chatinput.menu.Menu;
import com.cq.lanniser.imui.chatinput.model.FileItem;
import com.cq.lanniser.imui.commons.ImageLoader;
import com.cq.lanniser.imui.commons.models.IMessage;
import com.cq.lanniser.imui.messages.MessageList;
import com.cq.lanniser.imui.messages.MsgListAdapter;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.DateUtils;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.PersonHomePageActivityNew;
import com.pelverix.im.domain.ChatMessage;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ChatFragment extends Fragment implements View.OnTouchListener, EMMessageListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Number of older messages requested per load; a page shorter than this ends paging.
     */
    protected int pageSize = 10;
    protected String chatUserId;
    protected Context context;


    private MsgListAdapter<ChatMessage> msgAdapter;
    //消息列表
    private MessageList messageList;
    //聊天输入框
    private ChatInputView chatInputView;
    private ContactRepository imUserManager;
    //聊天的页面view
    protected ChatView chatView;
    //是否有更多数据
    private boolean hasMoreMessages = true;
    private boolean loadingMore = false;
    //会话
    protected EMConversation conversation;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Must come before initAdapter, which asks this cache for the current user.
        imUserManager = IMHelper.getInstance().getUserCache();
        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // chatUserId is only known from here on, after onCreateView has built the views and
        // adapter, so history loading can use both.
        if (getArguments() != null) {
            chatUserId = getArguments().getString("userId");
        }
        loadHistoryMessages();
    }


    private void initAdapter() {
        ImageLoader imageLoader = new ImageLoader() {
            @Override
            public void loadAvatarImage(ImageView avatarImageView, String string) {
                if (TextUtils.isEmpty(string)){
                    avatarImageView.setImageResource(R.drawable.ic_user_default);
                }else{
                    ImageLoaderUtil.displayPubImageRes(string,avatarImageView, R.drawable.ic_user_default);
                }
            }

            @Override
            public void loadImage(ImageView imageView, String string) {
                if (string.startsWith("https:")||string.startsWith("http:")){
                    ImageLoaderUtil.displayImageWithDefault(string,imageView);
                }else{
                    ImageLoaderUtil.displayRawImage("file://"+string,imageView, R.drawable.ic_book_default);
                }
            }

            @Override
            public void loadVideo(ImageView imageCover, String uri) {

            }
        };

        MsgListAdapter.HoldersConfig holdersConfig = new MsgListAdapter.HoldersConfig();
        // The current user's id lets the adapter tell own messages from the peer's.
        msgAdapter = new MsgListAdapter<>(imUserManager.getCurrentUser().getId(), holdersConfig, imageLoader);
        msgAdapter.setOnMsgClickListener(new MsgListAdapter.OnMsgClickListener() {
            @Override
            public void onMessageClick(View view, IMessage message) {
                handleMessageClick(view,(ChatMessage) message);
            }

            public void handleMessageClick(View view,ChatMessage chatMessage){
                // For image messages backed by an EMMessage, the path comes from the image body's
                // local url. If that file exists, the full viewer opens with a shared-element
                // transition named "detail:full:image". Otherwise the message id and path are
                // passed so the viewer is given the message rather than a file uri.
                if (chatMessage.getType() == IMessage.MessageType.RECEIVE_IMAGE.ordinal()||chatMessage.getType() == IMessage.MessageType.SEND_IMAGE.ordinal()){
                    EMMessage emMessage = chatMessage.getEmMessage();
                    File imgFile = null;
                    if (emMessage!=null){
                        EMImageMessageBody body = (EMImageMessageBody) emMessage.getBody();
                        // Writes the local path back onto the ChatMessage so later clicks see the
                        // same path.
                        chatMessage.setMediaFilePath(body.getLocalUrl());
                        imgFile = new File(body.getLocalUrl());
                    }else{
                        imgFile = new File(chatMessage.getMediaFilePath());
                    }
                    if (imgFile.exists()) {
                        Uri uri =Uri.fromFile(imgFile);
                        Intent intent = ShowBigImageActivity.createIntentForUri(context,uri);
                        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                view, "detail:full:image");
                        ActivityCompat.startActivity(context,intent, optionsCompat.toBundle());
                    }else{
                        String msgId = chatMessage.getMsgId();
                        String mediaFilePath = chatMessage.getMediaFilePath();
                        Intent intent = ShowBigImageActivity.createIntentForMessage(context,msgId ,mediaFilePath);
                        context.startActivity(intent);
                    }
                }
                else if (chatMessage.getType()==IMessage.MessageType.SEND_BOOK.ordinal()||chatMessage.getType()==IMessage.MessageType.RECEIVE_BOOK.ordinal()){
                    // Book messages read "BookId" and "BookName" from the extras; a click does
                    // nothing when there are no extras.
                    HashMap<String, String> extras = chatMessage.getExtras();
                    if (extras != null) {
                        String bookId = extras.get("BookId");
                        String bookName = extras.get("BookName");
                        openBookDetails(bookId,bookName);
                    }
                }
            }
        });

        msgAdapter.setOnAvatarClickListener(new MsgListAdapter.OnAvatarClickListener() {
            @Override
            public void onAvatarClick(IMessage message) {
                handleAvatarClick((ChatMessage) message);
            }

            public void handleAvatarClick(ChatMessage chatMessage){
                // Avatars are inert in the "admin" conversation. Otherwise the profile of the
                // message's sender opens, which for sent messages is the current user.
                if ("admin".equals(chatUserId)) {
                    return;
                }
                startActivity(PersonHomePageActivityNew.newIntent(context, chatMessage.getFromUser().getId()));
            }
        });

    }

    private void initViews(View view) {
        this.chatView = (ChatView) view.findViewById(R.id.chat_view);
        this.chatView.initModule();
        this.chatInputView = this.chatView.getChatInputView();
        this.messageList = this.chatView.getMessageList();

        chatView.setOnSizeChangedListener(new ChatView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                // The shrink from the old height to the new height is taken as the keyboard
                // height, and only values over 300 count. Going from 1800 to 1100 gives 700, which
                // is saved and applied as the menu height when it differs from the stored value.
                // The list then scrolls to the bottom. A growing view gives a negative value and
                // is ignored.
                int softKeyboardHeight = oldh - h;
                if (softKeyboardHeight > 300) {
                    if (AppPreferences.getSoftKeyboardHeight() != softKeyboardHeight) {
                        AppPreferences.setSoftKeyboardHeight(softKeyboardHeight);
                        chatView.setMenuHeight(softKeyboardHeight);
                    }
                    msgAdapter.scrollToBottom();
                }
            }
        });

        chatView.setOnTouchListener(this);
        // Hook for subclasses. It runs after the chat, input and list views are bound, but before
        // the menu listener and adapter are attached.
        onChatViewReady();

        chatInputView.setMenuClickListener(new OnMenuClickListener() {
            @Override
            public boolean onSendTextMessage(CharSequence input) {
                // Empty input returns false and nothing is sent.
                if (input.length() == 0) {
                    return false;
                }
                sendTextMessage(input.toString());
                return true;
            }

            @Override
            public void onSendFiles(List<FileItem> list) {
                if (list == null || list.isEmpty()) {
                    return;
                }
                // Each selected file goes out as its own image message, in list order.
                for (FileItem file : list) {
                    sendImageMessage(file.getFilePath());
                }
            }

            @Override
            public boolean switchToGalleryMode() {
                scrollToLatestDelayed();
                // REQUIRES PERMISSION STORAGE
                String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                // Asks for storage access with request code 3 only when it is missing. The photo
                // view is refreshed whatever the answer.
                if (!EasyPermissions.hasPermissions(getActivity(), perms)) {
                    EasyPermissions.requestPermissions(ChatFragment.this, getResources().getString(R.string.rationale_photo),
                            3, perms);
                }

                chatInputView.getSelectPhotoView().updateData();
                return true;
            }

            @Override
            public boolean switchToCameraMode() {

                // Camera and microphone modes are declined by returning false.
                return false;
            }

            @Override
            public boolean switchToMicrophoneMode() {
                return false;
            }

            @Override
            public boolean switchToEmojiMode() {
                scrollToLatestDelayed();
                return true;
            }
        });

        // Send on the right, emoji and gallery at the bottom; these match the emoji and gallery
        // handlers above.
        chatInputView.getMenuManager()
                .setMenu(Menu.newBuilder()
                        .customize(true)
                        .setRight("send")
                        .setBottom("emoji", "gallery")
                        .build());

        messageList.setShowSenderDisplayName(false);
        messageList.setShowReceiverDisplayName(false);
        msgAdapter.setOnLoadMoreListener(new MsgListAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page, int totalCount) {
                loadMoreMessages();
            }
        });

        messageList.setAdapter(msgAdapter);
    }

    private void openBookDetails(String bookId, String bookName) {
        Context context=this.context;
        context.startActivity(BookDetailsActivity.createIntent(context, bookId, bookName, this.getClass().getSimpleName()));
    }

    /**
     * Null messages are ignored. After the chat manager takes a message, IMHelper refreshes the
     * conversation list.
     */
    private void sendEmMessage(EMMessage emMessage) {
        if (emMessage == null) {
            return;
        }
        EMClient.getInstance().chatManager().sendMessage(emMessage);
        IMHelper.getInstance().refreshConversations();
    }

    private void sendTextMessage(String txt) {
        // A random UUID is the local id. The row shows at the list start at once with SEND_GOING,
        // before the SDK is called.
        ChatMessage chatMessage = new ChatMessage(UUID.randomUUID().toString(), txt, IMessage.MessageType.SEND_TEXT.ordinal());
        chatMessage.setFromUser(imUserManager.getCurrentUser());
        chatMessage.setTime(System.currentTimeMillis());
        chatMessage.setTimeString(DateUtils.getTimestampString(new Date(System.currentTimeMillis())));
        chatMessage.setMessageStatus(IMessage.MessageStatus.SEND_GOING);
        msgAdapter.addToStart(chatMessage, true);
        //文本消息
        EMMessage emMessage = EMMessage.createTxtSendMessage(txt, this.chatUserId);
        // The callback holds this same ChatMessage, so changing its status changes the row already
        // shown.
        emMessage.setMessageStatusCallback(new MessageSendCallback(chatMessage));
        this.sendEmMessage(emMessage);
    }

    private void sendImageMessage(String filePath) {
        ChatMessage chatMessage = new ChatMessage(UUID.randomUUID().toString(), null, IMessage.MessageType.SEND_IMAGE.ordinal());
        chatMessage.setFromUser(imUserManager.getCurrentUser());
        chatMessage.setTime(System.currentTimeMillis());
        chatMessage.setTimeString(DateUtils.getTimestampString(new Date(System.currentTimeMillis())));
        chatMessage.setMessageStatus(IMessage.MessageStatus.SEND_GOING);
        chatMessage.setMediaFilePath(filePath);
        msgAdapter.addToStart(chatMessage, true);
        EMMessage emMessage = EMMessage.createImageSendMessage(filePath, false, chatUserId);
        emMessage.setMessageStatusCallback(new MessageSendCallback(chatMessage));
        this.sendEmMessage(emMessage);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so messages that arrive while paused are not
        // added to this list.
        EMClient.getInstance().chatManager().addMessageListener(this);

    }

    /**
     * 聊天消息发送回调
     */
    protected class MessageSendCallback implements EMCallBack {

        ChatMessage message;

        public MessageSendCallback(ChatMessage message) {
            this.message = message;
        }

        @Override
        public void onSuccess() {
            // The status is set on the callback's thread. Only the adapter refresh is posted to
            // the UI thread, and it is dropped if the fragment has no activity.
            message.setMessageStatus(IMessage.MessageStatus.SEND_SUCCEED);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    msgAdapter.updateMessage(message);
                }
            });
        }

        @Override
        public void onError(int code, String erro) {
            message.setMessageStatus(IMessage.MessageStatus.SEND_FAILED);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    msgAdapter.updateMessage(message);
                }
            });
        }

        @Override
        public void onProgress(int progress, String s) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the last message is delivered but not acked, IMHelper.removeUser is called with
        // this peer's id.
        EMConversation eMConversation = this.conversation;
        if (eMConversation != null) {
            EMMessage lastMessage = eMConversation.getLastMessage();
            if (lastMessage != null && lastMessage.isDelivered() && !lastMessage.isAcked()) {
                IMHelper.getInstance().removeUser(chatUserId);
            }
        }
    }


    /**
     * 加载更多消息
     */
    protected void loadMoreMessages() {
        if (loadingMore || !hasMoreMessages) {
            return;
        }
        List<EMMessage> msgList = null;
        try {
            // Anchors on the oldest message in memory, index 0 of getAllMessages, and passes ""
            // when there is none. Any exception, including a null conversation, ends this load
            // without changing hasMoreMessages.
            msgList = this.conversation.loadMoreMsgFromDB(conversation.getAllMessages().size() == 0 ? "" : this.conversation.getAllMessages().get(0).getMsgId()
                    , pageSize);
        } catch (Exception ex) {
            return;
        }

        if (msgList == null || msgList.isEmpty()) {
            hasMoreMessages = false;
        } else {
            List<ChatMessage> chatMessageList = new ArrayList<>();
            for (EMMessage emMessage : msgList) {
                ChatMessage chatMessage = new ChatMessage(emMessage);
                chatMessageList.add(chatMessage);
            }
            // With pageSize 10, a result of 7 messages is shown and paging stops; a result of
            // exactly 10 keeps paging.
            if (msgList.size() != this.pageSize) {
                hasMoreMessages = false;
            }
            // New messages go to the adapter's start, so its end holds the oldest, and older pages
            // are appended there.
            msgAdapter.addToEndChronologically(chatMessageList);
        }
        loadingMore = false;
    }

    /**
     * 加载历史数据
     */
    protected void loadHistoryMessages() {
        // The true flag asks the SDK to create the conversation if it is absent; the null check
        // below only guards the return value.
        this.conversation = EMClient.getInstance().chatManager().getConversation(this.chatUserId, EMConversation.EMConversationType.Chat, true);
        if (this.conversation == null) {
            return;
        }
        //把此会话的未读数置为0
        this.conversation.markAllMessagesAsRead();
        // Only messages the conversation already holds in memory are shown here; further pages
        // come through loadMoreMessages.
        List<EMMessage> msgList = this.conversation.getAllMessages();
        if (msgList == null || msgList.isEmpty()) {
            return;
        }

        List<ChatMessage> chatMessageList = new ArrayList<>();
        for (EMMessage emMessage : msgList) {
            ChatMessage chatMessage = new ChatMessage(emMessage);
            chatMessageList.add(chatMessage);
        }

        msgAdapter.addToEndChronologically(chatMessageList);
        msgAdapter.scrollToBottom();
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {

        for (EMMessage message : messages) {
            // A message belongs here if its sender, recipient or conversation id equals
            // chatUserId; all others are skipped.
            if (message.getFrom().equals(chatUserId) || message.getTo().equals(chatUserId) || message.conversationId().equals(chatUserId)) {
                //如果是当前会话的消息，刷新聊天页面
                this.conversation.markMessageAsRead(message.getMsgId());
                final ChatMessage chatMessage = new ChatMessage(message);
                chatMessage.setMessageStatus(IMessage.MessageStatus.RECEIVE_SUCCEED);
                // The ChatMessage is built on the listener's thread, and only the list change is
                // posted to the UI thread.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        //这里是收到消息
                        msgAdapter.addToStart(chatMessage, true);
                    }
                });

                try {
                    // Sends a read ack to the peer. A failure is printed and the loop goes on with
                    // the next message.
                    EMClient.getInstance().chatManager().ackMessageRead(chatUserId, message.getMsgId());
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
    }

    @Override
    public void onMessageRead(List<EMMessage> messages) {

    }

    @Override
    public void onMessageDelivered(List<EMMessage> messages) {

    }

    @Override
    public void onMessageRecalled(List<EMMessage> messages) {

    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch down on the chat view closes an open input menu and the soft keyboard, sets the
        // window back to adjust-resize and clears focus. A touch up calls performClick. Returning
        // false leaves the event for the view's own handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.chatInputView.getMenuState() == View.VISIBLE) {
                    this.chatInputView.dismissMenuLayout();
                }
                try {
                    View focused = getActivity().getCurrentFocus();
                    if (focused != null) {
                        EmoticonsKeyboardUtils.closeSoftKeyboard(focused);
                        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        focused.clearFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
            default:
                break;
        }
        return false;
    }


    protected void onChatViewReady() {

    }


    private void scrollToLatestDelayed() {
        // The 200 ms delay lets the layout settle after a menu switch before scrolling to position
        // 0, where the newest message sits.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                messageList.smoothScrollToPosition(0);
            }
        }, 200);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Passes results to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The settings dialog appears only when the user has permanently denied the permission.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Called by ChatActivity.onBackPressed. The first press closes an open input menu; a press
     * with no menu open finishes the activity.
     */
    public void handleBackPress(){
        if (chatInputView.getMenuState() == View.VISIBLE) {
            chatInputView.dismissMenuLayout();
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Skipped when the fragment is detached, so send callbacks that arrive late do nothing.
     */
    private void runOnUi(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
