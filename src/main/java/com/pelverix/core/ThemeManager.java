/*
 * Keeps two separate things: the app-wide look stored in the "theme" SharedPreferences ("mode" for
 * day or night, "skin" for the skin id), and static tables of reading font themes. Changing the
 * mode or skin commits the value and then re-walks every still-live registered view tree. In that
 * walk, tags of the form skin:name:attribute select a resource from SkinUtil.SkinResources built
 * for the current skin name. Views are held weakly, and several alias methods forward to the same
 * register, unregister, apply and getter logic.
 */
package com.pelverix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.FontTheme;
import com.pelverix.util.SkinUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主题管理类
 * <p>
 * The reading font themes (static), and the app's look: day or night mode and the chosen skin,
 * kept in preferences. Views tagged "skin:&lt;resource name&gt;:&lt;attribute&gt;" take the skin's
 * resource when applied; registered views are applied again whenever the look changes.
 */
public class ThemeManager {

    public static final String DAY = "day";
    public static final String NIGHT = "night";
    public static final String DEFAULT_SKIN = "default";

    private static final String PREFS = "theme";
    /**
     * Lazily created on the first getInstance call; creation is synchronized on the class.
     */
    private static ThemeManager instance;

    /**
     * Weak references let registered views be garbage collected without unregistering; cleared
     * entries are skipped when applying and pruned by unregister.
     */
    private final List<WeakReference<View>> views = new ArrayList<>();

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return SupperApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * "day" or "night".
     */
    public String getThemeName() {
        return prefs().getString("mode", DAY);
    }

    public String getName() {
        return getThemeName();
    }

    public String getTheme() {
        return getThemeName();
    }

    public String getCurrentTheme() {
        return getThemeName();
    }

    public String getMode() {
        return getThemeName();
    }

    /**
     * Sets day or night mode and applies it to the registered views.
     */
    public void setTheme(String mode) {
        // commit writes synchronously, so the new mode is stored before the registered views are
        // themed again.
        prefs().edit().putString("mode", mode).commit();
        applyToRegistered();
    }

    public void switchMode(String mode) {
        setTheme(mode);
    }

    public String getSkinId() {
        return prefs().getString("skin", DEFAULT_SKIN);
    }

    public void setSkinId(String skinId) {
        prefs().edit().putString("skin", skinId).commit();
        applyToRegistered();
    }

    /**
     * The skin used in day mode.
     */
    public String getDayTheme() {
        return getSkinId();
    }

    public String getDaySkinName() {
        return getSkinId();
    }

    public String getCurrentSkin() {
        return getSkinName();
    }

    /**
     * "night" in night mode, otherwise the skin id.
     */
    public String getSkinName() {
        // The skin id stays stored in night mode, so switching back to day restores it; with
        // nothing stored it is "default".
        return NIGHT.equals(getThemeName()) ? NIGHT : getSkinId();
    }

    public SkinUtil.SkinResources getSkinResources() {
        return new SkinUtil.SkinResources(SupperApplication.getAppContext(), getSkinName());
    }

    public synchronized void register(View view) {
        if (view != null) {
            // A view registered twice gets two entries; unregister removes both.
            views.add(new WeakReference<>(view));
            // The view is themed at once, so it matches the current look before any later change.
            applyTheme(view);
        }
    }

    public void registerView(View view) {
        register(view);
    }

    public void addSkinView(View view) {
        register(view);
    }

    public void attachView(View view) {
        register(view);
    }

    public synchronized void unregister(View view) {
        // Iterates from the end so removing an entry does not shift indices still to be visited;
        // entries whose view was collected are removed too.
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i).get();
            if (v == null || v == view) {
                views.remove(i);
            }
        }
    }

    public void unregisterView(View view) {
        unregister(view);
    }

    public void removeSkinView(View view) {
        unregister(view);
    }

    public void detachView(View view) {
        unregister(view);
    }

    public synchronized void release() {
        views.clear();
    }

    private synchronized void applyToRegistered() {
        // Walks a copy of the list, so registering from inside a theme pass cannot disturb the
        // loop.
        for (WeakReference<View> ref : new ArrayList<>(views)) {
            View v = ref.get();
            if (v != null) {
                applyTheme(v);
            }
        }
    }

    /**
     * Gives every tagged view of the tree its resource in the current look.
     */
    public void applyTheme(View view) {
        walk(view, getSkinResources(), false);
    }

    public void applySkin(View view) {
        applyTheme(view);
    }

    public void applyTo(View view) {
        applyTheme(view);
    }

    /**
     * Takes the skin's tint off the tagged views of the tree.
     */
    public void resetSkin(View view) {
        // Reset passes no resources; only tint tags are acted on, by clearing the image's color
        // filter.
        walk(view, null, true);
    }

    private static void walk(View view, SkinUtil.SkinResources res, boolean reset) {
        if (view == null) {
            return;
        }
        Object tag = view.getTag();
        // For example skin:bg_main:background gives resource name bg_main and attribute
        // background; tags with fewer than three parts are ignored.
        if (tag instanceof String && ((String) tag).startsWith("skin:")) {
            String[] parts = ((String) tag).split(":");
            if (parts.length >= 3) {
                if (reset) {
                    if ("tint".equals(parts[2]) && view instanceof ImageView) {
                        ((ImageView) view).clearColorFilter();
                    }
                } else {
                    apply(view, res, parts[1], parts[2]);
                }
            }
        }
        // Children are visited even when the parent had no skin tag, so a tag can sit anywhere in
        // the tree.
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), res, reset);
            }
        }
    }

    private static void apply(View view, SkinUtil.SkinResources res, String name, String attr) {
        // An id of 0 (no such resource in the skin) leaves the view unchanged.
        if (res.getResourceId(name) == 0) {
            return;
        }
        // tint and src apply only to an ImageView, textColor only to a TextView, background to any
        // view; other combinations do nothing.
        if ("tint".equals(attr) && view instanceof ImageView) {
            ((ImageView) view).setColorFilter(res.getColor(name));
        } else if ("textColor".equals(attr) && view instanceof TextView) {
            ((TextView) view).setTextColor(res.getColor(name));
        } else if ("background".equals(attr)) {
            view.setBackgroundResource(res.getResourceId(name));
        } else if ("src".equals(attr) && view instanceof ImageView) {
            ((ImageView) view).setImageResource(res.getResourceId(name));
        }
    }

    /**
     * Map and list are static and returned as the same objects, so whatever fills them is shared
     * by all callers.
     */
    private static final Map<String, FontTheme> themeMap = new HashMap<String, FontTheme>();

    private static final List<FontTheme> themeList = new ArrayList<FontTheme>();

    /**
     * 获取阅读主题集合
     */
    public static Map<String, FontTheme> getThemeMap() {
        return themeMap;
    }

    /**
     * 获取主题1000，不存在时取列表第一个
     */
    public static FontTheme getDefaultTheme() {
        FontTheme fontTheme= ThemeManager.themeMap.get("1000");
        if (fontTheme ==null){
            // Falls back to the first list entry when no theme has id 1000; the list must then be
            // non-empty.
            return getThemeList().get(0);
        }
        return fontTheme;
    }

    public static FontTheme getThemeById(String themeId) {
        // Any id without a map entry, null included, resolves to the first theme in the list.
        FontTheme ret= ThemeManager.themeMap.get(themeId);
        if (ret ==null){
            return getThemeList().get(0);
        }
        return ret;
    }

    public static List<FontTheme> getThemeList(){
        return themeList;
    }
}
