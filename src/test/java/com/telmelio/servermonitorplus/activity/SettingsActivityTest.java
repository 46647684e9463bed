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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity (drawer "Settings"): every preference writes its key and shows its summary. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the row of a preference in the fragment's list. */
    static void click(PreferenceFragment f, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == f.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(key);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the single-choice dialog on screen. */
    static void chooseItem(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the hour, minute and second wheels of the duration picker on screen and presses OK. */
    static void setDuration(int h, int m, int s) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        findWheels(dialog.getWindow().getDecorView(), wheels);
        wheels.get(0).setValue(h);
        wheels.get(1).setValue(m);
        wheels.get(2).setValue(s);
        ok((AlertDialog) dialog);
    }

    private static void findWheels(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker) {
            wheels.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findWheels(((ViewGroup) view).getChildAt(i), wheels);
            }
        }
    }

    /** Sets the platform time picker on screen and presses OK. */
    static void setClock(int hour, int minute) {
        android.app.TimePickerDialog dialog = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        ok(dialog);
    }

    /** Answers the ringtone picker the screen started; null is "Silent". */
    static void pickRingtone(Activity activity, Uri picked) {
        if (picked != null) {
            // A sound the player can open, as a picked ringtone is.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, picked), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private static String summary(PreferenceFragment f, String key) {
        return f.findPreference(key).getSummary().toString();
    }

    @Test
    public void intervalTimeoutTriesAndChartPeriod() {
        SharedPreferences prefs = LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0);
        PreferenceFragment f = fragment(open());
        assertEquals("5 min ", summary(f, "request_status_interval"));
        click(f, "request_status_interval");
        setDuration(0, 2, 5);
        assertEquals(125, prefs.getInt("request_status_interval_data", 0));
        assertEquals("2 min 5 s", summary(f, "request_status_interval"));
        click(f, "connection_timerout");
        chooseItem(5);
        assertEquals(10000, prefs.getInt("connection_timeout_data", 0));
        assertEquals("10 s", summary(f, "connection_timerout"));
        click(f, "reconnect_tries");
        chooseItem(2);
        assertEquals(2, prefs.getInt("reconnect_tries_data", 0));
        assertEquals("2 times", summary(f, "reconnect_tries"));
        click(f, "status_chart");
        chooseItem(3);
        assertEquals(168, prefs.getInt("status_chart_display_period_data", 0));
        assertEquals("1 week", summary(f, "status_chart"));

        // Opened again, the screen shows the stored values.
        PreferenceFragment again = fragment(open());
        assertEquals("2 min 5 s", summary(again, "request_status_interval"));
        assertEquals("10s", summary(again, "connection_timerout"));
        assertEquals("2 times", summary(again, "reconnect_tries"));
        assertEquals("1 week", summary(again, "status_chart"));
    }

    @Test
    public void notificationsBackgroundServiceAndSound() {
        SharedPreferences prefs = LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0);
        Activity activity = open();
        PreferenceFragment f = fragment(activity);
        click(f, "use_notifications");
        assertTrue(prefs.getBoolean("use_notifications_data", false));
        click(f, "background_service");
        assertFalse(prefs.getBoolean("exit_reminder_data", true));

        assertEquals("Default ringtone", summary(f, "notification_ringtone"));
        Uri tone = Uri.parse("content://media/internal/audio/media/9");
        click(f, "notification_ringtone");
        pickRingtone(activity, tone);
        assertEquals(tone.toString(), prefs.getString("notification_ringtone", null));
        assertEquals(prefs.getString("notification_ringtone_name", null), summary(f, "notification_ringtone"));
        click(f, "notification_ringtone");
        pickRingtone(activity, null);
        assertNull(prefs.getString("notification_ringtone", null));
        assertEquals("Silent", summary(f, "notification_ringtone"));
    }
}
