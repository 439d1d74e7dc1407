package com.pelverix.core;

import com.pelverix.model.FontTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主题管理类
 *
 */
public class ThemeManager {

    /**
     * The getters return these collections themselves, so changes made through them affect every
     * lookup.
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
        // Falls back to index 0, which throws IndexOutOfBoundsException when the list is empty.
        FontTheme fontTheme= ThemeManager.themeMap.get("1000");
        if (fontTheme ==null){
            return getThemeList().get(0);
        }
        return fontTheme;
    }

    public static FontTheme getThemeById(String themeId) {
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
