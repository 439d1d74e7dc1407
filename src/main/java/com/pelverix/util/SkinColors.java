/*
 * Looks up colours and resource ids by name in the resources of the skin that the
 * SkinUtil.ThemeManager singleton currently holds. No value is cached, so each call reflects
 * whichever skin is active at that moment.
 */
package com.pelverix.util;

import android.content.Context;

public class SkinColors
{

    public static int[] getTabColors(Context context)
    {
        SkinUtil.SkinResources skinResources=SkinUtil.ThemeManager.getInstance().getSkinResources();

        // Index 0 is the selected tab image colour and index 1 the normal one, and callers rely on
        // that order. The context parameter is not used.
        int[] colors=new int[]{skinResources.getColor("skin_item_tab_img_sel_col"), skinResources.getColor("skin_item_tab_img_nor_col")};

        return colors;
    }

    public static int getActionBarBackground(){
        return SkinUtil.ThemeManager.getInstance().getSkinResources().getColor("skin_action_bar_bg");
    }

    public static int getActionBarTitleColor(){
        return SkinUtil.ThemeManager.getInstance().getSkinResources().getColor("skin_action_bar_title_col");
    }

    public static int getTabTextColor(){
        return SkinUtil.ThemeManager.getInstance().getSkinResources().getColor("skin_tab_layout_text_col");
    }

    public static int getButtonBackgroundColor(){
        return SkinUtil.ThemeManager.getInstance().getSkinResources().getColor("skin_button_background_col");
    }

    public static int getBackRippleRes(){
        return SkinUtil.ThemeManager.getInstance().getSkinResources().getResourceId("back_ripple");
    }
    
    public static int getColor(String name){
    	// Resolves name through getResourceId, so the result is a resource id, not a colour value
    	// from getColor.
    	return SkinUtil.ThemeManager.getInstance().getSkinResources().getResourceId(name);
    }

}
