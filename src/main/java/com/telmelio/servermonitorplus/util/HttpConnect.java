package com.telmelio.servermonitorplus.util;

import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.LogInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnect {

    /**
     * Sends a GET to the address and returns the HTTP response code, or 0 when no attempt got a
     * response. An address without a scheme gets "http://". timeout is in milliseconds and is used
     * for connecting and for reading. Each failed attempt stores its error text as a log row with
     * site id 0 at createTime, and with reTry above 1 the request is tried again, reTry - 1 more
     * times.
     */
    public static int TestUrl(String url, int timeout, int reTry, ServerMonitorPlus serverMonitor,
                              long createTime) {
        int status = 0;
        HttpURLConnection connection = null;
        try {
            String address = url;
            if (!address.contains("://")) {
                address = ServerMonitorPlus.urlHeader + address;
            }
            // An https address gives an HttpsURLConnection.
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("GET");
            status = connection.getResponseCode();
            Log.d("HttpConnect", url + " returned " + status);
        } catch (Exception e) {
            Log.e("HttpConnect", url + ": " + e.getMessage());
            LogInfo logInfo = new LogInfo(0, 0, "", 0, 0, createTime, "" + e.getMessage(), 0, "", 0);
            PublicFunction.setLog(serverMonitor, createTime, logInfo);
            if (reTry > 1) {
                status = TestUrl(url, timeout, reTry - 1, serverMonitor, createTime);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return status;
    }
}
