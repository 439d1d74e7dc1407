package com.pelverix.im;

/**
 * Result of a friend operation (add, accept, decline, delete, share) sent through IMHelper.
 */
public interface FriendRequestCallback {

    void onSuccess();

    void onError(Exception e);
}
