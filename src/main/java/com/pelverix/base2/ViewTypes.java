/*
 * Keeps two parallel lists that add grows together, so index i links a class to its layout;
 * lookups scan them in registration order.
 */
package com.pelverix.base2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 数据类与布局的登记表;view type是布局在登记顺序中的序号
 */
public final class ViewTypes {

    private final List<Class<?>> classes = new ArrayList<Class<?>>();

    private final List<Integer> layouts = new ArrayList<Integer>();

    public void add(Class<?> clazz, int layoutId) {
        classes.add(clazz);
        layouts.add(layoutId);
    }

    /**
     * 登记给data所属类的布局
     */
    public Set<Integer> layoutsOf(Object data) {
        Set<Integer> set = new LinkedHashSet<Integer>();
        for (int i = 0; i < classes.size(); i++) {
            // isInstance also matches subclasses, and null data matches nothing, so the result is
            // an empty set; the set keeps registration order and drops repeats.
            if (classes.get(i).isInstance(data)) {
                set.add(layouts.get(i));
            }
        }
        return set;
    }

    public int typeOf(int layoutId) {
        // indexOf returns the layout's first registration, or -1 for an unknown layout, which is
        // clamped to 0.
        return Math.max(0, layouts.indexOf(layoutId));
    }

    public int layoutOf(int viewType) {
        return layouts.get(viewType);
    }

    public int count() {
        return Math.max(1, layouts.size());
    }
}
