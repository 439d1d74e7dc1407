/*
 * Font choice list of SettingItem rows whose layout follows each row's ProgressState. All three
 * layouts are registered for SettingItem, getItemLayoutIdAt picks one per row, and
 * FontChoiceHolder binds every row. getView applies the current theme to each newly inflated row.
 */
package com.pelverix.adapter;

import app.ui.holder.FontChoiceHolder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.ProgressState;
import com.pelverix.model.SettingItem;

import java.util.Set;

import com.pelverix.core.ThemeManager;

public class ReadChoiceFontAdapter extends NewBaseViewAdapter {

    public ReadChoiceFontAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        // SettingItem is registered once for each layout so all three are known before
        // getItemLayoutIdAt chooses one.
        addViewType(SettingItem.class, R.layout.item_read_choice_font);
        addViewType(SettingItem.class, R.layout.item_read_choice_font_checked);
        addViewType(SettingItem.class, R.layout.item_read_choice_font_normal);
    }

    @Override
    protected void onDestroy() {

    }

    /**
     * The row state must be a ProgressState, and a null state throws. State 1 picks the checked
     * layout, 0 picks the normal one, and any other value picks the plain item_read_choice_font.
     */
    @Override
    protected int getItemLayoutIdAt(AdapterItem adapterItem, Set<Integer> itemType, int position) {

        // The state comes from the AdapterItem wrapper rather than from the SettingItem itself.
        ProgressState state = (ProgressState) adapterItem.getState();
        if (state.getStateUI() == 1) {
            return R.layout.item_read_choice_font_checked;
        } else if (state.getStateUI() == 0) {
            return R.layout.item_read_choice_font_normal;
        }else {
            return R.layout.item_read_choice_font;
        }
    }

    /**
     * One holder serves all three layouts; only the inflated view differs.
     */
    @Override
    protected AdvBaseView createItemView(View convertView, Context context, int position, Object obj) {
        return new FontChoiceHolder(convertView,context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This must be read before the super call, which supplies a view when convertView is null.
        // Only views inflated on this call are themed; recycled rows were themed when first
        // created here.
        boolean isNewView = convertView == null;
        View view = super.getView(position, convertView, parent);
        if (isNewView) {
            ThemeManager.getInstance().applyTheme(view);
        }
        return view;
    }

}
