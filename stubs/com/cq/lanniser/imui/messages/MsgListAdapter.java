// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
// Position 0 is the newest message. A row shows the sender's avatar, an optional name, and a bubble:
// the text, the image, or a shared book's card; sent rows sit on the right.
package com.cq.lanniser.imui.messages;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cq.lanniser.imui.commons.ImageLoader;
import com.cq.lanniser.imui.commons.models.IMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MsgListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MsgListAdapter.Holder> {

    /** Which holder shows which type: the built-in rows here. */
    public static class HoldersConfig {
    }

    public interface OnMsgClickListener {
        void onMessageClick(View view, IMessage message);
    }

    public interface OnAvatarClickListener {
        void onAvatarClick(IMessage message);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalCount);
    }

    private static final int PAGE_SIZE = 20;

    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<MESSAGE>();
    private OnMsgClickListener msgClickListener;
    private OnAvatarClickListener avatarClickListener;
    private OnLoadMoreListener loadMoreListener;
    private RecyclerView list;
    private boolean showSenderName = true;
    private boolean showReceiverName = true;
    private boolean loading;

    /**
     * In this stub the holders argument is ignored, so every message type gets the one built-in
     * row, unlike the chat UI library, which builds each type's row from the holder class and
     * layout set in the HoldersConfig.
     */
    public MsgListAdapter(String senderId, HoldersConfig holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    void attach(RecyclerView list, boolean showSenderName, boolean showReceiverName) {
        this.list = list;
        this.showSenderName = showSenderName;
        this.showReceiverName = showReceiverName;
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) view.getLayoutManager();
                if (loadMoreListener != null && !loading && !items.isEmpty()
                        && lm.findLastVisibleItemPosition() >= items.size() - 1) {
                    loading = true;
                    loadMoreListener.onLoadMore(items.size() / PAGE_SIZE, items.size());
                    loading = false;
                }
            }
        });
    }

    public void setOnMsgClickListener(OnMsgClickListener listener) {
        this.msgClickListener = listener;
    }

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        this.avatarClickListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /** Adds a new message at the bottom. */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll) scrollToBottom();
    }

    /** Adds older messages, given oldest first, above the ones shown. */
    public void addToEndChronologically(List<MESSAGE> messages) {
        int start = items.size();
        for (int i = messages.size() - 1; i >= 0; i--) items.add(messages.get(i));
        notifyItemRangeInserted(start, messages.size());
    }

    /** Redraws the shown message with the same id. */
    public void updateMessage(MESSAGE message) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMsgId().equals(message.getMsgId())) {
                items.set(i, message);
                notifyItemChanged(i);
                return;
            }
        }
    }

    public void scrollToBottom() {
        if (list != null) list.smoothScrollToPosition(0);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored here and getItemViewType is not overridden, so all rows share this
        // holder, whereas the library creates the holder that the config names for the message's
        // type.
        return new Holder(parent);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final MESSAGE message = items.get(position);
        int type = message.getType();
        boolean sent = message.getFromUser() != null ? senderId != null && senderId.equals(message.getFromUser().getId())
                : type % 2 == 0;
        holder.row.setGravity(sent ? Gravity.RIGHT : Gravity.LEFT);
        holder.row.removeAllViews();
        if (!sent) holder.row.addView(holder.avatar);
        holder.row.addView(holder.content);
        if (sent) holder.row.addView(holder.avatar);
        holder.time.setText(message.getTimeString());
        boolean showName = sent ? showSenderName : showReceiverName;
        holder.name.setVisibility(showName && message.getFromUser() != null ? View.VISIBLE : View.GONE);
        if (message.getFromUser() != null) {
            holder.name.setText(message.getFromUser().getDisplayName());
            imageLoader.loadAvatarImage(holder.avatar, message.getFromUser().getAvatarFilePath());
        }
        IMessage.MessageStatus status = message.getMessageStatus();
        holder.status.setText(status == IMessage.MessageStatus.SEND_GOING ? "发送中" : status == IMessage.MessageStatus.SEND_FAILED ? "发送失败" : "");
        holder.image.setVisibility(View.GONE);
        holder.text.setVisibility(View.VISIBLE);
        if (type == IMessage.MessageType.SEND_IMAGE.ordinal() || type == IMessage.MessageType.RECEIVE_IMAGE.ordinal()) {
            holder.text.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            if (message.getMediaFilePath() != null) imageLoader.loadImage(holder.image, message.getMediaFilePath());
        } else if (type == IMessage.MessageType.SEND_BOOK.ordinal() || type == IMessage.MessageType.RECEIVE_BOOK.ordinal()) {
            HashMap<String, String> book = message.getExtras();
            holder.text.setText(book == null ? "" : "《" + book.get("BookName") + "》\n" + book.get("BookAuthor"));
            String cover = book == null ? null : book.get("BookCover");
            if (cover != null && cover.length() > 0) {
                holder.image.setVisibility(View.VISIBLE);
                imageLoader.loadImage(holder.image, cover);
            }
        } else {
            holder.text.setText(message.getText());
        }
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgClickListener != null) msgClickListener.onMessageClick(v, message);
            }
        });
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (avatarClickListener != null) avatarClickListener.onAvatarClick(message);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView time;
        final LinearLayout row;
        final ImageView avatar;
        final LinearLayout content;
        final TextView name;
        final TextView text;
        final ImageView image;
        final TextView status;

        Holder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            float d = parent.getResources().getDisplayMetrics().density;
            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.setPadding((int) (8 * d), (int) (4 * d), (int) (8 * d), (int) (4 * d));
            time = new TextView(parent.getContext());
            time.setGravity(Gravity.CENTER);
            time.setTextColor(Color.GRAY);
            root.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row = new LinearLayout(parent.getContext());
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            avatar = new ImageView(parent.getContext());
            avatar.setLayoutParams(new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d)));
            content = new LinearLayout(parent.getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding((int) (8 * d), 0, (int) (8 * d), 0);
            name = new TextView(parent.getContext());
            text = new TextView(parent.getContext());
            image = new ImageView(parent.getContext());
            image.setAdjustViewBounds(true);
            image.setMaxWidth((int) (160 * d));
            image.setMaxHeight((int) (160 * d));
            status = new TextView(parent.getContext());
            status.setTextColor(Color.GRAY);
            content.addView(name);
            content.addView(text);
            content.addView(image);
            content.addView(status);
        }
    }
}
