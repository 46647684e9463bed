package com.telmelio.servermonitorplus.entity;

/**
 * One failed check as it is uploaded to the report server. Gson writes the fields under their own
 * names, so they are the upload's JSON keys.
 */
public class ErrorInfo {

    private int siteId;
    private String siteName;
    private String siteAddress;
    private boolean isServer;
    private int serverPort;
    private String statusCode;
    private String createTime;
    private long requestTime;
    private String logRecord;

    /**
     * createTime is the local time as "yyyy-MM-dd HH:mm:ss".
     */
    public ErrorInfo(int siteId, String siteName, String siteAddress, boolean isServer, int serverPort,
                     String statusCode, String createTime, long requestTime, String logRecord) {
        this.siteId = siteId;
        this.siteName = siteName;
        this.siteAddress = siteAddress;
        this.isServer = isServer;
        this.serverPort = serverPort;
        this.statusCode = statusCode;
        this.createTime = createTime;
        this.requestTime = requestTime;
        this.logRecord = logRecord;
    }
}
