// Stand-in for the Hyphenate IM SDK (com.hyphenate), a service that is not rebuilt: contacts,
// conversations and messages live in memory on this device, and sent messages stay here.
// With no server, an accepted invitation makes the contact at once, and a contact request is
// accepted as soon as the main thread has handled its sending, as the other side's answer comes.
// Each account's contacts are its own, as the IM keeps them for the account logged in.
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMContactManager {

    private final Map<String, Set<String>> accounts = new HashMap<String, Set<String>>();
    private EMContactListener listener;

    EMContactManager() {
    }

    /** The contacts of the account logged in; callers hold the accounts' lock. */
    private Set<String> contacts() {
        String user = EMClient.getInstance().getCurrentUser();
        if (!accounts.containsKey(user)) accounts.put(user, new LinkedHashSet<String>());
        return accounts.get(user);
    }

    public void setContactListener(EMContactListener listener) {
        this.listener = listener;
    }

    public List<String> getAllContactsFromServer() throws HyphenateException {
        synchronized (accounts) {
            return new ArrayList<String>(contacts());
        }
    }

    public void addContact(String username, String reason) throws HyphenateException {
        answer(username);
    }

    public void aysncAddContact(String username, String reason, EMCallBack callback) {
        callback.onSuccess();
        answer(username);
    }

    /** The other side accepts the request, after what its sending posted to the main thread. */
    private void answer(final String username) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                add(username);
            }
        });
    }

    public void deleteContact(String username) throws HyphenateException {
        remove(username);
    }

    public void aysncDeleteContact(String username, EMCallBack callback) {
        remove(username);
        callback.onSuccess();
    }

    public void acceptInvitation(String username) throws HyphenateException {
        add(username);
    }

    public void asyncAcceptInvitation(String username, EMCallBack callback) {
        add(username);
        callback.onSuccess();
    }

    public void declineInvitation(String username) throws HyphenateException {
    }

    public void asyncDeclineInvitation(String username, EMCallBack callback) {
        callback.onSuccess();
    }

    private void add(String username) {
        boolean added;
        synchronized (accounts) {
            added = contacts().add(username);
        }
        if (added && listener != null) listener.onContactAdded(username);
    }

    private void remove(String username) {
        boolean removed;
        synchronized (accounts) {
            removed = contacts().remove(username);
        }
        if (removed && listener != null) listener.onContactDeleted(username);
    }
}
