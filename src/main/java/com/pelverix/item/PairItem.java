package com.pelverix.item;

public class PairItem {
    private final Object first;
    private final Object second;

    public PairItem(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }
}
