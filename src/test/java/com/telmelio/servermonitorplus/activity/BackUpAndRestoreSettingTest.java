/*
 * Robolectric tests for the backup and restore settings screen, driven through its preference list
 * and the alert dialogs it opens. tap() clicks a preference row by key, and ok() confirms the
 * latest dialog. Results are read from three places: the database file copied to external storage,
 * the paths kept in the app's SharedPreferences, and the preference summaries. The flows are also
 * run without storage permission, to check the request, the refusal toast and the resumed action.
 * One test runs from the main activity, which at launch offers to restore the backup it finds.
 */
package com.telmelio.servermonitorplus.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.provider.DataBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackUpAndRestoreSettingTest {

    private BackUpAndRestoreSetting open() {
        return Robolectric.buildActivity(BackUpAndRestoreSetting.class,
                new Intent(LocalPeers.app(), BackUpAndRestoreSetting.class)).setup().get();
    }

    private static PreferenceFragment fragment(BackUpAndRestoreSetting activity) {
        // The preference screen is a framework PreferenceFragment, held by the framework fragment
        // manager rather than the support one.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.backup_fragment);
    }

    /** Taps the preference row with this key in the fragment's list, as a user would. */
    private static void tap(BackUpAndRestoreSetting activity, String key) {
        // Going through the list adapter and performItemClick makes the tap take the same path as
        // a user's. Every row whose key matches is clicked, and nothing happens if none does.
        ListView list = (ListView) fragment(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String summary(BackUpAndRestoreSetting activity, String key) {
        // String.valueOf turns a null summary into the text "null", so an unset summary fails the
        // equality checks instead of throwing.
        return String.valueOf(fragment(activity).findPreference(key).getSummary());
    }

    private static SharedPreferences prefs() {
        return LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
    }

    private static void ok() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This takes the most recent alert dialog, so it belongs right after the step that opened
        // one, and with no dialog at all it throws. Idling afterwards lets the work posted by the
        // button finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int siteCount() {
        // Rows are counted on the SQLite handle of whatever adapter LocalPeers.db() returns at
        // that moment, so after a restore the count comes from the restored database.
        Cursor cursor = LocalPeers.db().getSQLiteDatabase().rawQuery("SELECT COUNT(*) FROM site", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** Back up into a folder typed into the dialog; returns that folder. */
    private File backUp(BackUpAndRestoreSetting activity) {
        // The folder is not created here; the assertions on the copied file expect the backup to
        // make it. The dialog's custom view is the path EditText, and the typed path replaces the
        // default location.
        File folder = new File(Environment.getExternalStorageDirectory(), "Saved");
        tap(activity, "date_backup");
        EditText edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        edit.setText(folder.getPath());
        ok();
        return folder;
    }

    @Test
    public void backUpCopiesTheDatabaseAndShowsItInTheSummaries() {
        shadowOf(LocalPeers.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackUpAndRestoreSetting activity = open();
        // Before any backup, the summary names a ServerMonitor folder under external storage and
        // the last-backup line is empty.
        assertEquals("Backup to " + Environment.getExternalStorageDirectory() + "/ServerMonitor",
                summary(activity, "date_backup"));
        assertEquals("", summary(activity, "last_backup"));

        File folder = backUp(activity);

        File copy = new File(folder, DataBaseAdapter.DATABASE_NAME);
        assertTrue(copy.length() > 0);
        assertEquals(folder.getPath(), prefs().getString("backup_path", null));
        assertEquals("Backup to " + folder.getPath(), summary(activity, "date_backup"));
        String last = summary(activity, "last_backup");
        // The size is the file length divided by 1024 with integer division. For example, a
        // 40960-byte copy reads "40KB" and a 1023-byte one reads "0KB". The regex then requires a
        // month word, a two-digit day, a four-digit year, a time and an "(Ns ago)" age at the end.
        assertTrue(last, last.startsWith(copy.getPath() + "\n" + copy.length() / 1024 + "KB, "));
        assertTrue(last, last.matches("(?s).*\\w+ \\d\\d, \\d{4} \\d\\d:\\d\\d:\\d\\d\\(\\d+s ago\\)"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void theLastBackupLineKeepsTheScreensLanguage() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Saved");
        // An empty file under the stored backup_path is enough for the screen to describe a last
        // backup when it opens. The test checks that this line starts with the folder and that the
        // screen keeps the French configuration set by the qualifier.
        folder.mkdirs();
        new File(folder, DataBaseAdapter.DATABASE_NAME).createNewFile();
        prefs().edit().putString("backup_path", folder.getPath()).commit();
        BackUpAndRestoreSetting activity = open();
        assertTrue(summary(activity, "last_backup").startsWith(folder.getPath()));
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void restoreAfterConfirmingReplacesTheDatabaseTheAppReads() {
        shadowOf(LocalPeers.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        BackUpAndRestoreSetting activity = open();
        File folder = backUp(activity);
        int sites = siteCount();
        // The old adapter is kept so the restore can be shown to replace it. assertNotSame needs a
        // new instance from LocalPeers.db(), and the site count returning to its pre-delete value
        // shows that the backed-up rows are what is read.
        DataBaseAdapter before = LocalPeers.db();
        before.deleteSiteById(1);
        assertEquals(sites - 1, siteCount());

        tap(activity, "date_restore");
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Restoring replaces the current data. Continue?"));
        // The confirmation gives the backup's size and time in the same KB and date format as the
        // last-backup summary, but without the age.
        assertTrue(message, message.matches("(?s).*\\d+KB, \\w+ \\d\\d, \\d{4} \\d\\d:\\d\\d:\\d\\d"));
        ok();

        assertNotSame(before, LocalPeers.db());
        assertEquals(sites, siteCount());
        assertEquals(folder.getPath(), prefs().getString("restore_path", null));
        assertEquals("Restore data from " + folder.getPath(), summary(activity, "date_restore"));
    }

    @Test
    public void permissionAnswersRunTheJobOrSayNo() {
        BackUpAndRestoreSetting activity = open();
        Fragment fragment = fragment(activity);
        tap(activity, "date_backup");
        // With the permission not granted, the tap starts the system permission request.
        // Robolectric records it as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());

        // The answer is delivered by calling the fragment's callback directly. A refusal must show
        // the toast and open no dialog. A grant must go on to the folder dialog the tap would have
        // opened.
        fragment.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        fragment.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Choose a folder", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void firstStartOffersTheBackupFoundAndRestoresIt() {
        shadowOf(LocalPeers.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backUp(open());
        // Write permission is taken away after the backup, so the main activity has to ask for it
        // at launch.
        shadowOf(LocalPeers.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sites = siteCount();
        LocalPeers.db().deleteSiteById(1);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(LocalPeers.app(), ServerMonitorPlusActivity.class.getName());
        ServerMonitorPlusActivity main = Robolectric.buildActivity(ServerMonitorPlusActivity.class, launch).setup().get();
        // The last permission request the activity made is read back, and its first entry must be
        // write storage.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        // A refusal only shows the toast. The grant that follows brings up the restore offer for
        // the file under Saved, and confirming it brings the deleted site back.
        main.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.matches("(?s)Restoring .*/Saved/ServerMonitor.db\\n\\d+KB, \\w+ \\d\\d, \\d{4} \\d\\d:\\d\\d:\\d\\d"));
        ok();
        assertEquals(sites, siteCount());
    }
}
