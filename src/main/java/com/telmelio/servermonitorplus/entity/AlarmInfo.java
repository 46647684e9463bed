package com.telmelio.servermonitorplus.entity;

import java.io.Serializable;

/**
 * What AlarmClockActivity needs to ring for a site priority: the priority (3 high, 2 normal, 1
 * low), the message, the ringtone URI (null for silent), how long to ring in ms and how long to
 * mute in minutes. Sent as the "alarmInfo" extra.
 */
public class AlarmInfo implements Serializable {

    private int mPriority;
    private String mAlarmContent;
    private String mRingtone;
    private int mContinueRing;
    private int mMuteTime;

    public AlarmInfo() {

    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public String getAlarmContent() {
        return mAlarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.mAlarmContent = alarmContent;
    }

    public String getRingtone() {
        return mRingtone;
    }

    public void setRingtone(String ringtone) {
        this.mRingtone = ringtone;
    }

    public int getContinueRing() {
        return mContinueRing;
    }

    public void setContinueRing(int continueRing) {
        this.mContinueRing = continueRing;
    }

    public int getMuteTime() {
        return mMuteTime;
    }

    public void setMuteTime(int muteTime) {
        this.mMuteTime = muteTime;
    }
}
