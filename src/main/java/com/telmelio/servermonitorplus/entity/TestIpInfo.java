package com.telmelio.servermonitorplus.entity;

/**
 * The report server's reply to a connection test; Gson fills status from the JSON key "status".
 */
public class TestIpInfo {

    private String status;

    public String getStatus() {
        return status;
    }
}
