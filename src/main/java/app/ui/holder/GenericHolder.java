/*
 * Adapts ItemViewHolderV3 to a typed hook: onBindItem unwraps the adapter item's ListItemWrapper
 * and passes the inner object to bindItem as T, which subclasses may override; every other hook
 * here is empty.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.model.ListItemWrapper;

public class GenericHolder<T> extends ItemViewHolderV3 {

    public GenericHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {

    }

    @Override
    protected void resetView() {

    }

    public void bindItem(T item) {

    }

    @Override
    protected void renderView() {

    }

    @Override
    protected void recycleView() {

    }

    /**
     * Data that is not a ListItemWrapper, or a wrapper holding null, skips bindItem; T is erased,
     * so the cast checks nothing here, and any exception bindItem throws is printed and swallowed
     * so binding goes on.
     */
    @Override
    protected void onBindItem(AdapterItem item) {
        Object object = item.getData();
        if (object instanceof ListItemWrapper) {
            Object data = ((ListItemWrapper) object).getData();
            if (data != null) {
                try {
                    bindItem((T) data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
