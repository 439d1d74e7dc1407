/*
 * Both methods forward to AppConfig2 on every call and cache nothing.
 */
package com.pelverix.model;

/**
 * 调试/测试环境开关, as AppConfig2 gives them.
 */
public class DebugMode {

    public static boolean isDebugModel() {
        return AppConfig2.isDebugModel();
    }

    public static boolean isTestModel() {
        return AppConfig2.isTestModel();
    }
}
