package com.telmelio.servermonitorplus.provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.util.Log;

import java.io.File;

/**
 * Backs the database file ServerMonitor.db up to a folder on external storage (mode 0) and
 * restores it from there (mode 1), each after a dialog on the host activity.
 */
public class BackAndRestoreData {

    /**
     * Told when a backup or restore has finished, so a screen can show the new paths and times.
     */
    public interface IListenisBackup {
        void refresh();
    }

    private Context mContext;

    private SharedPreferences mSharedPreferences;

    private IListenisBackup mIlistener;

    public BackAndRestoreData(Context context, SharedPreferences sharedPreferences) {
        mContext = context;
        mSharedPreferences = sharedPreferences;
    }

    public void setIlistener(IListenisBackup ilistener) {
        mIlistener = ilistener;
    }

    /**
     * The storage root, without a trailing "/". The main screen's first-launch offer looks under
     * the primary external storage, so that root is returned for either kind, and both screens
     * find the same ServerMonitor folder.
     */
    public static String getStoragePath(Context context, boolean removable) {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Mode 0 asks for the backup folder, mode 1 asks to confirm a restore. text is the dialog's
     * title or message. fromStartup marks the main screen's first-launch offer, which restores the
     * file in the backup folder that fileSize and fileChangeTime describe (either may be null).
     */
    public void backupAndRestoreData(int mode, String text, boolean fromStartup, String fileSize,
                                     String fileChangeTime, Activity host) {
        String defaultPath = getStoragePath(mContext, true) + "/ServerMonitor";
        switch (mode) {
            case 0:
                showBackupDialog(text, defaultPath, host);
                break;
            case 1:
                String backupPath = mSharedPreferences.getString(ServerMonitorPlus.BACKUP_PATH, defaultPath);
                String folder = fromStartup ? backupPath
                        : mSharedPreferences.getString(ServerMonitorPlus.RESTORE_PATH, backupPath);
                showRestoreDialog(text, folder, fileSize, fileChangeTime, host);
                break;
            default:
                break;
        }
    }

    private void showBackupDialog(String title, String defaultPath, Activity host) {
        final EditText folderEdit = new EditText(host);
        folderEdit.setSingleLine(true);
        folderEdit.setText(mSharedPreferences.getString(ServerMonitorPlus.BACKUP_PATH, defaultPath));

        new AlertDialog.Builder(host)
                .setTitle(title)
                .setView(folderEdit)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folder = folderEdit.getText().toString().trim();
                        File folderFile = new File(folder);
                        folderFile.mkdirs();
                        checkpoint();
                        if (DataCenter.dataBackAndRestore(mContext.getDatabasePath(DataBaseAdapter.DATABASE_NAME),
                                new File(folderFile, DataBaseAdapter.DATABASE_NAME))) {
                            mSharedPreferences.edit().putString(ServerMonitorPlus.BACKUP_PATH, folder).commit();
                            if (mIlistener != null) {
                                mIlistener.refresh();
                            }
                        } else {
                            Log.e("BackAndRestoreData", "backup to " + folder + " failed");
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    private void showRestoreDialog(String text, final String folder, String fileSize, String fileChangeTime,
                                   Activity host) {
        final File backupFile = new File(folder, DataBaseAdapter.DATABASE_NAME);
        StringBuilder message = new StringBuilder(text).append("\n\n").append(backupFile.getPath());
        if (fileSize != null) {
            message.append("\n").append(fileSize);
        }
        if (fileChangeTime != null) {
            message.append(", ").append(fileChangeTime);
        }

        new AlertDialog.Builder(host)
                .setMessage(message.toString())
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ServerMonitorPlus serverMonitor = (ServerMonitorPlus) mContext.getApplicationContext();
                        // The log is emptied and the connection closed first, so nothing of the
                        // old database is written over the restored file.
                        checkpoint();
                        serverMonitor.mDateBaseAdapter.close();
                        // A missing backup fails before the database file is touched.
                        boolean isSuccess = DataCenter.dataBackAndRestore(backupFile,
                                mContext.getDatabasePath(DataBaseAdapter.DATABASE_NAME));
                        // The app gets a new adapter on the restored file.
                        serverMonitor.mDateBaseAdapter = new DataBaseAdapter(serverMonitor);
                        serverMonitor.mDateBaseAdapter.open();
                        if (isSuccess) {
                            mSharedPreferences.edit().putString(ServerMonitorPlus.RESTORE_PATH, folder).commit();
                            if (mIlistener != null) {
                                mIlistener.refresh();
                            }
                        } else {
                            Log.e("BackAndRestoreData", "restore from " + backupFile + " failed");
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * Moves what the write-ahead log still holds into the database file (a no-op in other journal
     * modes), so the file alone is the whole database.
     */
    private void checkpoint() {
        ServerMonitorPlus serverMonitor = (ServerMonitorPlus) mContext.getApplicationContext();
        Cursor cursor = serverMonitor.mDateBaseAdapter.getSQLiteDatabase()
                .rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
        cursor.moveToFirst();
        cursor.close();
    }
}
