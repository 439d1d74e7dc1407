/*
 * Answers connectivity questions from the system's active network: whether one is connected and
 * whether it is Wi-Fi or mobile, with getNetworkType folding those checks into a label. The local
 * IP address comes instead from walking the device's network interfaces, not from the connectivity
 * service.
 */
package commonutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Reads the active connection from the connectivity service.
 */
public class NetworkUtil {

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated as no network, so every check below then gives false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        // An active network that is not yet connected, such as one still connecting, counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isGPRS(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * "wifi", "mobile" or "none".
     */
    public static String getNetworkType(Context context) {
        if (isWifi(context)) {
            return "wifi";
        }
        // Any other connected type, such as Ethernet, also falls through to "none".
        return isGPRS(context) ? "mobile" : "none";
    }

    /**
     * The first non-loopback IPv4 address of the device, or null.
     */
    public static String getLocalIpAddress(Context context) {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                Enumeration<InetAddress> addrs = ifs.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    // IPv6 addresses are skipped; when several IPv4 addresses qualify, the order
                    // the interfaces are listed in decides which one is returned.
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no address qualifies or when listing the interfaces throws.
        return null;
    }
}
