/*
 * Abstract recycler adapter base that limits its holder type to ShelfTimeHolder subclasses and
 * only passes the context on.
 */
package com.pelverix.adapter;

import android.content.Context;

import app.ui.holder.ShelfTimeHolder;
import com.pelverix.base2.NewRecyclerViewAdapter;

public abstract class BaseClassifyAdapter<Holder extends ShelfTimeHolder> extends NewRecyclerViewAdapter<Holder> {
    public BaseClassifyAdapter(Context context) {
        super(context);
    }
}
