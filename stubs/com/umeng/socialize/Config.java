// Stand-in for the Umeng share SDK (com.umeng.socialize): global share settings.
package com.umeng.socialize;

public class Config {

    public static boolean isJumptoAppStore;
}
