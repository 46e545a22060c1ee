/*
 * Classifies the device's current connection and validates IP address and port strings.
 * getNetworkTypeName and isWifiConnected both read the active NetworkInfo from ConnectivityManager
 * through one helper and map its type and mobile subtype to a ConnectStatus. The nested broadcast
 * receiver does the same mapping but pushes the result to the static listener list instead of
 * returning it. The address and port checks are pure string tests with no network access.
 */
package com.mivotra.dejavu.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkUtil {

    /**
     * True if the string passes either format check; null fails both.
     */
    public static boolean isValidIpAddress(String ipAddress) {
        return isIpv4Address(ipAddress) || isIpv6Address(ipAddress);
    }

    public static boolean isIpv4Address(String ipAddress) {
        if (ipAddress == null) {
            return false;
        }

        String ipv4Regex = "^(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)$";
        return ipAddress.matches(ipv4Regex);
    }

    public static boolean isIpv6Address(String ipAddress) {
        if (ipAddress == null) {
            return false;
        }

        // Only the full eight-group form is accepted, with one to four hex digits per group:
        // "fe80:0:0:0:0:0:0:1" matches, while compressed "::1" and forms with an embedded IPv4
        // part do not.
        String ipv6Regex = "^[0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4}){7}$";
        return ipAddress.matches(ipv6Regex);
    }

    public static boolean isValidPort(String portStr) {
        if (portStr == null || portStr.isEmpty()) {
            return false;
        }

        try {
            // parseInt accepts a leading sign, so "+80" is valid and "-1" fails the range check; a
            // number too big for int, like "99999999999", throws and gives false.
            int port = Integer.parseInt(portStr);
            return port >= 0 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * getNetworkTypeName returns these by name through String.valueOf, so renaming a value changes
     * the strings that reach the logs.
     */
    public enum ConnectStatus {
        NO_NETWORK, WIFI, MOBILE, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_UNKNOWN, OTHER, NOT_CONNECTED
    }

    public interface NetConnChangedListener {
        public void onConnectStatusChanged(ConnectStatus newConnectStatus);
    }

    private static List<NetConnChangedListener> listeners;

    static {
        new ConnectivityReceiver();
        listeners = new ArrayList<>();
    }

    private static void notifyListeners(ConnectStatus newConnectStatus) {
        // The size is read once before the loop, so a listener added during a pass is first called
        // on the next change; listeners run on the calling thread in list order.
        int size = listeners.size();
        if (size == 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            listeners.get(i).onConnectStatusChanged(newConnectStatus);
        }
    }

    /**
     * Throws IllegalArgumentException, not NullPointerException, with the given message.
     */
    private static void requireNonNull(Object o, String message) {
        if (o == null)
            throw new IllegalArgumentException(message);
    }

    /**
     * Returns null when there is no active network; each caller checks for that.
     */
    private static NetworkInfo getActiveNetworkInfo2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Returns a ConnectStatus name: NO_NETWORK with no active network, NOT_CONNECTED when one
     * exists but is not connected, WIFI, OTHER for any other connected type, and for mobile a
     * generation picked from the subtype, e.g. NETWORK_TYPE_LTE gives "MOBILE_4G" and
     * NETWORK_TYPE_EDGE gives "MOBILE_2G".
     */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info == null) {
            return String.valueOf(ConnectStatus.NO_NETWORK);
        }

        if (info.isConnected()) {
            int type = info.getType();
            if (ConnectivityManager.TYPE_WIFI == type) {
                return String.valueOf(ConnectStatus.WIFI);
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {
                // Subtypes in none of the three lists, such as newer radio types, fall back to
                // plain "MOBILE".
                int subType = info.getSubtype();
                if (TelephonyManager.NETWORK_TYPE_GPRS == subType
                        || TelephonyManager.NETWORK_TYPE_GSM == subType
                        || TelephonyManager.NETWORK_TYPE_EDGE == subType
                        || TelephonyManager.NETWORK_TYPE_CDMA == subType
                        || TelephonyManager.NETWORK_TYPE_1xRTT == subType
                        || TelephonyManager.NETWORK_TYPE_IDEN == subType)
                    return String.valueOf(ConnectStatus.MOBILE_2G);
                else if (TelephonyManager.NETWORK_TYPE_UMTS == subType
                        || TelephonyManager.NETWORK_TYPE_HSDPA == subType
                        || TelephonyManager.NETWORK_TYPE_HSPA == subType
                        || TelephonyManager.NETWORK_TYPE_HSUPA == subType
                        || TelephonyManager.NETWORK_TYPE_EVDO_A == subType
                        || TelephonyManager.NETWORK_TYPE_EVDO_0 == subType
                        || TelephonyManager.NETWORK_TYPE_EVDO_B == subType
                        || TelephonyManager.NETWORK_TYPE_EHRPD == subType
                        || TelephonyManager.NETWORK_TYPE_HSPAP == subType
                        || TelephonyManager.NETWORK_TYPE_TD_SCDMA == subType
                )
                    return String.valueOf(ConnectStatus.MOBILE_3G);
                else if (TelephonyManager.NETWORK_TYPE_LTE == subType
                        || TelephonyManager.NETWORK_TYPE_IWLAN == subType)
                    return String.valueOf(ConnectStatus.MOBILE_4G);
                else
                    return String.valueOf(ConnectStatus.MOBILE);
            }

            return String.valueOf(ConnectStatus.OTHER);
        } else {
            return String.valueOf(ConnectStatus.NOT_CONNECTED);
        }

    }

    public static boolean isWifiConnected(Context context) {
        // A null context fails fast with IllegalArgumentException before getSystemService is
        // reached.
        requireNonNull(context, "context == null");
        NetworkInfo info = getActiveNetworkInfo2(context);

        // True only when the active network is Wi-Fi and connected.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static void logError(String message) {
        Log.e("NetUtil", message);
    }

    /**
     * Maps a connectivity broadcast to a ConnectStatus and notifies the listeners; the result is
     * neither returned nor stored.
     */
    private static final class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs at error level under the tag "NetUtil" on every broadcast.
            logError("onReceive");
            NetworkInfo info = getActiveNetworkInfo2(context);
            if (info == null) {
                notifyListeners(ConnectStatus.NO_NETWORK);
                return;
            }

            if (info.isConnected()) {
                int type = info.getType();
                if (ConnectivityManager.TYPE_WIFI == type) {
                    notifyListeners(ConnectStatus.WIFI);
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    // A mobile connection notifies twice: first MOBILE, then the generation below,
                    // where an unlisted subtype gives MOBILE_UNKNOWN rather than the MOBILE
                    // fallback used by getNetworkTypeName.
                    notifyListeners(ConnectStatus.MOBILE);
                    int subType = info.getSubtype();
                    if (TelephonyManager.NETWORK_TYPE_GPRS == subType
                            || TelephonyManager.NETWORK_TYPE_GSM == subType
                            || TelephonyManager.NETWORK_TYPE_EDGE == subType
                            || TelephonyManager.NETWORK_TYPE_CDMA == subType
                            || TelephonyManager.NETWORK_TYPE_1xRTT == subType
                            || TelephonyManager.NETWORK_TYPE_IDEN == subType)
                        notifyListeners(ConnectStatus.MOBILE_2G);
                    else if (TelephonyManager.NETWORK_TYPE_UMTS == subType
                            || TelephonyManager.NETWORK_TYPE_HSDPA == subType
                            || TelephonyManager.NETWORK_TYPE_HSPA == subType
                            || TelephonyManager.NETWORK_TYPE_HSUPA == subType
                            || TelephonyManager.NETWORK_TYPE_EVDO_A == subType
                            || TelephonyManager.NETWORK_TYPE_EVDO_0 == subType
                            || TelephonyManager.NETWORK_TYPE_EVDO_B == subType
                            || TelephonyManager.NETWORK_TYPE_EHRPD == subType
                            || TelephonyManager.NETWORK_TYPE_HSPAP == subType
                            || TelephonyManager.NETWORK_TYPE_TD_SCDMA == subType
                    )
                        notifyListeners(ConnectStatus.MOBILE_3G);
                    else if (TelephonyManager.NETWORK_TYPE_LTE == subType
                            || TelephonyManager.NETWORK_TYPE_IWLAN == subType)
                        notifyListeners(ConnectStatus.MOBILE_4G);
                    else
                        notifyListeners(ConnectStatus.MOBILE_UNKNOWN);
                } else {
                    notifyListeners(ConnectStatus.OTHER);
                }
            } else {
                notifyListeners(ConnectStatus.NOT_CONNECTED);
            }
        }
    }
}
