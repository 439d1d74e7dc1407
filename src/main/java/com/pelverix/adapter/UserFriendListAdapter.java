/*
 * Lists UserProfile entries as item_user_friend_list_layout rows, each bound by a UserFollowHolder
 * with no per-item state.
 */
package com.pelverix.adapter;

import app.ui.holder.UserFollowHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.UserProfile;

import viewholder.AdapterViewHolder;

public class UserFriendListAdapter extends MyBaseAdapter<UserProfile,Void> {

    public UserFriendListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onInitViewType() {
        addViewType(UserProfile.class, R.layout.item_user_friend_list_layout);
    }

    @Override
    protected AdapterViewHolder<UserProfile, Void> onCreateViewHolder(View convertView, Context context) {
        // All rows share this holder type, matching the one layout registered for UserProfile.
        return new UserFollowHolder(convertView,context);
    }
}
