/*
 * Abstract base for recycler holders built on ItemViewHolderV3 whose adapter items carry a
 * ListItemModel. After super.bindItem, the model's inner data goes to onBindData, while getWrapper
 * and getItemData read the current item again on each call instead of caching it.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.model.ListItemModel;

public abstract class BaseRecyclerHolder<T> extends ItemViewHolderV3 {


    boolean bound = false;

    public BaseRecyclerHolder(View itemView, Context context) {
        super(itemView, context);
    }

    // Hands the data wrapped in a ListItem on to onBindData.
    @Override
    protected void bindItem(AdapterItem item) {
        super.bindItem(item);
        Object rawData = item.getData();
        if (rawData instanceof ListItemModel) {
            Object newData = ((ListItemModel) rawData).getData();
            // Items whose wrapper holds null data skip onBindData, and any exception from a
            // subclass hook is printed and not rethrown.
            if (newData != null) {
                try {
                    onBindData((T) newData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public T getItemData() {
        ListItemModel wrapper = getWrapper();
        if (wrapper != null) {
            return (T) wrapper.getData();
        }
        return null;
    }

    public ListItemModel getWrapper() {
        ListItemModel listItem = null;
        try {
            // Any exception while reading the item is printed and null is returned, as it is when
            // the item's data is not a ListItemModel.
            Object wrapper = getItem().getData();
            if (wrapper instanceof ListItemModel) {
                listItem = (ListItemModel) wrapper;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listItem;
    }

    /**
     * Hook for subclasses; this default hands the data on to setData.
     */
    public void onBindData(T data) {
        setData(data);
    }

    /**
     * Empty by default, so onBindData has no effect unless a subclass overrides one of the two.
     */
    public void setData(T data) {
    }
}
