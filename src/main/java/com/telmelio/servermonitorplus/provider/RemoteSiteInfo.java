package com.telmelio.servermonitorplus.provider;

/**
 * One site as the remote-add web page sends and receives it in JSON. The field names are the JSON
 * keys.
 */
public class RemoteSiteInfo {
    private int siteId;
    private String siteName;
    private String siteAddress;
    private int port;
    private String statusCodes;

    public RemoteSiteInfo(int siteId, String siteName, String siteAddress, int port, String statusCodes) {
        this.siteId = siteId;
        this.siteName = siteName;
        this.siteAddress = siteAddress;
        this.port = port;
        this.statusCodes = statusCodes;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSiteAddress() {
        return siteAddress;
    }

    public int getPort() {
        return port;
    }

    public String getStatusCodes() {
        return statusCodes;
    }
}
