/*
 * Lays out a RecyclerView as header views first, then the data items wrapped as AdapterItem, then
 * an optional footer. Headers get view types at or below TYPE_HEADER, so onCreateViewHolder can
 * map a type back to its header index, while data rows get type 0 and a holder from the subclass's
 * onCreateItemHolder. Item holders are kept so destroy can release their views, and each bound row
 * forwards clicks to the RecyclerItemClickListener.
 */
package com.pelverix.adapterv1;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.listener.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 头部在前的RecyclerView适配器:各项由子类创建的BaseViewHolder绑定,点击交给RecyclerItemClickListener
 */
public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The header at index i has view type TYPE_HEADER - i, e.g. the third header (i = 2) gets
     * -1002; data rows use 0, so the types never collide.
     */
    private static final int TYPE_HEADER = -1000;

    protected final String tag = getClass().getSimpleName();

    private final Context context;

    protected final LayoutInflater inflater;

    private final List<View> headers = new ArrayList<View>();

    private View footerView;

    private final List<AdapterItem> items = new ArrayList<AdapterItem>();

    /**
     * Every item holder created, in creation order, so destroy can call destroyViews on each.
     */
    private final List<BaseViewHolder> holders = new ArrayList<BaseViewHolder>();

    private RecyclerItemClickListener itemClickListener;

    public BaseRecyclerViewAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    protected abstract BaseViewHolder onCreateItemHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType <= TYPE_HEADER) {
            // Reverses getItemViewType: type -1002 gives index -1000 - (-1002) = 2.
            View header = headers.get(TYPE_HEADER - viewType);
            // A view can have only one parent; if the header is still attached from an earlier
            // holder it is detached before being wrapped again.
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            return new RecyclerView.ViewHolder(header) {
            };
        }
        BaseViewHolder holder = onCreateItemHolder(parent, viewType);
        // initViews runs once per holder, before any setData call binds data.
        holder.init();
        holders.add(holder);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows carry no AdapterItem, so nothing is bound to them.
        if (position < headers.size() || isFooterPosition(position)) {
            return;
        }
        // The data index is the adapter position minus the header count: with 2 headers, position
        // 5 binds items[3].
        bindBaseHolder((BaseViewHolder) holder, position);
        ((BaseViewHolder) holder).setData(getItem(position - headers.size()));
    }

    /**
     * 把该项的点击交给RecyclerItemClickListener
     */
    public void bindBaseHolder(final BaseViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read at click time, so it reflects later changes; it counts
                    // headers, so it is not the data index.
                    itemClickListener.onRecyclerItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return position < headers.size() ? TYPE_HEADER - position : 0;
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size() + (footerView == null ? 0 : 1);
    }

    public void setItemClickListener(RecyclerItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void addHeaderView(View view) {
        headers.add(view);
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public View getFooterView() {
        return footerView;
    }

    public boolean isFooterPosition(int position) {
        return footerView != null && position == getItemCount() - 1;
    }

    /**
     * 头部和尾部占满一行
     */
    public boolean isFullSpan(int position) {
        return position < headers.size() || isFooterPosition(position);
    }

    public Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public AdapterItem addItem(Object data, Object state) {
        AdapterItem item = new AdapterItem(data, state);
        items.add(item);
        return item;
    }

    public AdapterItem getItem(int index) {
        return items.get(index);
    }

    public AdapterItem getListItem(int index) {
        return items.get(index);
    }

    public int getDataCount() {
        return items.size();
    }

    public void clearItems() {
        items.clear();
    }

    public void destroy() {
        for (BaseViewHolder holder : holders) {
            holder.destroyViews();
        }
        holders.clear();
        items.clear();
    }
}
