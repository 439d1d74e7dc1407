/*
 * Base activity for tab-pager screens. onCreate registers the root view with ThemeManager, styles
 * the action bar through the static setupActionBar (which other code with a Context can also call)
 * and notifies the Umeng PushAgent of app start. onDestroy unregisters the root view.
 */
package com.pelverix.base;

import commonutil.DensityUtil;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.TabPagerAcitivty;
import com.core.sdk.ui.adapter.BaseTabPagerAdapter;
import com.pelverix.R;
import com.umeng.message.PushAgent;

import com.pelverix.core.ThemeManager;

public abstract class SuperTablePagerActivity<V extends BaseTabPagerAdapter> extends TabPagerAcitivty<V> {

    /**
     * Static and shared across instances; 0 means not yet computed, after which it holds 10dp in
     * pixels.
     */
    private static int iconPadding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().addSkinView(this.getGlobalView());
        setupActionBar(getActionBarMenu(), this);
        PushAgent.getInstance(this).onAppStart();
    }

    public static void setupActionBar(ActionBarConfig config, Context context) {
        if (config == null) {
            return;
        }
        // Here the back arrow is shown when the icon id is <= 0; a positive id leaves the icon
        // view untouched. Only the title size is set, not its colour.
        if (config.getIcon() <= 0) {
            ImageView mIconView = config.getIconView();
            if (mIconView != null) {
                mIconView.setVisibility(View.VISIBLE);
                mIconView.setImageResource(R.drawable.back_arrow_ffffff);
                if (iconPadding == 0) {
                    iconPadding = DensityUtil.dip2px(context, 10);
                }
                mIconView.setPadding(0, iconPadding, 0, iconPadding);
            }
        }

        config.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        config.getLeftLayout().setBackgroundResource(R.drawable.sl_back_bg);
    }


    @Override
    protected View inflateActionBarView() {
        return LayoutInflater.from(this).inflate(R.layout.layout_actionbar_new, null);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().removeSkinView(this.getGlobalView());

    }

}
