package com.norlavik.wifi;

import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Static checks for whether Bluetooth low energy scanning is possible on this device.
 */
public class BluetoothFeatures {

    private static boolean hasBleFeature(PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * calculate, if the device hardware supports bluetooth low energy
     *
     * @param packageManager -
     * @return boolean, if supported
     */
    public static boolean isBleSupported(PackageManager packageManager) {
        return hasBleFeature(packageManager);
    }

    /**
     * Calculate, if device hardware supports bluetooth low energy and is running lollipop or higher.
     *
     * @param packageManager
     * @return boolean on supported or not
     */
    public static boolean isBleSupportedOnLollipop(PackageManager packageManager) {
        // Requires both the BLE system feature and API level 21 or higher.
        return hasBleFeature(packageManager) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
