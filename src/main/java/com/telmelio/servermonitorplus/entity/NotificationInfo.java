/*
 * Holds the three strings a notification needs, a ringtone, a body text and a title, behind plain
 * getters and setters. It implements Serializable, so a whole instance can be written out and read
 * back with Java serialization.
 */
package com.telmelio.servermonitorplus.entity;

import java.io.Serializable;

public class NotificationInfo implements Serializable {

    private String mRingtone;
    private String mNotificationContent;
    private String mNotificationTitle;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public NotificationInfo() {

    }

    /**
     * The arguments come in the order ringtone, content, title.
     */
    public NotificationInfo(String ringtone, String notificationContent, String notificationTitle) {
        this.mRingtone = ringtone;
        this.mNotificationContent = notificationContent;
        this.mNotificationTitle = notificationTitle;
    }

    public String getRingtone() {
        return mRingtone;
    }

    public void setRingtone(String ringtone) {
        this.mRingtone = ringtone;
    }

    public String getNotificationContent() {
        return mNotificationContent;
    }

    public void setNotificationContent(String notificationContent) {
        this.mNotificationContent = notificationContent;
    }

    public String getNotificationTitle() {
        return mNotificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.mNotificationTitle = notificationTitle;
    }
}
