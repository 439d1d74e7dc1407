/*
 * Keeps the signed-in user's contacts in an in-memory username-to-IMUser map backed by
 * ContactStorage, and keeps it in step with the friend web API (through FriendApi) and with the IM
 * SDK's own server contact list. Read methods load the map from storage on first use, while every
 * network call and sync runs as a Runnable on the injected executor. The needsFullSync flag
 * decides whether a contact request goes to the server or is answered from the map, and reset
 * clears it together with the cached user and map. Results reach callers through DataCallback
 * objects and registered listeners, which are invoked on the executor thread that finished the
 * work.
 */
package com.pelverix.im;

import android.text.TextUtils;

import com.core.sdk.core.Logger;
import com.hyphenate.chat.EMClient;
import com.pelverix.im.domain.IMUser;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import exception.ImException;
import storage.ContactStorage;

public class ContactRepository {
    /**
     * Starts true, so the first requestContacts goes to the server; it is cleared after a
     * successful sync or fetch and set again whenever one fails.
     */
    private boolean needsFullSync = true;
    private boolean syncing = false;
    private FriendApi friendApi;
    private ContactStorage storage;
    private ExecutorService executor;
    private IMUser currentUser;
    /**
     * Null until first loaded from storage or created empty by a server sync; reset sets it back
     * to null.
     */
    private Map<String, IMUser> contactCache;

    public ContactRepository(ExecutorService executor) {
        this.executor = executor;
        storage = new ContactStorage();
        friendApi = new FriendApi();
    }

    /**
     * The first call loads the map from storage; true only when the username is a key in it.
     */
    public boolean isContact(String toChatUser) {
        Map<String, IMUser> cache = loadContactCache();
        if (cache.containsKey(toChatUser)) {
            return true;
        }
        return false;
    }

    /**
     * Built once from the saved account and kept until reset; returns null when there is no saved
     * account or its user ID is empty.
     */
    public IMUser getCurrentUser() {
        if (currentUser != null) {
            return currentUser;
        }
        UserInfo2 account = AppPreferences.getUserInfo();
        if (account != null && !TextUtils.isEmpty(account.getUserID())) {
            currentUser = new IMUser(account.getUserID());
            currentUser.setNickname(account.getNickName());
            currentUser.setAvatar(account.getUserIconURL());
            currentUser.setInitialLetter("#");
        }
        return currentUser;
    }

    /**
     * Expects a saved account, since the result of getCurrentUser is dereferenced directly.
     */
    public boolean isCurrentUser(String userName) {
        String currentUserName = getCurrentUser().getUsername();
        return TextUtils.equals(userName, currentUserName);
    }

    private Map<String, IMUser> loadContactCache() {
        if (contactCache == null) {
            contactCache = storage.loadContacts();
        }
        return contactCache;
    }

    /**
     * With needsFullSync set, the callback fires later on the executor after a server sync;
     * otherwise it is called right away with a copy of the map's values.
     */
    public void requestContacts(DataCallback<List<IMUser>> callback) {
        if (needsFullSync) {
            syncContactsFromServer(callback);
            return;
        }
        if (contactCache == null) {
            contactCache = storage.loadContacts();
        }
        callback.onSuccess(new ArrayList<>(contactCache.values()));
    }

    /**
     * Empty unless the IM SDK reports an earlier login; when the map is not loaded, storage is
     * read on each call and the result is not kept.
     */
    public List<IMUser> getContactList() {
        List<IMUser> result = new ArrayList<>();
        if (EMClient.getInstance().isLoggedInBefore()) {
            Map<String, IMUser> users = contactCache != null ? contactCache : storage.loadContacts();
            result.addAll(users.values());
        }
        return result;
    }

    /**
     * Lookup order is the current user, then the map, then storage, and finally an unsaved
     * placeholder that carries only the username and a default avatar.
     */
    public IMUser getContact(String userName) {
        if (TextUtils.equals(userName, getCurrentUser().getUsername())) {
            return currentUser;
        }
        // loadContactCache also makes sure contactCache is non-null before the get below.
        if (loadContactCache().containsKey(userName)) {
            return contactCache.get(userName);
        } else {
            IMUser contact = storage.getContact(userName);
            if (contact == null) {
                contact = new IMUser(userName);
                contact.setAvatar("https://cdn2.jianshu.io/assets/default_avatar/9-cceda3cf5072bcdd77e8ca4f21c40998.jpg");
            }
            return contact;
        }
    }

    /**
     * Already-known names are ignored; otherwise the profile fetch and the add-friend request are
     * queued separately, so their order depends on the executor, and listeners hear only of a
     * successful fetch.
     */
    public void addContact(String toAddUsername) {
        if (isContact(toAddUsername)) return;
        fetchContact(toAddUsername, new DataCallback<IMUser>() {
            @Override
            public void onSuccess(IMUser data) {
                notifyListeners(getContactList());
            }

            @Override
            public void onError(Exception e) {
            }
        });

        sendAddFriend(toAddUsername);
    }

    /**
     * An existing map entry is never replaced, and nothing is added when the map is not loaded,
     * but storage is always written.
     */
    private void cacheContact(IMUser contact) {
        if (contactCache != null && !contactCache.containsKey(contact.getUsername())) {
            contactCache.put(contact.getUsername(), contact);
        }
        storage.saveContact(contact);
    }

    private void removeCachedContact(String username) {
        if (contactCache != null && contactCache.containsKey(username)) {
            contactCache.remove(username);
        }
        storage.deleteContact(username);
    }

