// Stand-in for the FamiliarRecyclerView library (cn.iwgang.familiarrecyclerview): a RecyclerView with
// header and footer views, an item click listener and a divider height. The layout manager comes from
// the layout's frv_layoutManager ("linear", "grid", "staggeredGrid") and frv_layoutManagerSpanCount
// attributes where the app declares them, else it is a vertical LinearLayoutManager.
package cn.iwgang.familiarrecyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FamiliarRecyclerView extends RecyclerView {

    public interface OnItemClickListener {
        /** position counts the adapter's items only, not the header views. */
        void onItemClick(FamiliarRecyclerView parent, View view, int position);
    }

    private static final int HEADER_TYPE = Integer.MIN_VALUE / 2;
    private static final int FOOTER_TYPE = HEADER_TYPE + 100000;

    private final List<View> headers = new ArrayList<View>();
    private final List<View> footers = new ArrayList<View>();
    private Adapter innerAdapter;
    private WrapAdapter wrapAdapter;
    private OnItemClickListener onItemClickListener;
    private int dividerHeight;

    public FamiliarRecyclerView(Context context) {
        this(context, null);
    }

    public FamiliarRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FamiliarRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only the layout manager type and span count are read from the layout here. The library
        // also reads attributes such as frv_layoutManagerOrientation and frv_dividerHeight, so in
        // this stub grids are always vertical and the divider height comes only from
        // setDividerHeight.
        String type = null;
        int span = 2;
        int typeAttr = context.getResources().getIdentifier("frv_layoutManager", "attr", context.getPackageName());
        int spanAttr = context.getResources().getIdentifier("frv_layoutManagerSpanCount", "attr", context.getPackageName());
        if (attrs != null && typeAttr != 0 && spanAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, typeAttr < spanAttr ? new int[]{typeAttr, spanAttr} : new int[]{spanAttr, typeAttr});
            type = a.getString(typeAttr < spanAttr ? 0 : 1);
            span = a.getInt(typeAttr < spanAttr ? 1 : 0, span);
            a.recycle();
        }
        if ("grid".equals(type)) {
            setLayoutManager(new GridLayoutManager(context, span));
        } else if ("staggeredGrid".equals(type)) {
            setLayoutManager(new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL));
        } else {
            setLayoutManager(new LinearLayoutManager(context));
        }
        // This only leaves an empty gap below each adapter item except the last. The library's
        // decoration also draws a divider drawable in that gap.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int pos = parent.getChildAdapterPosition(view) - headers.size();
                if (dividerHeight > 0 && innerAdapter != null && pos >= 0 && pos < innerAdapter.getItemCount() - 1) {
                    outRect.set(0, 0, 0, dividerHeight);
                }
            }
        });
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layout;
            // header and footer views take a whole row
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isItem(position) ? 1 : grid.getSpanCount();
                }
            });
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        innerAdapter = adapter;
        wrapAdapter = adapter == null ? null : new WrapAdapter();
        super.setAdapter(wrapAdapter);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        changed();
    }

    public void setDividerHeight(int height) {
        this.dividerHeight = height;
        invalidateItemDecorations();
    }

    public void addHeaderView(View view) {
        headers.add(view);
        changed();
    }

    public void addFooterView(View view) {
        footers.add(view);
        changed();
    }

    public void removeHeaderViews() {
        headers.clear();
        changed();
    }

    public int getHeaderViewsCount() {
        return headers.size();
    }

    public View getLastHeaderView() {
        return headers.isEmpty() ? null : headers.get(headers.size() - 1);
    }

    private void changed() {
        if (wrapAdapter != null) wrapAdapter.notifyDataSetChanged();
    }

    private boolean isItem(int position) {
        return position >= headers.size() && innerAdapter != null && position < headers.size() + innerAdapter.getItemCount();
    }

    private static class FixedHolder extends ViewHolder {
        FixedHolder(View view) {
            super(view);
        }
    }

    /** Headers, then the app's adapter, then footers. */
    private class WrapAdapter extends Adapter<ViewHolder> {

        WrapAdapter() {
            setHasStableIds(innerAdapter.hasStableIds());
            innerAdapter.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int start, int count) {
                    notifyItemRangeChanged(start + headers.size(), count);
                }

                @Override
                public void onItemRangeChanged(int start, int count, Object payload) {
                    notifyItemRangeChanged(start + headers.size(), count, payload);
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    notifyItemRangeInserted(start + headers.size(), count);
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    notifyItemRangeRemoved(start + headers.size(), count);
                }

                @Override
                public void onItemRangeMoved(int from, int to, int count) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return headers.size() + innerAdapter.getItemCount() + footers.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headers.size()) return HEADER_TYPE + position;
            if (isItem(position)) return innerAdapter.getItemViewType(position - headers.size());
            return FOOTER_TYPE + position - headers.size() - innerAdapter.getItemCount();
        }

        @Override
        public long getItemId(int position) {
            return isItem(position) ? innerAdapter.getItemId(position - headers.size()) : NO_ID;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType >= HEADER_TYPE && viewType < FOOTER_TYPE) return fixed(headers.get(viewType - HEADER_TYPE));
            if (viewType >= FOOTER_TYPE && viewType < FOOTER_TYPE + 100000) return fixed(footers.get(viewType - FOOTER_TYPE));
            return innerAdapter.onCreateViewHolder(parent, viewType);
        }

        private ViewHolder fixed(View view) {
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            return new FixedHolder(view);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(final ViewHolder holder, int position) {
            if (!isItem(position)) return;
            innerAdapter.onBindViewHolder(holder, position - headers.size());
            if (onItemClickListener != null) {
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = holder.getAdapterPosition();
                        if (pos != NO_POSITION && onItemClickListener != null) {
                            onItemClickListener.onItemClick(FamiliarRecyclerView.this, v, pos - headers.size());
                        }
                    }
                });
            }
        }
    }
}
