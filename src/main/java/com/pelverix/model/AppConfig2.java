/*
 * Holds app-wide static settings: one theme color kept both as an int and as a string, a helper
 * that prefixes statistics keys, and debug and test mode checks that return false.
 */
package com.pelverix.model;

import java.util.HashMap;

/**
 * app配置
 */
public class AppConfig2 {
    private final static HashMap<String,String>  FIRST_PUBLISH=new HashMap<String,String>();


    public static int GLOBAL_COLOR=0xFF43c697;

    public static String GLOBAL_COLOR_STR="#FF43c697";


    /**
     * Error messages follow debug mode, so this is false while isDebugModel returns false.
     */
    public static boolean isShowErrMsg(){
        return isDebugModel();
    }

    /**
     * Prefixes the key, so "open" gives "APP_DEBUG_open".
     */
    public static String STAT(String key){
        return "APP_DEBUG_"+key;
    }

    /**
     * 是否是除错模式
     */
    public static boolean isDebugModel(){
        return false;
    }

    public static boolean isTestModel(){
        return false;
    }
}
