package com.telmelio.servermonitorplus.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.DataBaseAdapter;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.RemoteSiteInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PublicFunction {

    /**
     * Stores one check under its create time. One check may be written up to three times with the
     * same create time (the error text from ServerPing or HttpConnect with site id 0, then the
     * protocol, then the service), so the first write inserts the log row and later ones update
     * the row of that time that has this site or site 0: the codes and times are replaced,
     * log_record only by a non-empty text, and the site row gets the result and that row's
     * log_record. Sites checked in the same millisecond keep rows of their own.
     */
    public static synchronized void setLog(DataBaseAdapter dataBaseAdapter, long createTime, LogInfo logInfo) {
        if (logInfo == null) {
            return;
        }
        Cursor cursor = dataBaseAdapter.getSQLiteDatabase().rawQuery("SELECT _id, log_record FROM log"
                        + " WHERE create_time=? AND site_id IN (0, ?) ORDER BY site_id DESC",
                new String[]{String.valueOf(createTime), String.valueOf(logInfo.getSite_id())});
        if (!cursor.moveToFirst()) {
            cursor.close();
            // insertLog also writes the result into the site row.
            dataBaseAdapter.insertLog(logInfo);
            return;
        }
        String rowId = cursor.getString(0);
        String logRecord = TextUtils.isEmpty(logInfo.getLog_record()) ? cursor.getString(1) : logInfo.getLog_record();
        cursor.close();
        ContentValues values = new ContentValues();
        values.put(DataBaseAdapter.LogColumns.SITE_ID, logInfo.getSite_id());
        values.put(DataBaseAdapter.LogColumns.STATUS_CODE, logInfo.getStatus_code());
        values.put(DataBaseAdapter.LogColumns.REQUEST_TIME, logInfo.getRequest_time());
        values.put(DataBaseAdapter.LogColumns.REQUEST_COUNT, logInfo.getRequest_count());
        values.put(DataBaseAdapter.LogColumns.IS_SUCCESS, logInfo.getIs_success());
        values.put(DataBaseAdapter.LogColumns.LOG_RECORD, logRecord);
        dataBaseAdapter.getSQLiteDatabase().update("log", values, "_id=?", new String[]{rowId});
        if (logInfo.getSite_id() != 0) {
            dataBaseAdapter.updateSitesById(logInfo.getSite_id(), logInfo.getRequest_time(),
                    createTime, logInfo.getStatus_code(), logRecord);
        }
    }

    public static void setLog(ServerMonitorPlus serverMonitor, long createTime, LogInfo logInfo) {
        setLog(serverMonitor.mDateBaseAdapter, createTime, logInfo);
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm at triggerAtMillis that also fires while the device is
     * idle where the SDK allows it. The callers set the next alarm on each run, so interval is not
     * used.
     */
    public static void setExactAlarmCompat(long triggerAtMillis, PendingIntent operation, long interval,
                                           AlarmManager alarmManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }

    /**
     * True for a large or extra large screen.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getXdpi(Context context) {
        return (int) context.getResources().getDisplayMetrics().xdpi;
    }

    public static int getWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Reads a JSON array of sites sent by the remote-add page. Gives an empty list when the text
     * cannot be read.
     */
    public static List<RemoteSiteInfo> getRemoteSiteInfoList(String json) {
        List<RemoteSiteInfo> remoteSiteInfoList = null;
        try {
            remoteSiteInfoList = new Gson().fromJson(json, new TypeToken<List<RemoteSiteInfo>>() {
            }.getType());
        } catch (Exception e) {
            Log.e("PublicFunction", "error in getRemoteSiteInfoList " + e.getMessage());
        }
        if (remoteSiteInfoList == null) {
            remoteSiteInfoList = new ArrayList<>();
        }
        return remoteSiteInfoList;
    }

    /**
     * Copies the asset folder assetDir with its subfolders to destDir, making the folders and
     * replacing files already there.
     */
    public static void copyFilesAssets(Context context, String assetDir, String destDir) {
        AssetManager assetManager = context.getAssets();
        try {
            String[] fileNames = assetManager.list(assetDir);
            if (fileNames != null && fileNames.length > 0) {
                new File(destDir).mkdirs();
                for (String fileName : fileNames) {
                    copyFilesAssets(context, assetDir + "/" + fileName, destDir + "/" + fileName);
                }
            } else {
                InputStream inputStream = assetManager.open(assetDir);
                FileOutputStream outputStream = new FileOutputStream(new File(destDir));
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, byteCount);
                }
                outputStream.flush();
                inputStream.close();
                outputStream.close();
            }
        } catch (Exception e) {
            Log.e("PublicFunction", "error in copyFilesAssets " + e.getMessage());
        }
    }
}
