/*
 * Static helpers shared across the app: Android version checks, status bar height and color,
 * analytics events sent through MobclickAgent, and optional features reached by reflection. The
 * reflective helpers look a class up by name and, except createHwPayIntent, invoke a declared
 * method whose parameter list must match exactly. A class that is absent or changed therefore only
 * ends in a caught exception. The WaiTui helpers share the volatile waiTuiHelper field and do
 * nothing while it is null. The analytics, reflection and WaiTui helpers catch Exception, so
 * callers get a default result (false, null or no effect) rather than a failure.
 */
package com.pelverix.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.pelverix.core.ThemeManager;

public class DroidUtil {

    public static boolean isAtLeastJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * API level 29 is Android 10; it is compared as a literal instead of a VERSION_CODES constant.
     */
    public static boolean isAtLeastQ() {
        return android.os.Build.VERSION.SDK_INT >= 29;
    }

    /**
     * On Android 8.0 and later, most implicit broadcasts are no longer delivered to receivers
     * declared in the manifest, so the intent is aimed at receiverClass in this app's package. The
     * caller's Intent object is changed in place; on older versions it is sent as given.
     */
    public static void sendExplicitBroadcast(Activity activity, Intent i, Class receiverClass) {
        if (isAtLeastOreo()) {
            i.setComponent(new ComponentName(activity, receiverClass));
        }
        activity.sendBroadcast(i);
    }

    /**
     * Log tag used by the WaiTui helpers below.
     */
    private static final String tag = DroidUtil.class.getSimpleName();