    /**
     * The local conversation and its messages are deleted at once, before the server removal, and
     * listeners are notified only when that removal succeeds.
     */
    public void deleteContact(String toDeleteUsername) {
        if (!isContact(toDeleteUsername)) return;
        EMClient.getInstance().chatManager().deleteConversation(toDeleteUsername, true);
        removeContactAsync(toDeleteUsername, new DataCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                if (data) {
                    notifyListeners(getContactList());
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void sendAddFriend(final String username) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    friendApi.addFriend(username);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Server removal comes first, so a failure leaves cache, storage and invitations untouched and
     * sets needsFullSync so the next request refetches.
     */
    private void removeContactAsync(final String username, final DataCallback<Boolean> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    friendApi.removeFriend(username);
                    removeCachedContact(username);
                    IMHelper.getInstance().getInvitationDao().deleteByUserId(username);
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                } catch (Exception e) {
                    ContactRepository.this.needsFullSync = true;
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Fire-and-forget; failures are only printed, as in the other flag and message calls below.
     */
    public void markInstantMessage(final String friendId){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    friendApi.markInstantMessage(friendId);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearInstantMessage(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    friendApi.removeInstantMessageFlag();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void markApplyMessage(final String friendId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    friendApi.markApplyMessage(friendId);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearApplyMessage(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    friendApi.removeApplyMessageFlag();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendSystemMessage(final String friendId, final String message){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    friendApi.sendSysMessage(friendId, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the synced list to every listener; errors are only logged.
     */
    public void syncContacts() {
        syncContactsFromServer(new DataCallback<List<IMUser>>() {
            @Override
            public void onSuccess(List<IMUser> data) {
                notifyListeners(data);
            }

            @Override
            public void onError(Exception e) {
                Logger.e("IM", e.getMessage());
            }
        });
    }

    /**
     * needsFullSync is set before the request and cleared only on success, so a failed fetch sends
     * the next requestContacts to the server.
     */
    private void fetchContact(final String username, final DataCallback<IMUser> callback) {
        needsFullSync = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    IMUser data = friendApi.getContact(username);
                    // The requested name overwrites the username in the response, so the map key
                    // matches what callers asked for.
                    data.setUsername(username);
                    cacheContact(data);
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                    needsFullSync = false;
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    private void syncContactsFromServer(final DataCallback<List<IMUser>> callback) {
        // Skips the request entirely while syncing is set, and in that case the callback is never
        // called.
        if (syncing) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Created empty rather than loaded from storage, so after this point the map holds
                // only what the server returns.
                if (contactCache == null) {
                    contactCache = new Hashtable<>();
                }
                // When the IM connection is down, the caller gets an ImException and the next
                // request retries the full sync.
                if (!IMHelper.getInstance().isConnected()) {
                    syncing = false;
                    needsFullSync = true;
                    if (callback != null) {
                        callback.onError(new ImException("data sync failed as user not login in im"));
                    }
                    return;
                }
                try {
                    if (needsFullSync) {
                        // The empty ID makes FriendApi omit friendId, which fetches the whole
                        // list; entries overwrite existing keys.
                        List<IMUser> data = friendApi.fetchFriends("");
                        for (IMUser user : data) {
                            contactCache.put(user.getUsername(), user);
                        }
                    }
                    if (callback != null) {
                        // The callback gets a snapshot taken before reconciliation, so contacts
                        // added or removed there reach listeners later through addContact and
                        // deleteContact.
                        callback.onSuccess(new ArrayList<>(contactCache.values()));
                    }
                    // An exception here lands in the catch below, which sets needsFullSync again.
                    reconcileContacts();
                    needsFullSync = false;
                    syncing = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    needsFullSync = true;
                    syncing = false;
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    // Adds contacts known to the IM server but missing locally, and deletes local ones the server no longer has
    private void reconcileContacts() throws Exception {
        // A blocking SDK call, made on the executor thread that runs the sync.
        List<String> serverData = EMClient.getInstance().contactManager().getAllContactsFromServer();

        int added = 0;
        for (String data : serverData) {
            if (!contactCache.containsKey(data)) {
                // addContact fetches asynchronously, so the map has not grown yet; added stands in
                // for the pending entries in the size check.
                added++;
                addContact(data);
            }
        }
        // Example: 5 local entries and 6 server names with 2 new gives 5 + 2 = 7 > 6, so a stale
        // local entry must exist; with 4 local entries the sum is 6, which is not > 6, and the
        // deletion pass is skipped.
        if (contactCache.size() + added > serverData.size()) {
            // find absent contacts between server data and local contact list
            Set<String> keys = new HashSet<>(contactCache.keySet());
            // Copying keySet first keeps the map intact; the names left over exist only locally.
            keys.removeAll(serverData);
            for (String key : keys) {
                if (!serverData.contains(key)) {
                    deleteContact(key);
                }
            }
        }
    }

    /**
     * Created on the first addListener; a CopyOnWriteArrayList lets notifyListeners iterate on
     * executor threads while listeners are added or removed.
     */
    private List<DataCallback<List<IMUser>>> listeners;

    public void addListener(DataCallback<List<IMUser>> listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Does nothing for a listener that was never registered.
     */
    public void removeListener(DataCallback<List<IMUser>> listener) {
        if (listeners != null && !listeners.isEmpty() && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners(List<IMUser> data) {
        if (listeners != null && !listeners.isEmpty()) {
            for (DataCallback<List<IMUser>> listener : listeners) {
                listener.onSuccess(data);
            }
        }
    }

    /**
     * Afterwards getCurrentUser rebuilds from preferences, reads reload from storage and the next
     * request syncs with the server; listeners stay registered.
     */
    public void reset() {
        needsFullSync = true;
        syncing = false;
        currentUser = null;
        contactCache = null;
    }
}
