/*
 * Runs the Wi-Fi file server as an Android service for as long as the service lives, and reports
 * the server's state as app events. An activity calls the static start with a FileEventListener.
 * That listener is stored in a static field before the service starts, because doCreate builds the
 * server and attaches it. Server start and stop reports go from the HttpServer.StatusListener to
 * notifyStatus, which posts the on/off state and the http URL to a scope chosen from the calling
 * screen. stop and doDestroy detach the listener and stop the server.
 */
package com.pelverix.nanohttpd;

import commonutil.NetworkUtil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseService;
import com.core.sdk.core.EventScope;
import com.pelverix.activity.BookReadChoiceFontActivity;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.service.SettingService;
import com.pelverix.util.ActivityHelper;

import java.util.HashMap;

/**
 * 接收上传文件服务
 */

public class WifiUploadService extends BaseService {

    private WifiFileServer server = null;
    /**
     * Static, so getServerUrl builds the URL from the address found by the last startServer call.
     */
    private static String localIp;
    private HttpServer.StatusListener statusListener;
    /**
     * Set by start from the caller's class, and read by notifyStatus to pick the event scope.
     */
    private static boolean isMainActivity = true;
    /**
     * Passed from start to the server created in startServer; cleared by stop and by doDestroy.
     */
    private static FileEventListener fileListener;

    public WifiUploadService() {
        super();
        // Relays every start or stop the server reports to notifyStatus.
        statusListener = new HttpServer.StatusListener() {

            @Override
            public void onStatusChanged(boolean started) {
                notifyStatus(started);

            }
        };
    }

    @Override
    protected void doCreate() {
        startServer();


        /**
         *启动前台服务
         */
        if (ActivityHelper.isAtLeastOreo()) {
            // On Oreo and later a service launched with startForegroundService must call
            // startForeground. So a low-importance channel named after the package is created, and
            // a notification built with no content is posted on it.
            String CHANNEL_ID = getApplicationInfo().packageName;
            String channelName = getApplicationInfo().packageName;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(channel);
            }
            Notification notification = builder.build();
            startForeground(48062, notification);
        }
    }



    //启动http服务
    private void startServer() {
        // The server listens on the device's current local address at port 15612, the same port
        // getServerUrl reports.
        try {
            localIp = getLocalIp();
            server = new WifiFileServer(localIp, 15612, getApplicationContext());
            server.setListener(fileListener);

            server.start(statusListener);

        } catch (Exception e) {
            // Any failure here is reported as started=false and leaves server null.
            server.stop();
            server = null;
            notifyStatus(false);
        }
    }

    @Override
    protected void doDestroy() {
        // The listener is removed from the server before it stops, and the static copy is cleared
        // too, so a later start must supply a new one.
        if (server != null) {
            server.setListener(null);
            server.stop();
        }
        fileListener = null;
        server = null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request after the first re-sends started=true while the server runs; a
        // stopped or absent server sends nothing here.
        int result = super.onStartCommand(intent, flags, startId);
        if (server != null) {
            boolean isRunning = server.isRunning();
            if (isRunning) {
                notifyStatus(isRunning);
            }
        }
        return result;
    }

    /**
     * 通知上传分享服务状态
     */
    private void notifyStatus(Boolean started) {
        // Events go to BookShelfFragment's scope when start was called from MainActivity, and to
        // BookReadChoiceFontActivity's otherwise. The extras carry started as "true" or "false"
        // plus the server URL.
        Class findLocationClasz = BookShelfFragment.class;
        if (!isMainActivity) findLocationClasz = BookReadChoiceFontActivity.class;
        EventScope eventScope = findLocation(findLocationClasz);
        AppEvent event = new AppEvent(eventScope, SettingService.WHAT_WIFI_SERVER_STATUS);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("started", started.toString());
        hashMap.put("url", getServerUrl());
        event.setExtra(hashMap);
        sendEvent(event);
    }


    private String getServerUrl() {
        return "http://" + localIp + ":" + 15612;
    }


    public String getLocalIp() {
        return NetworkUtil.getLocalIpAddress(this);
    }


    /**
     * 供Activity调用，启动wifi传书服务
     */
    public static void start(FileEventListener listener, Context context) {
        // A null listener means the service is not started at all.
        if (listener == null) {
            return;
        }
        // Compared by the caller's simple class name only.
        if (context.getClass().getSimpleName().equals("MainActivity")) {
            isMainActivity = true;
        } else {
            isMainActivity = false;
        }

        fileListener = listener;
        Intent service = new Intent(context, WifiUploadService.class);

        // Oreo and later need startForegroundService, which doCreate matches with its
        // startForeground call.
        if (ActivityHelper.isAtLeastOreo()) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    /**
     * 供Activity调用，停止wifi传书服务
     */
    public static void stop(Context context) {
        Intent service = new Intent(context, WifiUploadService.class);
        // The static listener is cleared after stopService.
        context.stopService(service);

        fileListener = null;
    }


}
