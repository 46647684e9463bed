package com.telmelio.servermonitorplus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks; neither shows a message.
 */
public class IsInternet {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvalible(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Same check as isNetworkAvalible.
     */
    public static boolean checkNetwork(Context context) {
        return isNetworkAvalible(context);
    }
}
