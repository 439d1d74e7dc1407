/*
 * Abstract base for list-row holders that keeps a row's data item, its position and its
 * ListItemModel wrapper, and leaves view lookup and drawing to subclasses. bindItem only stores
 * the data through setData, and onRecycle only raises the recycled flag.
 */
package app.ui.holder;

import com.pelverix.model.ListItemModel;

import java.io.Serializable;

public abstract class BaseItemHolder<T> implements ItemHolder<T>, Serializable {

    private static final long serialVersionUID = 1L;
    private int position;
    private T data;
    protected ListItemModel wrapper;
    boolean recycled = false;

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setWrapper(ListItemModel wrapper) {
        this.wrapper = wrapper;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onRecycle() {
        recycled = true;
    }

    /**
     * Binds the row to data by storing it.
     */
    public void bindItem(T data) {
        setData(data);
    }

    public boolean isValid(T targetObj) {
        return targetObj != null;
    }

    public boolean isDataChanged(T o) {
        // Compares references, not equals: an equal but distinct object counts as changed, and the
        // same instance never does.
        return data != o;
    }

}
