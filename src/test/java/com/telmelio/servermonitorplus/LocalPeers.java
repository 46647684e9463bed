package com.telmelio.servermonitorplus;

import android.content.ContentValues;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.provider.DataBaseAdapter;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Shared test helpers: the app's database and a local HTTP peer on 127.0.0.1. */
public final class LocalPeers {

    private LocalPeers() {
    }

    public static ServerMonitorPlus app() {
        return (ServerMonitorPlus) RuntimeEnvironment.getApplication();
    }

    public static DataBaseAdapter db() {
        return app().mDateBaseAdapter;
    }

    /** An HTTP server on 127.0.0.1 (free port) that answers every request with the given code. */
    public static HttpServer http(final int code) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points a site row at another address, port and protocol. */
    public static void pointSite(int siteId, String address, int port, String portType) {
        ContentValues values = new ContentValues();
        values.put("site_address", address);
        values.put("server_port", port);
        values.put("port_type", portType);
        db().getSQLiteDatabase().update("site", values, "_id=?", new String[]{String.valueOf(siteId)});
    }
}
