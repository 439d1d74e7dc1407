/*
 * Drives a multi-section ListView in which each ListItemModel names one of twenty view types, 0 to
 * 19. For a new row, getView inflates that type's layout, builds the matching BaseItemHolder,
 * stores it as the view's tag and records it in holders. Recycled rows reuse their tag. A holder
 * rebinds only when isDataChanged reports new data, and destroy calls onRecycle on every holder
 * created.
 */
package com.pelverix.adapter;

import app.ui.holder.BaseItemHolder;
import app.ui.holder.BlankHolder;
import app.ui.holder.BookBagListHolder;
import app.ui.holder.BookItemHolder;
import app.ui.holder.CategoryListHolder2;
import app.ui.holder.EmptyBookHolder;
import app.ui.holder.EmptyHolder2;
import app.ui.holder.EmptyPlainHolder;
import app.ui.holder.FreeLimitListHolder;
import app.ui.holder.FreeTimeHolder;
import app.ui.holder.HotBook09Holder;
import app.ui.holder.HotBook4ReadHolder;
import app.ui.holder.HotBook6Holder;
import app.ui.holder.HotBook8Holder;
import app.ui.holder.HotBookListHolder;
import app.ui.holder.HotBannerHolder;
import app.ui.holder.HotFourImageHolder;
import app.ui.holder.HotRollingHolder;
import app.ui.holder.ItemHolder;
import app.ui.holder.OnItemClickListener;
import app.ui.holder.SpacerHolder;
import app.ui.holder.TitleTimerHolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelverix.R;
import com.pelverix.model.ListItemModel;

import java.util.ArrayList;
import java.util.List;

public class HotAdapter extends BaseAdapter {

	List<ListItemModel> items = new ArrayList<ListItemModel>();

	private OnItemClickListener listener;

	LayoutInflater inflater = null;

	/**
	 * Column count passed to the holders for types 0, 2, 12 and 14 when they are built. Set it
	 * before rows are created, because existing holders keep the old value.
	 */
	private int spanCount = 2;

	/**
	 * Gap passed to HotBookListHolder and HotFourImageHolder at construction. A later change
	 * affects only holders created afterwards.
	 */
	private int spacing = 4;

	public void setSpanCount(int spanCount) {
		this.spanCount = spanCount;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public HotAdapter(Context context) {
		super();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return getItemAt(location);
	}

	public ListItemModel getItemAt(int location) {
		return items.get(location);
	}

	/**
	 * Every holder getView has created, kept so destroy can call onRecycle on each one. It is
	 * created on the first getView and never trimmed.
	 */
	List<BaseItemHolder> holders = null;

	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		if (holders == null) {
			holders = new ArrayList<BaseItemHolder>();
		}
		View view;
		BaseItemHolder holder;
		ListItemModel item = getItemAt(position);
		// A new row gets a holder built for this item's type. A recycled convertView is taken to
		// carry a holder of the same type, because getItemViewType makes the ListView recycle rows
		// per type.
		if (convertView == null) {
			int type = item.getItemViewType();
			view = inflateItemView(type);
			holder = createHolder(type, item,position);
			view.setTag(holder);
			holder.findViews(view);
			holders.add(holder);
		} else {
			holder = (BaseItemHolder) convertView.getTag();
			view = convertView;
		}
		// Position and wrapper are updated on every call, even when the data is unchanged, so a
		// reused holder knows which row it now shows.
		holder.setPosition(position);
		holder.setWrapper(item);
		// refresh and bindData run only for different data, so redrawing a row with the same data
		// skips rebinding.
		if (holder.isDataChanged(item.getData()))
		{
			holder.setData(item.getData());
			holder.refresh();
			holder.bindData();
		}
		return view;
	}

	public void destroy() {
		if (holders != null && holders.size() != 0) {
			for (BaseItemHolder itemHolder : this.holders) {
				itemHolder.onRecycle();
			}
		}
	}

	@Override
    public int getItemViewType(int position) {
        return getItemAt(position).getItemViewType();
    }

	/**
	 * Must cover every value getItemViewType returns, since ListView expects types from 0 to count
	 * minus 1. The handled types are 0 to 19.
	 */
	@Override
    public int getViewTypeCount() {
        return 20;
    }

	@Override
	public long getItemId(int location) {
		return location;
	}

	/**
	 * None of the list-editing methods calls notifyDataSetChanged, so callers must do so after
	 * changing items.
	 */
	public void add(ListItemModel item) {
		items.add(item);
	}

	/**
	 * Clamps the index into 0..size. For example, insert(10, item) on a 3-item list appends at
	 * index 3, and insert(-1, item) inserts at the front.
	 */
	public void insert(int index, ListItemModel item) {
		if (index > items.size()) {
			index = items.size();
		}
		if (index < 0) {
			index = 0;
		}
		items.add(index, item);
	}

	/**
	 * An index out of range is ignored instead of throwing.
	 */
	public void removeAt(int index) {
		if (index >= 0 && index < items.size()) {
			items.remove(index);
		}
	}

	public void clear() {
		items.clear();
	}

