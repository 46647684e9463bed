/*
 * Settings screen for backing up and restoring the app's database file ServerMonitor.db on
 * external storage. The hosting activity only inflates its layout, stores itself in a static field
 * and reports page start and end to analytics; the nested preference fragment does the work. The
 * fragment reads the backup and restore folders from a private preferences file and shows them
 * with the last backup's path, size and age. On a tap it asks for the storage permission, then
 * hands the chosen mode to BackAndRestoreData, which can call refresh() to reload the summaries
 * from preferences.
 */
package com.telmelio.servermonitorplus.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.BackAndRestoreData;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.RequestPermission;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BackUpAndRestoreSetting extends AppCompatActivity {
    /**
     * Set to the running activity in onCreate; being static, it holds the most recently created
     * instance.
     */
    public static BackUpAndRestoreSetting instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backupandrestoresettings);
        instance = BackUpAndRestoreSetting.this;
    }

    @Override
    protected void onPause() {
        Log.i("ServerMonitor", "SettingsActivity.onPause()");
        MobclickAgent.onPageEnd("SettingsActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i("ServerMonitor", "SettingsActivity.onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        Log.i("ServerMonitor", "SettingsActivity.onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.i("ServerMonitor", "SettingsActivity.onResume()");
        MobclickAgent.onPageStart("SettingsActivity");
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.i("ServerMonitor", "SettingsActivity.onStart()");
        super.onStart();
    }

    /**
     * Implements BackAndRestoreData's listener so the helper can call refresh() on this fragment.
     */
    public static class BackUpAndRestoreFragment extends PreferenceFragment implements BackAndRestoreData.IListenisBackup {
        /**
         * The three preferences are static, so they hold the views of the most recently created
         * fragment.
         */
        public static Preference mLastPref;// 显示上次备份数据修改时间
        public static Preference mBackupPref;// 备份到
        public static Preference mRestorePref;// 恢复数据自
        private ServerMonitorPlus mServerMonitor;
        private SharedPreferences mSaveDataPref;
        private SharedPreferences.Editor mEditor;
        private Toolbar mActionBar;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            Log.i("ServerMonitor", "SettingsFragment.onCreate");
            super.onCreate(savedInstanceState);
            mServerMonitor = (ServerMonitorPlus) getActivity().getApplicationContext();
            addPreferencesFromResource(R.xml.backup_restore);
            // The same preferences file that refresh() re-reads; the backup_path and restore_path
            // keys come from here.
            mSaveDataPref = getActivity().getSharedPreferences("com.telmelio.servermonitorplus.xml", MODE_PRIVATE);
            mEditor = mSaveDataPref.edit();
            // Must run after addPreferencesFromResource, because the keys are looked up in the
            // inflated screen, and before loadPrefernece, which sets their summaries.
            findPreference();
            loadPrefernece(mSaveDataPref);

        }

        private void findPreference() {
            mLastPref = findPreference("last_backup");
            mBackupPref = findPreference("date_backup");
            mRestorePref = findPreference("date_restore");
        }

        private void loadPrefernece(SharedPreferences set) {

            String backupStr;
            String restoreStr;
            mLastPref.setSummary(getLastBackupTime());
            String backupto = getString(R.string.backup_to);
            // Without a stored backup_path the summary shows the default ServerMonitor folder
            // under the storage root returned by getStoragePath.
            backupStr = backupto + " " + set.getString("backup_path", BackAndRestoreData.getStoragePath(getActivity(), true) + "/ServerMonitor");
            mBackupPref.setSummary(backupStr);
            String restoredatafrom = getString(R.string.restore_form);
            restoreStr = restoredatafrom + " " + set.getString("restore_path", BackAndRestoreData.getStoragePath(getActivity(), true) + "/ServerMonitor\n");
            mRestorePref.setSummary(restoreStr);
        }

        /**
         * Returns an empty string when no backup file exists, leaving the summary blank. The file
         * is ServerMonitor.db inside backup_path, or inside the default ServerMonitor folder when
         * that key is unset. The result is the absolute path, then a line with the size in whole
         * KB, the modification date and its age from getTimeString. Integer division truncates the
         * size, so 2047 bytes shows 1KB.
         */
        private String getLastBackupTime() {
            String lastBackupInfo = "";
            String path = mSaveDataPref.getString("backup_path", null);
            Long lasttime;
            String day;
            if (path == null) {
                path = BackAndRestoreData.getStoragePath(getActivity(), true) + "/ServerMonitor/ServerMonitor.db";
                File file = new File(path);
                if (file.exists()) {
                    lasttime = file.lastModified();
                    // Uses the default locale for month names, unlike backUpAndRestore, which
                    // forces English.
                    DateFormat format = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss");
                    Date d = new Date(lasttime);

                    day = format.format(d);
                    path = file.getAbsolutePath();
                    Long filesize = file.length();

                    lastBackupInfo = path + "\n" + filesize / 1024 + "KB, " + day + "(" + getTimeString(Calendar.getInstance().getTimeInMillis() - lasttime) + ")";
                }
            } else {
                File file = new File(path + "/" + "ServerMonitor.db");
                if (file.exists()) {
                    lasttime = file.lastModified();
                    Date d = new Date(lasttime);

                    DateFormat format = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss");
                    day = format.format(d);
                    path = file.getAbsolutePath();
                    Long filesize = file.length();

                    lastBackupInfo = path + "\n" + filesize / 1024 + "KB, " + day + "(" + getTimeString(Calendar.getInstance().getTimeInMillis() - lasttime) + ")";
                }
            }


            return lastBackupInfo;
        }

        /**
         * Picks the largest unit the elapsed milliseconds exceed and truncates. For example,
         * 90,000 ms is 90 s, which is over 60, so it gives 1 minute. Exactly 86,400,000 ms is
         * 86400 s, which is not over 86400, so it falls to hours and gives 24 hours.
         */
        private String getTimeString(Long dourtion) {
            String StringDourtion = "";
            if (dourtion / 1000 > 86400) {
                StringDourtion = dourtion / (1000 * 24 * 60 * 60) + getString(R.string.day_acronmy) + " " + getString(R.string.time_age);

            } else if (dourtion / 1000 > 3600) {
                StringDourtion = dourtion / (1000 * 60 * 60) + getString(R.string.hours_acronym) + " " + getString(R.string.time_age);

            } else if (dourtion / 1000 > 60) {
                StringDourtion = dourtion / (1000 * 60) + getString(R.string.minute_acronym) + " " + getString(R.string.time_age);

            } else {
                StringDourtion = dourtion / 1000 + getString(R.string.seconds_acronmy) + " " + getString(R.string.time_age);

            }
            return StringDourtion;
        }

        /**
         * Set on every preference tap and read later by backUpAndRestore, also when that runs from
         * the permission callback, so they carry the chosen action across the permission request.
         */
        private boolean mIsBackUp, mIsRestore;

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Compares by identity against the stored preference objects; a tap on any other
            // preference leaves both flags false and only reaches the superclass.
            mIsBackUp = preference == mBackupPref;
            mIsRestore = preference == mRestorePref;
            RequestPermission mayRequest = new RequestPermission();
            if (mIsBackUp) {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // When the helper returns true the backup starts at once; otherwise nothing starts
                // here, and backUpAndRestore runs only from onRequestPermissionsResult.
                if (mayRequest.FragmentmayRequestSD(false, this, null, permission, REQUEST_WRITE_EXTERNAL_STORAG)) {
                    backUpAndRestore();
                }
            }

            if (mIsRestore) {
                // Keeps backUpAndRestore on its restore branch.
                mIsBackUp = false;
                String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                if (mayRequest.FragmentmayRequestSD(false, this, null, permission, REQUEST_READ_EXTERNAL_STORAG)) {
                    backUpAndRestore();
                }

            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Both codes are 0, so the result callback cannot tell backup from restore by code and
         * relies on the mIsBackUp value set at the tap.
         */
        private static final int REQUEST_WRITE_EXTERNAL_STORAG = 0;
        private static final int REQUEST_READ_EXTERNAL_STORAG = 0;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Any request code other than 0 is ignored; a grant counts only when exactly one
            // result came back and it is PERMISSION_GRANTED.
            if (requestCode == 0) {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runs whichever action mIsBackUp selected at the last tap.
                    backUpAndRestore();
                } else {
                    Toast.makeText(getActivity(), R.string.don_not_permission, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

        /**
         * Reads the size and date of ServerMonitor.db in the folder below, then opens the helper's
         * dialog in mode 0 for backup or 1 for restore, passing those values. Both stay null when
         * the folder cannot be listed or holds no such file.
         */
        private void backUpAndRestore() {
            BackAndRestoreData backAndRestoreData;
            String fileSize = null;
            String fileChangeTime = null;

            File sdcardWrite = new File(BackAndRestoreData.getStoragePath(getActivity(), true));
            // the folder a restore reads from, so its confirmation shows that backup's size and date
            File backUpPath = new File(mSaveDataPref.getString("restore_path", mSaveDataPref.getString("backup_path", sdcardWrite + "/ServerMonitor")));
            File[] tempList = backUpPath.listFiles();
            // listFiles returns null for a missing folder or a non-directory, and the null check
            // in the loop condition then skips the loop.
            for (int i = 0; tempList != null && i < tempList.length; i++) {
                if (tempList[i].isFile()) {
                    if (tempList[i].getName().equals("ServerMonitor.db")) {
                        fileSize = ServerMonitorPlusActivity.FormetFileSize(tempList[i].length());
                        long time = tempList[i].lastModified();
                        SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
                        fileChangeTime = format.format(time);
                    }

                }
            }

            if (mIsBackUp) {
                // Backup needs the storage root from getStoragePath to exist and be writable;
                // otherwise a no-sdcard toast is shown and nothing else happens.
                if (sdcardWrite.exists() && sdcardWrite.canWrite()) {

                    backAndRestoreData = new BackAndRestoreData(getActivity(), mSaveDataPref);
                    // The cast requires this fragment to be hosted in BackUpAndRestoreSetting.
                    backAndRestoreData.backupAndRestoreData(0, getString(R.string.choose_a_folder),
                            false, fileSize, fileChangeTime, (BackUpAndRestoreSetting) getActivity());
                    // Registers this fragment so the helper can call refresh() to reload the
                    // summaries.
                    backAndRestoreData.setIlistener(BackUpAndRestoreFragment.this);


                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_sdcard), Toast.LENGTH_SHORT)
                            .show();
                }

            } else {
                // Restore checks the primary external storage directory for readability, not the
                // getStoragePath root used for backup.
                File sdcardRead = Environment.getExternalStorageDirectory();
                if (sdcardRead.exists() && sdcardRead.canRead()) {
                    backAndRestoreData = new BackAndRestoreData(getActivity(), mSaveDataPref);
                    backAndRestoreData.backupAndRestoreData(1, getString(R.string.cover_data),
                            false, fileSize, fileChangeTime, (BackUpAndRestoreSetting) getActivity());
                    backAndRestoreData.setIlistener(BackUpAndRestoreFragment.this);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_sdcard), Toast.LENGTH_SHORT)
                            .show();
                }

            }
        }

        // 接口 刷新界面
        @Override
        public void refresh() {

            // Fetches the preferences again so that paths the helper saved are shown;
            // loadPrefernece also recomputes the last backup line.
            mSaveDataPref = getActivity().getSharedPreferences("com.telmelio.servermonitorplus.xml", MODE_PRIVATE);

            loadPrefernece(mSaveDataPref);
        }

    }
}
