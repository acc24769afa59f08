/*
 * Reports whether the active network is connected and finds a local IPv4 address by walking the
 * device's network interfaces. Both methods return a default, false or "", instead of failing.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvabex.modules.ModuleProvider;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state of the device.
 */
public class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the active network is connected. */
    public static boolean isInternetConnected() {
        Context context = ModuleProvider.get().getApplication();
        if (context == null) {
            return false;
        }
        // A missing context and a missing ConnectivityManager both count as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // When there is no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /** The first IPv4 address of an interface that is up and not loopback, or "" when none. */
    public static String getLocalNetworkIP() {
        try {
            // Interfaces are taken in the order the system lists them, and the first match wins.
            // getNetworkInterfaces can return null, which Collections.list turns into the
            // NullPointerException caught below.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are skipped, so a device with only IPv6 gets "".
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            LogUtils.W("getLocalNetworkIP: " + e);
        }
        return "";
    }
}
