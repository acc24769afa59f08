/*
 * A one-line pass-through that gives callers in utils the device identifier from PromoteUtils.
 */
package com.fenvabex.utils;

import com.fenvabex.libpromo.utils.PromoteUtils;

/**
 * Device identity.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /** The device identifier; hands on to {@link PromoteUtils#getDeviceIdentifiers()}. */
    public static String getDeviceIdentifiers() {
        return PromoteUtils.getDeviceIdentifiers();
    }
}
