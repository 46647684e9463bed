package com.telmelio.servermonitorplus.util;

import android.os.Build;

public class DeviceInfo {

    /**
     * The SDK level of the device, for example 16 for Jelly Bean.
     */
    public static int getSysVersion() {
        return Build.VERSION.SDK_INT;
    }
}
