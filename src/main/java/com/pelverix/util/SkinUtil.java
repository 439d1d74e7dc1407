package com.pelverix.util;

import android.content.Context;

/**
 * Skin resources found by name: "name_&lt;skin&gt;" when the skin has its own, else "name".
 */
public class SkinUtil {

    /**
     * The name SkinColors uses for the theme manager.
     */
    public static class ThemeManager extends com.pelverix.core.ThemeManager {
    }

    public static class SkinResources {

        private final Context context;
        private final String skin;

        public SkinResources(Context context, String skin) {
            this.context = context;
            this.skin = skin;
        }

        /**
         * The id of the skin's resource of that name, from colours, drawables or mipmaps; 0 when
         * none exists.
         */
        public int getResourceId(String name) {
            String[] types = {"color", "drawable", "mipmap"};
            String pkg = context.getPackageName();
            for (String type : types) {
                int id = context.getResources().getIdentifier(name + "_" + skin, type, pkg);
                if (id != 0) {
                    return id;
                }
            }
            for (String type : types) {
                int id = context.getResources().getIdentifier(name, type, pkg);
                if (id != 0) {
                    return id;
                }
            }
            return 0;
        }

        /**
         * The colour value of the skin's colour of that name; 0 (transparent) when none exists.
         */
        @SuppressWarnings("deprecation")
        public int getColor(String name) {
            int id = getResourceId(name);
            return id == 0 ? 0 : context.getResources().getColor(id);
        }
    }
}
