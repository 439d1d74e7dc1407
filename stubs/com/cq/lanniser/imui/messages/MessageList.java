// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
// The list shows the newest message at the bottom (position 0) and older ones above.
package com.cq.lanniser.imui.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MessageList extends RecyclerView {

    private boolean showSenderName = true;
    private boolean showReceiverName = true;

    public MessageList(Context context) {
        this(context, null);
    }

    public MessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
    }

    public void setShowSenderDisplayName(boolean show) {
        showSenderName = show;
    }

    public void setShowReceiverDisplayName(boolean show) {
        showReceiverName = show;
    }

    public void setAdapter(MsgListAdapter<?> adapter) {
        adapter.attach(this, showSenderName, showReceiverName);
        super.setAdapter(adapter);
    }
}