	// The names the home and recommendation screens call these by.
	public void addItem(ListItemModel item) {
		add(item);
	}

	public void insertItem(int index, ListItemModel item) {
		insert(index, item);
	}

	public void removeItem(int index) {
		removeAt(index);
	}

	public ListItemModel getListItem(int location) {
		return getItemAt(location);
	}

	public void clearItems() {
		clear();
	}

	public void release() {
		destroy();
	}

	public void setItemActionListener(OnItemClickListener listener) {
		setListener(listener);
	}

	/**
	 * Type 14 uses item_hot_14_1, and types 18 and 19 use the free-limit layouts. Any other type
	 * throws RuntimeException. Inflating with a null parent means the list does not apply the
	 * layout root's layout parameters.
	 */
	protected View inflateItemView(int viewType) {
		if (viewType == 0) {
			return inflater.inflate(R.layout.item_hot_0, null);
		} else if (viewType == 1) {
			return inflater.inflate(R.layout.item_hot_1, null);
		} else if (viewType == 2) {
			return inflater.inflate(R.layout.item_hot_2, null);
		} else if (viewType == 3) {
			return inflater.inflate(R.layout.item_hot_3, null);
		} else if (viewType == 4) {
			return inflater.inflate(R.layout.item_hot_4, null);
		} else if (viewType == 5) {
			return inflater.inflate(R.layout.item_hot_5, null);
		} else if (viewType == 6) {
			return inflater.inflate(R.layout.item_hot_6, null);
		} else if (viewType == 7) {
			return inflater.inflate(R.layout.item_hot_7, null);
		} else if (viewType == 8) {
			return inflater.inflate(R.layout.item_hot_8, null);
		} else if (viewType == 9) {
			return inflater.inflate(R.layout.item_hot_9, null);
		} else if (viewType == 10) {
			return inflater.inflate(R.layout.item_hot_10, null);
		} else if (viewType == 11) {
			return inflater.inflate(R.layout.item_hot_11, null);
		} else if (viewType == 12) {
			return inflater.inflate(R.layout.item_hot_12, null);
		} else if (viewType == 13) {
			return inflater.inflate(R.layout.item_hot_13, null);
		} else if (viewType == 14) {
			return inflater.inflate(R.layout.item_hot_14_1, null);
		} else if (viewType == 15) {
			return inflater.inflate(R.layout.item_hot_15, null);
		} else if (viewType == 16) {
			return inflater.inflate(R.layout.item_hot_16, null);
		} else if (viewType == 17) {
			return inflater.inflate(R.layout.item_hot_17, null);
		} else if (viewType == 18) {
			return inflater.inflate(R.layout.item_free_limit_flag, null);}
		else if (viewType == 19) {
				return inflater.inflate(R.layout.item_free_limit_list, null);
		} else {
			throw new RuntimeException("can't hand by itemViewType "+viewType);
		}
	}

	/**
	 * Must stay in step with inflateItemView, because getView calls findViews on this holder with
	 * the view inflated for the same type. Types 0 and 14 share HotBookListHolder. Type 10 also
	 * receives the current listener, so setListener must run before such rows are created.
	 */
	protected BaseItemHolder createHolder(int type, ListItemModel listItem,int position) {
		BaseItemHolder holder = null;
		if (type == 0) {
			holder= new HotBookListHolder(spanCount, spacing);
		}else if(type==1){
			holder= new BookItemHolder();
		}else if(type==2){
			holder= new HotFourImageHolder(spanCount, spacing);
		}else if(type==3){
			holder= new TitleTimerHolder();
		}else if(type==4){
			holder= new HotBook4ReadHolder();
		}else if(type==5){
			holder= new EmptyBookHolder();
		}else if(type==6){
			holder= new HotBook6Holder();
		}else if(type==7){
			holder= new EmptyPlainHolder();
		}else if(type==8){
			holder= new HotBook8Holder();
		}else if(type==9){
			holder= new HotBook09Holder();
		}else if(type==10){
			CategoryListHolder2 categoryHolder=new CategoryListHolder2();
			holder=categoryHolder;
			categoryHolder.setListener(listener);
		}else if(type==11){
			holder= new HotRollingHolder();
		}else if(type==12){
            holder= new BookBagListHolder(spanCount);
        }else if(type==13){
			holder= new BlankHolder();
        }else if(type==14){
			holder= new HotBookListHolder(spanCount, spacing);
        }else if(type==15){
			holder= new HotBannerHolder();
        }else if(type==16){
			holder= new SpacerHolder();
        }else if(type==17){
            holder=new FreeTimeHolder();
        }else if(type==18){
			holder= new EmptyHolder2();
        }
		else if(type==19){
			holder= new FreeLimitListHolder();
		}

        // A type outside 0 to 19 leaves holder null and throws here.
        if (holder == null) {
			throw new RuntimeException("can't hand by itemViewType "+type);
		}
        holder.setWrapper(listItem);
        holder.setPosition(position);
		return holder;
	}

	/**
	 * Only type 10 rows, built as CategoryListHolder2, use this listener, and only holders created
	 * after this call receive it.
	 */
	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

}
