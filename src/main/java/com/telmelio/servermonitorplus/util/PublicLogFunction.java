/*
 * Reads the first log row DataBaseAdapter returns for a site and wraps it in a LogInfo.
 */
package com.telmelio.servermonitorplus.util;

import android.database.Cursor;

import com.telmelio.servermonitorplus.provider.DataBaseAdapter;
import com.telmelio.servermonitorplus.provider.LogInfo;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class PublicLogFunction {


    /**
     * Returns null when the cursor is null, empty, or LogInfo construction throws; the cursor is
     * closed in each of these cases.
     */
    public static LogInfo getLatestLogInfo(final int siteId, DataBaseAdapter dataBaseAdapter){

        Cursor logCursor = dataBaseAdapter.getLogBySiteId(siteId);
        LogInfo logCursorInfo = null;

        try{
            if (logCursor != null && logCursor.moveToFirst()) {
                logCursorInfo = new LogInfo(logCursor);
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (logCursor != null) {
                logCursor.close();
            }
        }
        return logCursorInfo;
    }





}
