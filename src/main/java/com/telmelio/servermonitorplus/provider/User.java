package com.telmelio.servermonitorplus.provider;

/**
 * FTP or SSH credentials stored as JSON in a site's protocol identity. The field names are the
 * JSON keys.
 */
public class User {
    private String server_username;
    private String server_password;

    public User() {
    }

    public String getServer_username() {
        return server_username;
    }

    public void setServer_username(String server_username) {
        this.server_username = server_username;
    }

    public String getServer_password() {
        return server_password;
    }

    public void setServer_password(String server_password) {
        this.server_password = server_password;
    }
}
