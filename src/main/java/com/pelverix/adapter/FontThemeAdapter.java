/*
 * Lists FontTheme entries, each paired with a ThemeItemState, through the core MyBaseAdapter.
 * onInitViewType maps FontTheme to the item_font_theme layout, and onCreateViewHolder binds each
 * row with a ThemeHolder. onDestory is empty because the adapter declares no fields to release.
 */
package com.pelverix.adapter;

import app.ui.holder.ThemeHolder;
import app.ui.holder.ThemeItemState;
import viewholder.AdapterViewHolder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.R;
import com.pelverix.model.FontTheme;

public class FontThemeAdapter extends MyBaseAdapter<FontTheme, ThemeItemState> {


    public FontThemeAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(FontTheme.class, R.layout.item_font_theme);
    }

    @Override
    protected AdapterViewHolder<FontTheme, ThemeItemState> onCreateViewHolder(View convertView, Context context) {
        return new ThemeHolder(convertView, context);
    }

    @Override
    protected void onDestory() {

    }
}