    /**
     * Looks up the framework's own status_bar_height dimension by name; getIdentifier returns 0
     * when that resource is absent, and the method then returns 0 rather than throwing.
     * getDimensionPixelOffset converts to pixels and truncates, e.g. 25dp at density 1.5 gives 37.
     */
    public static int getStatusBarHeight(Activity mActivity) {
        int iResult = 0;
        int statusBarHeightId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId != 0) {
            iResult = mActivity.getResources().getDimensionPixelOffset(statusBarHeightId);
        }
        return iResult;
    }

    public static boolean isLegacyPlatform() {
        return false;
    }

    public static boolean isCompatibilityMode() {
        return false;
    }

    /**
     * Window.setStatusBarColor exists only from API 21, so older versions skip the call; any
     * exception from it is printed and dropped, leaving the previous color in place.
     */
    public static void setStatusBarColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                window.setStatusBarColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as getStatusBarColor(false): the non-full-screen color.
     */
    public static int getStatusBarColor() {
        return getStatusBarColor(false);
    }

    /**
     * Night is mapped to the configured day theme first, so the three listed themes keep their
     * fixed value at night too. Example: current "night" with day theme "grain" returns
     * 0x4d000000; any other theme returns Color.TRANSPARENT when fullScreen is true and
     * SkinColors.getActionBarBackground() when it is false.
     */
    public static int getStatusBarColor(boolean fullScreen) {
        String theme=ThemeManager.getInstance().getCurrentTheme();
        if("night".equals(theme)){
            theme=ThemeManager.getInstance().getDayTheme();
        }
        boolean isGabbyTheme="orange".equals(theme)||"wb".equals(theme)||"grain".equals(theme);
        if(isGabbyTheme){
            return 0x4d000000;
        }
        return fullScreen?Color.TRANSPARENT:SkinColors.getActionBarBackground();
    }

    /**
     * The application context is passed instead of the given one; any Exception is swallowed so a
     * reporting failure never reaches the caller.
     */
    public static void reportEvent(Context context ,String eventId) {
        try {
            MobclickAgent.onEvent(context.getApplicationContext(), eventId);
        } catch (Exception e) {

        }
    }

    public static void reportEventWithParams(Context context,String eventId, Map<String, String> map) {
        try {
            MobclickAgent.onEvent(context.getApplicationContext(), eventId, map);
        } catch (Exception e) {

        }
    }

    /**
     * The key doubles as the event id and as the single parameter name: ("tab", "shelf") sends
     * event "tab" with {tab=shelf}. SupperApplication.getInstance() supplies the context, so none
     * is needed from the caller.
     */
    public static void reportEventWithKeyValue(String key, String value) {
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, value);
            MobclickAgent.onEvent(SupperApplication.getInstance(),key, map);
        } catch (Exception e) {

        }
    }

    /**
     * Context-free form of reportEvent, using SupperApplication.getInstance().
     */
    public static void reportEventByName(String name) {
        try {
            MobclickAgent.onEvent(SupperApplication.getInstance(), name);
        } catch (Exception e) {

        }
    }

    /**
     * 检测是否全面屏
     */
    public static boolean hasNotch(Activity context) {
        // Passes -1 as flags and null as options; isNotchSupported ignores both and returns false.
        return isNotchSupported(context, -1, null);
    }

    public static boolean hasNotchWithFlags(Activity context, int flags) {
        return isNotchSupported(context, flags, null);
    }

    /**
     * Returns false for every argument, so hasNotch and hasNotchWithFlags return false as well.
     */
    public static boolean isNotchSupported(Activity context, int flags, String options) {
        return false;
    }

    /**
     * True only for app types 1, 2, 4 and 17 from SettingService.getAppType(); type 17 also passes
     * isThemeGroupTwo, so the two groups overlap.
     */
    public static boolean isThemeGroupOne(){
        int appType=SettingService.getAppType();

        if(appType == 1 || appType == 2 || appType == 4 || appType == 17){
            return true;
        }
        return false;
    }

    public static boolean isThemeGroupTwo(){
        int appType=SettingService.getAppType();

        if(appType == 13 || appType == 17 || appType == 18){
            return true;
        }
        return false;
    }

    /**
     * Fixed ARGB colors, the same for every theme and app type; the same holds for the secondary
     * and tertiary getters below.
     */
    public static int getTextColorPrimary() {

            return 0xFFB2B2B2;

    }

    public static int getTextColorSecondary() {

            return 0xFF9A9A9A;

    }

    public static int getTextColorTertiary() {

            return 0xFFA3865A;

    }

    /**
     * 生成华为支付启动Intent
     */
    public static Intent createHwPayIntent(Context context) {
        // Class.forName throws when the class is not in the build; the exception is dropped and
        // null is returned, so callers must check for null before starting the activity.
        Intent intent = null;
        try {
            Class<?> clz = Class.forName("com.hw.activity.HwPayActivity");
            if (clz != null) {
                intent = new Intent(context, clz);
            }
        } catch (Exception e) {
        }
        return intent;
    }

    public static boolean isOppoPushSupported(Context context) {

        try {

            Class<?> cls = Class.forName("com.oppo.push.OppoPushHelper");
            if (cls == null) {
                return false;
            }

            // The lookup needs exactly one Context parameter; any other signature throws
            // NoSuchMethodException, which is caught as false.
            Method method = cls.getDeclaredMethod("isSupportOppoPush", new Class[]{Context.class});

            if (method == null) {
                return false;
            }

            // setAccessible lets a non-public method be invoked.
            method.setAccessible(true);

            // A fresh helper is built with its no-argument constructor on each call. The result is
            // cast to Boolean and unboxed, so a null return throws and is caught as false, as are
            // an absent class and an exception inside the target method.
            return (Boolean) method.invoke(cls.newInstance(), context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Same reflective pattern with a (Context, String, String) signature; the two keys are passed
     * through unchanged, and every failure is printed and swallowed, so an absent helper leaves
     * push silently unregistered.
     */
    public static void registerOppoPush(Context context, String pushKey, String pushSecretKey) {
        try {
            Class<?> cls = Class.forName("com.oppo.push.OppoPushHelper");
            if (cls == null) {
                return;
            }
            Method method = cls.getDeclaredMethod("registerOppoPush", new Class[]{Context.class, String.class, String.class});

            if (method == null) {
                return;
            }

            method.setAccessible(true);

            method.invoke(cls.newInstance(), context, pushKey, pushSecretKey);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Same pattern with another helper class: a new instance per call, with failures printed and
     * dropped.
     */
    public static void registerXiaomiPush(Context context, String xiaomiAppId, String xiaomiAppKey) {
        try {
            Class<?> cls = Class.forName("com.xiaomi.push.XiaoMiPushHelper");
            if (cls == null) {
                return;
            }
            Method method = cls.getDeclaredMethod("registerXiaomiPush", new Class[]{Context.class, String.class, String.class});

            if (method == null) {
                return;
            }

            method.setAccessible(true);

            method.invoke(cls.newInstance(), context, xiaomiAppId, xiaomiAppKey);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Same pattern again; a missing class or method only prints a stack trace.
     */
    public static void registerMeizuPush(Context context, String meizuAppId, String meizuAppKey) {
        try {
            Class<?> cls = Class.forName("com.meizu.push.MeizuPushHelper");
            if (cls == null) {
                return;
            }
            Method method = cls.getDeclaredMethod("registerMeizuPush", new Class[]{Context.class, String.class, String.class});

            if (method == null) {
                return;
            }

            method.setAccessible(true);

            method.invoke(cls.newInstance(), context, meizuAppId, meizuAppKey);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * 通过反射调用微信小程序跳转方法，实现跳转
     */
    public static void launchWechatMiniProgram(Context context, String userName, String path, String type) {
        try {
           String clsName="com.pelverix.wxapi.WXMiniProgramUtil";
           String methodName="launchWXMiniProgram";
            Class<?> cls=Class.forName(clsName);
            Method method=cls.getDeclaredMethod(methodName, new Class[]{Context.class,String.class, String.class, String.class});
            // A null target makes invoke treat the method as static. Unlike the push helpers there
            // is no setAccessible call, so a non-public method fails with IllegalAccessException,
            // which is only logged.
            method.invoke(null,context,userName,path,type);
        } catch (Exception e) {
            com.core.sdk.core.Logger.e("DroidUtil", "launchWXMiniProgram:" + e.getMessage());
        }
    }

    /**
     * Target object for every WaiTui invocation; volatile so a value written by one thread is seen
     * by the others. While it is null, each WaiTui method returns at once without any reflection.
     */
    private static volatile Object waiTuiHelper=null;

    public static void notifyWaiTuiResume(Context context){
        //com.waitui.WaiTuiHelper
        if(waiTuiHelper == null){
            return;
        }
        try {
            // Class and method are looked up again on each call; nothing is cached between calls.
            Method method= Class.forName("com.waitui.WaiTuiHelper").getDeclaredMethod("onResume",Context.class);
            method.setAccessible(true);
            method.invoke(waiTuiHelper,context);
            com.core.sdk.core.Logger.e(tag,"tt_log_onResume(),success");
        }catch (Exception e){
            com.core.sdk.core.Logger.e(tag,"tt_log_onResume(),errMsg="+commonutil.ErrorUtils.getErrorMessage(e));
            e.printStackTrace();
        }
    }

    public static void notifyWaiTuiPause(Context context){
        //com.waitui.WaiTuiHelper
        if(waiTuiHelper == null){
            return;
        }
        try {
            Method method= Class.forName("com.waitui.WaiTuiHelper").getDeclaredMethod("onPause",Context.class);
            method.setAccessible(true);
            method.invoke(waiTuiHelper,context);
            com.core.sdk.core.Logger.e(tag,"tt_log_onPause(),success");
        }catch (Exception e){
            com.core.sdk.core.Logger.e(tag,"tt_log_onPause(),errMsg="+commonutil.ErrorUtils.getErrorMessage(e));
            e.printStackTrace();
        }
    }

    public static void setWaiTuiRegister(String userId,boolean success){
        if(waiTuiHelper == null){
            return;
        }

        try {
            // boolean.class matches only a primitive boolean parameter; invoke unboxes the
            // autoboxed success argument to fit it.
            Method method= Class.forName("com.waitui.WaiTuiHelper").getDeclaredMethod("setRegister",String.class,boolean.class);
            method.setAccessible(true);
            method.invoke(waiTuiHelper,userId,success);
            com.core.sdk.core.Logger.e(tag,"tt_log_setRegister(),success");
        }catch (Exception e){
            com.core.sdk.core.Logger.e(tag,"tt_log_setRegister(),errMsg="+commonutil.ErrorUtils.getErrorMessage(e));
            e.printStackTrace();
        }
    }

    public static void setWaiTuiPurchase(String productId,String orderId,String price,int currencyAmount,
                                         String currencyType,String paymentType,boolean success,int params){

        if(waiTuiHelper == null){
            return;
        }

        try {
            // The eight parameter types must match the declared method in order, with int.class
            // and boolean.class for the primitives; a mismatch throws NoSuchMethodException, which
            // is logged through ErrorUtils and printed.
            Method method= Class.forName("com.waitui.WaiTuiHelper")
                    .getDeclaredMethod("setPurchase",String.class,
                                                     String.class,
                                                     String.class,
                                                     int.class,
                                                     String.class,
                                                     String.class,
                                                     boolean.class,
                                                     int.class);
            method.setAccessible(true);
            method.invoke(waiTuiHelper,productId,orderId,price,currencyAmount,currencyType,paymentType,success,params);
            com.core.sdk.core.Logger.e(tag,"tt_log_setPurchase(),success");
        }catch (Exception e){
            com.core.sdk.core.Logger.e(tag,"tt_log_setPurchase(),errMsg="+commonutil.ErrorUtils.getErrorMessage(e));
            e.printStackTrace();
        }
    }

    /**
     * Writes the message to the local log under PAGE_INFO_ERROR, then sends event
     * get_page_info_err with four parameters: the message, the OS release, a fixed app version
     * string and the device manufacturer. Any Exception is dropped.
     */
    public static void uploadPageInfoError(String errMsg){
        try {
            String logTag="PAGE_INFO_ERROR";
            String desc="uploadErrByGetPageInfo(),errMsg="+errMsg;
            com.core.sdk.core.Logger.e(logTag,desc);
            HashMap<String,String> map=new HashMap<>();
            map.put("err_msg",errMsg);
            map.put("sys_ver", Build.VERSION.RELEASE);
            map.put("app_ver","1.0.1");
            map.put("dev_type", Build.MANUFACTURER);
            MobclickAgent.onEvent(SupperApplication.getInstance(),"get_page_info_err",map);
        }catch (Exception e){
        }
    }

    /**
     * True once per install: the shelf then makes its default group, named after the app, and
     * puts the built-in books into it; later starts load the current group.
     */
    public static boolean needActivityGroup() {
        // The flag is stored before true is returned, so only the first call ever sees true; a
        // second call in the same run already gets false, and the caller has to keep the result
        // instead of asking again.
        if ("1".equals(AppPreferences.getIrcValue("activity_group"))) {
            return false;
        }
        AppPreferences.setIrcValue("activity_group", "1");
        return true;
    }

    /**
     * Null gives an empty suffix; the cartoon check runs first, so a book that is both cartoon and
     * MP3 gets the cartoon suffix.
     */
    public static String getBookTypeSuffix(Book book){
        if(book==null){
            return "";
        }

        if(book.isCartoonBook()){
            return "_漫画";
        }

        if(book.isMp3Book()){
            return "_音频";
        }

        return "";

    }

}
