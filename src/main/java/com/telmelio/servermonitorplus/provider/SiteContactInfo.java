package com.telmelio.servermonitorplus.provider;

/**
 * Holder for one site_contact row, the link between a site and a contact.
 */
public class SiteContactInfo {

    private int id;
    private int contact_id;
    private int site_id;
    private String other1;

    public SiteContactInfo(int id, int contact_id, int site_id, String other1) {
        this.id = id;
        this.contact_id = contact_id;
        this.site_id = site_id;
        this.other1 = other1;
    }

    public int getContact_id() {
        return contact_id;
    }

    public int getSite_id() {
        return site_id;
    }

    public String getOther1() {
        return other1;
    }
}
