/*
 * A RecyclerView that places the adapter given to setAdapter inside an internal WrapAdapter.
 * WrapAdapter orders the rows as headers, the inner items, an optional load-more row, then
 * footers. It gives the fixed rows negative view types that it decodes again in
 * onCreateViewHolder. It shifts the inner adapter's change events by the number of headers, and it
 * binds click listeners that report positions relative to the inner adapter. Scrolling to the
 * bottom calls the LoadMoreListener. The loading flag of the LoadMoreView then decides whether the
 * load-more row exists, until refreshLoadMoreComplete clears it. A LinearLayoutManager is
 * installed when none is set.
 */
package com.pelverix.ah3;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 带头部、尾部和加载更多的RecyclerView:setAdapter时把适配器包在头尾之间;
 * 点击的位置是内层适配器中的位置;滑到底部时调用LoadMoreListener,
 * 它返回true时显示LoadMoreView,直到refreshLoadMoreComplete。
 */
public class WrapRecyclerView extends RecyclerView {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Neither sub-interface adds a method, so any of the three can be passed to
     * setOnItemClickListener.
     */
    public interface OnItemClickListener extends ItemClickListener {
    }

    public interface WrapRecyclerItemClickListener extends ItemClickListener {
    }

    public interface ItemLongClickListener {
        /**
         * @return true表示已处理
         */
        boolean onItemLongClick(View view, int position);
    }

    public interface LoadMoreListener {
        /**
         * @return true表示开始了加载
         */
        boolean onLoadMore();
    }

    public interface LoadMoreView {
        boolean isLoading();

        void setLoading(boolean loading);

        View getView();
    }

    /**
     * Header i gets type −1000−i and footer j gets −2000−j, so both groups stay in their ranges
     * only while each has fewer than 1000 views. The inner adapter's view types must stay outside
     * −3000..−1000.
     */
    private static final int TYPE_HEADER = -1000;
    private static final int TYPE_FOOTER = -2000;
    private static final int TYPE_LOAD_MORE = -3000;

    /**
     * Header and footer view types depend on list position, so adding or removing one shifts the
     * types of the later ones; each change therefore reloads the whole list.
     */
    private final List<View> headers = new ArrayList<View>();
    private final List<View> footers = new ArrayList<View>();

    private final WrapAdapter wrapAdapter = new WrapAdapter();

    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private LoadMoreListener loadMoreListener;
    private LoadMoreView loadMoreView;
    private int rippleResource;
    /**
     * Written by every long click on an item row, and never reset here.
     */
    private boolean itemViewHandLongClick = false;

    public WrapRecyclerView(Context context) {
        this(context, null);
    }

