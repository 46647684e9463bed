/*
 * Opens SettingsActivity, finds its PreferenceFragment and acts on each preference as a user
 * would, then checks what was stored in shared preferences and the summaries shown. click finds a
 * preference's row in the fragment's list and clicks it. chooseItem, setDuration, setClock and
 * pickRingtone answer the dialog or picker that the click opened. Every helper idles the main
 * looper after acting, so listeners and summary updates have run before the next step reads
 * anything. The helpers are static and package-visible so other tests can reuse them.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity (drawer "Settings"): every preference writes its key and shows its summary. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Idles first so the list holds the preference rows. Rows are matched to findPreference(key)
     * by identity, and the row is clicked with a null view and its position as both position and
     * id. A key with no row fails the test, with the key as the message.
     */
    static void click(PreferenceFragment f, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == f.findPreference(key)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(key);
    }

    /**
     * which is the zero-based position in the list of the most recent AlertDialog.
     */
    static void chooseItem(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the hour, minute and second wheels of the duration picker on screen and presses OK. */
    static void setDuration(int h, int m, int s) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wheels sit in the first child of the dialog's custom view, at indexes 0, 2 and 4.
        // Indexes 1 and 3 are skipped.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((NumberPicker) wheels.getChildAt(0)).setValue(h);
        ((NumberPicker) wheels.getChildAt(2)).setValue(m);
        ((NumberPicker) wheels.getChildAt(4)).setValue(s);
        ok(dialog);
    }

    /** Sets the platform time picker on screen and presses OK. */
    static void setClock(int hour, int minute) {
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        // The latest dialog is fetched again for OK. It is the same TimePickerDialog, which
        // extends AlertDialog, so ok can cast it.
        ok(ShadowDialog.getLatestDialog());
    }

    /**
     * Presses the positive button, then idles so the dialog's listener has stored the value.
     */
    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the ringtone picker the screen started with a playable sound, or null for "Silent". */
    static void pickRingtone(Activity activity, Uri picked) {
        if (picked != null) {
            // Registers the URI with Robolectric's ShadowMediaPlayer, giving it a duration of 1000
            // ms and no preparation delay, so a player set to it can prepare. A null pick stands
            // for "Silent" and needs no registration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, picked), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Takes the next activity the screen started for a result. The action check makes the test
        // fail if the click launched anything other than the ringtone picker.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
        // Returns RESULT_OK with the picked URI as the extra, or with a null extra for "Silent",
        // as the picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String summary(PreferenceFragment f, String key) {
        // Assumes the preference has a summary; a null summary throws here.
        return f.findPreference(key).getSummary().toString();
    }

    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. This is the same file the sort test reads "sort_by" from.
        return LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0);
    }

    private static PreferenceFragment open() {
        // setup() runs the activity through create, start, resume and visible, so the fragment is
        // attached and its view exists.
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    @Test
    public void intervalTimeoutTriesAndChartPeriod() {
        PreferenceFragment f = open();
        // The default interval summary ends with a space.
        assertEquals("5 min ", summary(f, "request_status_interval"));
        click(f, "request_status_interval");
        // Setting 0 h 2 min 5 s stores 125 in request_status_interval_data, which is 2 × 60 + 5
        // seconds.
        setDuration(0, 2, 5);
        click(f, "connection_timerout");
        // Index 5 of the timeout list is stored as 10000 and shown as "10 s". Index 2 of the tries
        // list stores 2. Index 3 of the chart list stores 168, shown as "1 week", which matches 7
        // × 24.
        chooseItem(5);
        click(f, "reconnect_tries");
        chooseItem(2);
        click(f, "status_chart");
        chooseItem(3);
        // Reads the four stored values into one string so a single assertion reports them all
        // together.
        assertEquals("125 10000 2 168", prefs().getInt("request_status_interval_data", 0) + " "
                + prefs().getInt("connection_timeout_data", 0) + " " + prefs().getInt("reconnect_tries_data", 0)
                + " " + prefs().getInt("status_chart_display_period_data", 0));
        assertEquals("2 min 5 s|10 s|2 times|1 week", summary(f, "request_status_interval") + "|"
                + summary(f, "connection_timerout") + "|" + summary(f, "reconnect_tries") + "|" + summary(f, "status_chart"));
        // Opened again, the screen shows the stored values.
        assertEquals("10s|2 times", summary(open(), "connection_timerout") + "|" + summary(open(), "reconnect_tries"));
    }

    @Test
    public void notificationsBackgroundServiceAndSound() {
        PreferenceFragment f = open();
        // One click turns notifications on, and the value lands under the key with a "_data"
        // suffix.
        click(f, "use_notifications");
        assertTrue(prefs().getBoolean("use_notifications_data", false));
        // The background-service preference writes false to a key with a different name,
        // exit_reminder_data. The default of true in the read proves the value was actually
        // stored.
        click(f, "background_service");
        assertFalse(prefs().getBoolean("exit_reminder_data", true));
        // The summary reads "Default ringtone" before any pick has been made.
        assertEquals("Default ringtone", summary(f, "notification_ringtone"));
        Uri tone = Uri.parse("content://media/internal/audio/media/9");
        click(f, "notification_ringtone");
        pickRingtone(f.getActivity(), tone);
        assertEquals(tone.toString(), prefs().getString("notification_ringtone", null));
        // The summary shows the name stored beside the URI, whatever that name resolves to.
        assertEquals(prefs().getString("notification_ringtone_name", null), summary(f, "notification_ringtone"));
        click(f, "notification_ringtone");
        // Answering with null removes the stored URI rather than storing an empty value, and the
        // summary switches to "Silent".
        pickRingtone(f.getActivity(), null);
        assertNull(prefs().getString("notification_ringtone", null));
        assertEquals("Silent", summary(f, "notification_ringtone"));
    }
}
