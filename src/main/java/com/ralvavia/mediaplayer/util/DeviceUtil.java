/*
 * Answers questions about this device by integer code. getDeviceInfo reads build constants, the
 * active network, the Wi-Fi connection or the network interfaces, depending on the code, and
 * returns null for codes it has no case for. getDeviceId makes a random id on the first call and
 * keeps it in a private preferences file. Every later call returns that same id.
 */
package com.ralvavia.mediaplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * Identity and platform facts of this device, by the codes that MainUtil.getDeviceInfo passes.
 */
public class DeviceUtil {

    /**
     * Only these seven codes have a case in getDeviceInfo; any other int returns null.
     */
    public static final int DEVICE_NAME     = 5;
    public static final int MANUFACTURER    = 7;
    public static final int MODEL           = 17;
    public static final int NETWORK_STATUS  = 20;
    public static final int NETWORK_TYPE    = 21;
    public static final int IP_ADDRESS      = 22;
    public static final int MAC_ADDRESS     = 24;

    /**
     * Private preferences file holding only the generated id.
     */
    private static final String PREFS_NAME    = "device";
    private static final String PREFS_ID_KEY  = "deviceId";

    /**
     * A random id made on first use and kept in the app's own preferences, so it stays the same
     * for the life of this install.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null means no id has been made yet, since the file starts empty.
        String deviceId = sharedPreferences.getString(PREFS_ID_KEY, null);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a later call in the same process reads this id.
            sharedPreferences.edit().putString(PREFS_ID_KEY, deviceId).apply();
        }

        return deviceId;
    }

    public static String getDeviceInfo(Context context, int code) {
        switch (code) {
            case DEVICE_NAME:
                return Build.DEVICE;
            case MODEL:
                return Build.MODEL;
            case MANUFACTURER:
                return Build.MANUFACTURER;
            case NETWORK_TYPE:
                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // Null when there is no active network.
                return (networkInfo != null) ? networkInfo.getTypeName() : null;
            case NETWORK_STATUS:
                // Comes from NetworkUtil.isNetworkAvailable, not from the active-network info used
                // for NETWORK_TYPE.
                return NetworkUtil.isNetworkAvailable(context) ? "connected" : "disconnected";
            case MAC_ADDRESS:
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Null when the Wi-Fi service or its connection info is absent.
                return (wifiManager != null && wifiManager.getConnectionInfo() != null) ? wifiManager.getConnectionInfo().getMacAddress() : null;
            case IP_ADDRESS:
                return getIpAddress();
            default:
                return null;
        }
    }

    /**
     * The first IPv4 address of an interface other than loopback.
     */
    private static String getIpAddress() {
        try {
            // Interfaces are checked in the order getNetworkInterfaces returns them, so with
            // several candidates the first one listed wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while listing is printed, and the method then returns null, the same
            // as when no address matches.
            e.printStackTrace();
        }
        return null;
    }
}
