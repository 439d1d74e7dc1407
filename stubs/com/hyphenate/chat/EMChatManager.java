// Stand-in for the Hyphenate IM SDK (com.hyphenate), a service that is not rebuilt: contacts,
// conversations and messages live in memory on this device, and sent messages stay here.
// Each account's conversations are its own, as the IM keeps them for the account logged in.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    private final Map<String, Map<String, EMConversation>> accounts = new HashMap<String, Map<String, EMConversation>>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();

    EMChatManager() {
    }

    /** The conversations of the account logged in. */
    private synchronized Map<String, EMConversation> conversations() {
        String user = EMClient.getInstance().getCurrentUser();
        if (!accounts.containsKey(user)) accounts.put(user, new LinkedHashMap<String, EMConversation>());
        return accounts.get(user);
    }

    /** Everything is in memory already. */
    public void loadAllConversations() {
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<String, EMConversation>(conversations());
    }

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        EMConversation c = conversations().get(id);
        if (c == null && createIfNotExists) {
            c = new EMConversation(id);
            conversations().put(id, c);
        }
        return c;
    }

    public synchronized void deleteConversation(String id, boolean deleteMessages) {
        conversations().remove(id);
    }

    public synchronized int getUnreadMessageCount() {
        int n = 0;
        for (EMConversation c : conversations().values()) n += c.getUnreadMsgCount();
        return n;
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation c : conversations().values()) {
            EMMessage m = c.getMessage(msgId);
            if (m != null) return m;
        }
        return null;
    }

    /** Keeps the message in its conversation on this device and reports it sent. */
    public void sendMessage(EMMessage message) {
        getConversation(message.conversationId(), EMConversation.EMConversationType.Chat, true).addMessage(message);
        message.setStatus(EMMessage.Status.SUCCESS);
        EMCallBack callback = message.getMessageStatusCallback();
        if (callback != null) callback.onSuccess();
    }

    public void ackMessageRead(String username, String msgId) throws HyphenateException {
        EMConversation c = getConversation(username, EMConversation.EMConversationType.Chat, false);
        if (c != null) c.markMessageAsRead(msgId);
    }

    /** An image's attachment is its local file: done when that file is there. */
    public void downloadAttachment(EMMessage message) {
        EMCallBack callback = message.getMessageStatusCallback();
        if (callback == null) return;
        EMMessageBody body = message.getBody();
        if (body instanceof EMImageMessageBody && new File(((EMImageMessageBody) body).getLocalUrl()).exists()) {
            callback.onSuccess();
        } else {
            callback.onError(400, "attachment not on this device");
        }
    }
}