    public WrapRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrapRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is moved to the new inner adapter before the wrapper is installed. A null
        // adapter detaches the wrapper completely, so headers and footers disappear with it.
        wrapAdapter.setInner(adapter);
        super.setAdapter(adapter == null ? null : wrapAdapter);
    }

    // ---------- 头部与尾部 ----------
    public void addHeaderView(View view) {
        addHeaderView(headers.size(), view);
    }

    public void addHeaderView(int index, View view) {
        // The index is clamped to the end: with 2 headers, an index of 5 inserts at 2.
        headers.add(Math.min(index, headers.size()), view);
        wrapAdapter.notifyDataSetChanged();
    }

    public void removeHeaderView(View view) {
        if (headers.remove(view)) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    public void addFooterView(View view) {
        footers.add(view);
        wrapAdapter.notifyDataSetChanged();
    }

    public void removeFooterView(View view) {
        if (footers.remove(view)) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public int getFooterViewCount() {
        return footers.size();
    }

    // ---------- 点击 ----------
    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * 每一项的背景
     */
    public void setRippleResource(int rippleResource) {
        this.rippleResource = rippleResource;
    }

    /**
     * 上一次长按是否被处理,手指抬起或取消时由使用者清除
     */
    public boolean getItemViewHandLongClick() {
        return itemViewHandLongClick;
    }

    public void setItemViewHandLongClick(boolean itemViewHandLongClick) {
        this.itemViewHandLongClick = itemViewHandLongClick;
    }

    // ---------- 加载更多 ----------
    public void setOnLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setOnLoadMoreView(LoadMoreView view) {
        this.loadMoreView = view;
    }

    /**
     * 加载结束,隐藏LoadMoreView
     */
    public void refreshLoadMoreComplete() {
        if (loadMoreView != null && loadMoreView.isLoading()) {
            loadMoreView.setLoading(false);
            wrapAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // This only triggers on a downward scroll that can go no further, so an initial layout or
        // an upward scroll never loads more.
        if (dy > 0 && !canScrollVertically(1)) {
            loadMore();
        }
    }

    private void loadMore() {
        // The loading flag is the only guard, so with no LoadMoreView the listener is called each
        // time a downward scroll reaches the bottom.
        if (loadMoreListener == null || (loadMoreView != null && loadMoreView.isLoading())) {
            return;
        }
        // The row appears only if the listener reports that it started a load and a view is set;
        // it stays until refreshLoadMoreComplete.
        if (loadMoreListener.onLoadMore() && loadMoreView != null) {
            loadMoreView.setLoading(true);
            wrapAdapter.notifyDataSetChanged();
        }
    }

    private boolean showLoadMore() {
        return loadMoreView != null && loadMoreView.isLoading();
    }

    /**
     * 头部、内层适配器的各项、加载更多、尾部
     */
    private class WrapAdapter extends Adapter<ViewHolder> {

        private Adapter inner;

        /**
         * Translates the inner adapter's events into wrapper positions by adding the header count.
         */
        private final AdapterDataObserver observer = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // For example, with 2 headers, inner items 3–4 changing become wrapper positions
                // 5–6.
                notifyItemRangeChanged(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + headers.size(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A move is reported as a full change instead of a shifted move.
                notifyDataSetChanged();
            }
        };

        /**
         * This unregisters from the previous adapter first, so only one inner adapter at a time
         * can send events to the wrapper.
         */
        void setInner(Adapter adapter) {
            if (inner != null) {
                inner.unregisterAdapterDataObserver(observer);
            }
            inner = adapter;
            if (inner != null) {
                inner.registerAdapterDataObserver(observer);
            }
        }

        private int innerCount() {
            return inner == null ? 0 : inner.getItemCount();
        }

        @Override
        public int getItemCount() {
            // For example, 2 headers, 10 inner items, a visible load-more row and 1 footer give 14
            // rows.
            return headers.size() + innerCount() + (showLoadMore() ? 1 : 0) + footers.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headers.size()) {
                // In that example, position 0 gets −1000, 1 gets −1001, positions 2–11 use the
                // inner types of items 0–9, 12 gets −3000 and 13 gets −2000.
                return TYPE_HEADER - position;
            }
            position -= headers.size();
            if (position < innerCount()) {
                return inner.getItemViewType(position);
            }
            position -= innerCount();
            if (showLoadMore()) {
                if (position == 0) {
                    return TYPE_LOAD_MORE;
                }
                position--;
            }
            // The position here is already the index within the footer list, since the load-more
            // row has been skipped.
            return TYPE_FOOTER - position;
        }

        @Override
        public long getItemId(int position) {
            int p = position - headers.size();
            // Headers, footers and the load-more row have no stable id.
            return p >= 0 && p < innerCount() ? inner.getItemId(p) : NO_ID;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View fixed = null;
            // The range checks reverse the encoding: −3000 is the load-more row, −2999..−2000 give
            // footer index −2000−type, −1999..−1000 give header index −1000−type. Any other type
            // goes to the inner adapter.
            if (viewType == TYPE_LOAD_MORE) {
                fixed = loadMoreView.getView();
            } else if (viewType <= TYPE_FOOTER && viewType > TYPE_LOAD_MORE) {
                fixed = footers.get(TYPE_FOOTER - viewType);
            } else if (viewType <= TYPE_HEADER && viewType > TYPE_FOOTER) {
                fixed = headers.get(TYPE_HEADER - viewType);
            }
            if (fixed == null) {
                return inner.onCreateViewHolder(parent, viewType);
            }
            // A View can only have one parent, and a fixed view may still be attached to an
            // earlier holder's parent, so it is detached before it is reused.
            if (fixed.getParent() instanceof ViewGroup) {
                ((ViewGroup) fixed.getParent()).removeView(fixed);
            }
            // LayoutParams here means RecyclerView.LayoutParams; a fixed view without its own
            // params fills the width and wraps its height.
            if (fixed.getLayoutParams() == null) {
                fixed.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // An empty anonymous subclass, since ViewHolder itself cannot be instantiated.
            return new ViewHolder(fixed) {
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(final ViewHolder holder, int position) {
            int p = position - headers.size();
            // Fixed rows are never bound, so headers, footers and the load-more view keep whatever
            // content they were given.
            if (p < 0 || p >= innerCount()) {
                return;
            }
            // The background is only set, never cleared, so 0 leaves the row's existing background
            // alone.
            if (rippleResource != 0) {
                holder.itemView.setBackgroundResource(rippleResource);
            }
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind time, so
                        // it stays right after inserts above the row. A pending position gives a
                        // negative value, and the click is ignored.
                        int pos = holder.getAdapterPosition() - headers.size();
                        if (pos >= 0 && itemClickListener != null) {
                            itemClickListener.onItemClick(v, pos);
                        }
                    }
                });
            }
            if (itemLongClickListener != null) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int pos = holder.getAdapterPosition() - headers.size();
                        // The result is stored for later reads through getItemViewHandLongClick,
                        // and it is returned so that an unhandled long click does not consume the
                        // event.
                        itemViewHandLongClick = pos >= 0 && itemLongClickListener != null
                                && itemLongClickListener.onItemLongClick(v, pos);
                        return itemViewHandLongClick;
                    }
                });
            }
            inner.onBindViewHolder(holder, p);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewRecycled(ViewHolder holder) {
            // Only types above −1000 are passed on, so headers, footers and the load-more row
            // never reach the inner adapter.
            if (holder.getItemViewType() > TYPE_HEADER && inner != null) {
                inner.onViewRecycled(holder);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof GridLayoutManager) {
                final GridLayoutManager grid = (GridLayoutManager) manager;
                final GridLayoutManager.SpanSizeLookup old = grid.getSpanSizeLookup();
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // The existing lookup is wrapped: inner positions ask it with their
                        // shifted index, and every fixed row spans the full span count, for
                        // example 3 columns out of 3.
                        int p = position - headers.size();
                        return p >= 0 && p < innerCount() ? old.getSpanSize(p) : grid.getSpanCount();
                    }
                });
            }
        }
    }
}
