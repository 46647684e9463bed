/*
 * Carries one site's display state as plain strings through setters and getters; the name, tile
 * text and title text start empty and the status starts unknown, so a partly filled result never
 * shows null for them.
 */
package com.telmelio.servermonitorplus.provider;

/**
 * The shown state of one site: its type ("server" or "website"), id as "#" + id, name, tile text
 * and status word ("normal", "warning", "false" or "unknown").
 */
public class StatusResult {

    private String siteType;
    private String siteId;
    private String siteName = "";
    private String statusString = "";
    private String normal = UpdateStatusAbstractProtocol.UNKNOWN;
    /**
     * Unlike most fields here it has no default, so it stays null until setIsTitle is called.
     */
    private String isTitle;
    private String titleInfo = "";

    public StatusResult() {
    }

    public String getSiteType() {
        return siteType;
    }

    public void setSiteType(String siteType) {
        this.siteType = siteType;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    /**
     * Returns the status word as a String, not a boolean, so any test of it has to compare
     * strings.
     */
    public String isNormal() {
        return normal;
    }

    public void setNormal(String normal) {
        this.normal = normal;
    }

    public String getIsTitle() {
        return isTitle;
    }

    public void setIsTitle(String isTitle) {
        this.isTitle = isTitle;
    }

    public String getTitleInfo() {
        return titleInfo;
    }

    public void setTitleInfo(String titleInfo) {
        this.titleInfo = titleInfo;
    }
}
