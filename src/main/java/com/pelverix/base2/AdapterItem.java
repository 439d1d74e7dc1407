/*
 * Pairs one list entry's data with a free-form state object and an optional click listener. The
 * many getters return the same three fields under different names, and every click method ends in
 * onItemClick, which forwards the click to the listener.
 */
package com.pelverix.base2;

import android.view.View;

/**
 * NewBaseViewAdapter/NewRecyclerViewAdapter中的一项:数据、状态和点击监听
 */
public class AdapterItem<T> {

    private T data;

    /**
     * Untyped and supplied by whoever adds the item; neither adapter reads it, so its meaning is
     * set by the view that binds the item.
     */
    private Object state;

    /**
     * May be null, and clicks are then ignored.
     */
    private ItemClickListener listener;

    public AdapterItem(T data, Object state) {
        this.data = data;
        this.state = state;
    }

    public AdapterItem(T data, Object state, ItemClickListener listener) {
        this(data, state);
        this.listener = listener;
    }

    public T getData() {
        return data;
    }

    public T getValue() {
        return data;
    }

    public T getItem() {
        return data;
    }

    public T getContent() {
        return data;
    }

    public T getModel() {
        return data;
    }

    public T getFirst() {
        return data;
    }

    public Object getSecond() {
        return state;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Object getState() {
        return state;
    }

    public Object getExtra() {
        return state;
    }

    public Object getHolder() {
        return state;
    }

    public Object getExtraData() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    public ItemClickListener getItemClickListener() {
        return listener;
    }

    public ItemClickListener getClickListener() {
        return listener;
    }

    public ItemClickListener getListener() {
        return listener;
    }

    public ItemClickListener getOnItemClickListener() {
        return listener;
    }

    public ItemClickListener getItemChildClickListener() {
        return listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 把view上的点击交给监听,没有监听时什么也不做
     */
    public void onItemClick(View view, int... position) {
        // Example: dispatchClick(v, 2) arrives here with position [2] and goes to
        // listener.onItemAction, which by default walks onItemClick, onItemViewClick and onClick
        // down to onItemChanged. When no positions are passed, the array is empty, not null.
        if (listener != null) {
            listener.onItemAction(this, view, position);
        }
    }

    public void dispatchClick(View view, int... position) {
        onItemClick(view, position);
    }

    public void notifyItemChanged(View view, int... position) {
        onItemClick(view, position);
    }

    public void onCheckChanged(View view, int... position) {
        onItemClick(view, position);
    }
}
