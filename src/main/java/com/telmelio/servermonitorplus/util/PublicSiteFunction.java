/*
 * Helpers for site status: mapping status strings to codes and codes to labels, formatting
 * durations, choosing the polling interval, loading a site row, and judging and recording a site's
 * status. getCurrentStatusCode hands a log entry to the protocol chosen by port type and maps its
 * answer to a code. updateSiteStatus then compares that code with the stored status, updates the
 * site row and returns how long the status has lasted.
 */
package com.telmelio.servermonitorplus.util;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.ProtocolFactory;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.UpdateStatusAbstractProtocol;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class PublicSiteFunction {

    /**
     * Maps unknown, normal and false to 0, 1 and 2; any other string, null included, gives -1.
     */
    public static int judgeStatusCode(String currentStatus) {

        int currentStatusCode = -1;

        if ("unknown".equals(currentStatus)) {
            currentStatusCode = 0;
        } else if ("normal".equals(currentStatus)) {
            currentStatusCode = 1;
        } else if ("false".equals(currentStatus)) {
            currentStatusCode = 2;
        }
        return currentStatusCode;
    }

    /**
     * Reverse mapping for display; codes outside 0 to 2 give an empty string.
     */
    public static String judgeStatus(int statusCode) {
        String result = "";
        if (0 == statusCode) {
            result = "Unknown";
        } else if (1 == statusCode) {
            result = "Up";
        } else if (2 == statusCode) {
            result = "Down";
        }
        return result;
    }

    /**
     * Truncates to whole minutes: 90061000 ms is 1501 minutes, which is 1 day, 1 hour and 1
     * minute, formatted as 1Days 01:01, while under a day only hh:mm appears.
     */
    public static String getDuration(long duration) {
        String mDuration;
        int totalMinutes = (int) (duration / 1000 / 60);
        int days = totalMinutes / (60 * 24);
        int hours = totalMinutes % (60 * 24) / 60;
        int minutes = totalMinutes % 60;

        if (days == 0) {
            mDuration = String.format("%1$02d:%2$02d", hours, minutes);
        } else {
            mDuration = String.format("%1$dDays %2$02d:%3$02d", days, hours, minutes);
        }
        return mDuration;

    }

    /**
     * Returns the smallest of the three priority intervals in milliseconds, with defaults of 120,
     * 300 and 600 seconds, so unset preferences give 120000.
     */
    public static long getInterval(SharedPreferences prefs) {


        int h_p_interval = (prefs.getInt(
            "high_priority_request_status_interval_data", 120)) * 1000;
        int n_p_interval = (prefs.getInt(
            "normal_priority_request_status_interval_data", 300)) * 1000;
        int l_p_interval = (prefs.getInt(
            "low_priority_request_status_interval_data", 600)) * 1000;
        long interval = h_p_interval;

        if (n_p_interval <= interval) {
            interval = n_p_interval;
        }

        if (l_p_interval <= interval) {
            interval = l_p_interval;
        }
        return interval;
    }

    /**
     * Reads the site row by ID and closes the cursor before returning.
     */
    public static SiteInfo getLatestSiteInfo(final int site_id, ServerMonitorPlus appContext) {

        Cursor siteCursor = appContext.mDateBaseAdapter.getSiteById(site_id);
        // A site that does not exist gives null.
        SiteInfo siteInfo = siteCursor.moveToFirst() ? new SiteInfo(siteCursor) : null;
        siteCursor.close();
        return siteInfo;
    }

    /**
     * The protocol for portType judges the status from the log entry and warning timeout, and its
     * string is mapped through judgeStatusCode, so an unrecognised answer gives -1.
     */
    public static int getCurrentStatusCode(final String portType,
                                           LogInfo logInfo,
                                           SiteInfo siteInfo,
                                           int waring_out_time){

        UpdateStatusAbstractProtocol protocol = ProtocolFactory
            .getProtocolEntity(portType);
        String status = protocol.checkStatusByLogInfo(logInfo, siteInfo, waring_out_time);

        return judgeStatusCode(status);
    }

    public static long updateSiteStatus(SiteInfo siteInfo,
                                          int currentStatusCode,
                                          long currentRequestTime,
                                          long interval,
                                          ServerMonitorPlus appContext){

        long duration = 0;
        long preRequestTime = siteInfo.getLast_request_start_time();
        int beforeStatusCode = siteInfo.getLast_status();
        long beforeDurationTime = siteInfo.getStatus_start_time();

        // The limit is 1000 * interval * 1.5, so an interval of 120 allows 180000 ms. Past it the
        // stored status counts as stale: an unknown status that stays unknown keeps its start time
        // and returns its running duration, while any other case resets the stored status to 0
        // with a new start time and returns 0.
        if (currentRequestTime - preRequestTime > (1000 * interval * 1.5)) {

            if (beforeStatusCode == 0 && currentStatusCode == 0) {
                appContext.mDateBaseAdapter.updateSiteById(siteInfo.getId(),
                    currentRequestTime);
                duration = currentRequestTime - beforeDurationTime;

            } else {
                appContext.mDateBaseAdapter.updateSiteById(siteInfo.getId(),
                    currentRequestTime,
                    0,
                    currentRequestTime);
            }

        } else {

            // last request lies within 1.5 intervals
            if (currentStatusCode == beforeStatusCode) {
                // An unchanged status updates only the request time and returns now minus the
                // status start time; a changed status stores the new code with a start time of now
                // and returns 0.
                appContext.mDateBaseAdapter.updateSiteById(siteInfo.getId(),
                    currentRequestTime);
                duration = currentRequestTime - beforeDurationTime;
            } else { // status changed
                appContext.mDateBaseAdapter.updateSiteById(siteInfo.getId(),
                    currentRequestTime,
                    currentStatusCode,
                    currentRequestTime);
            }
        }

        return duration;
    }

}
