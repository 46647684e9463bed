/*
 * Tests of ReportServerConfigurationActivity. Each test starts a ReportServer on a free loopback
 * port, storing into a temporary file, and works against the send_error_pref preferences. The
 * activity is opened with an explicit intent, and its Test button, interval picker and Save and
 * Cancel items are driven directly. Server checks finish asynchronously, so their dialogs and the
 * started SendErrorService are awaited by polling. Values are read back from the preferences and
 * the views.
 */
package com.telmelio.servermonitorplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.service.SendErrorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import reportserver.ReportServer;

/** The report-server settings screen, started by an explicit Intent, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReportServerConfigurationActivityTest {

    /**
     * Gives each test a fresh file for the server's storage, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer mServer;
    private String mAddress;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port. mAddress is the host:port form that the IP field takes.
        mServer = ReportServer.start(new InetSocketAddress("127.0.0.1", 0), folder.newFile().toPath());
        mAddress = "127.0.0.1:" + mServer.getAddress().getPort();
        mPrefs = LocalPeers.app().getSharedPreferences("send_error_pref", Context.MODE_PRIVATE);
        // Clears service starts left over from earlier setup, so the save test sees only the start
        // caused by its own save.
        shadowOf(LocalPeers.app()).clearStartedServices();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private ReportServerConfigurationActivity start() {
        Intent intent = new Intent(LocalPeers.app(), ReportServerConfigurationActivity.class);
        return Robolectric.buildActivity(ReportServerConfigurationActivity.class, intent).setup().get();
    }


    /**
     * True only when a dialog is showing and its message equals the given string resource. A
     * missing or hidden dialog gives false, so await keeps polling.
     */
    private static boolean latestDialogSays(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && LocalPeers.app().getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    @Test
    public void opensWithTheSavedSettings() {
        long lastStart = 1700000000000L;
        mPrefs.edit().putString("ip_address", mAddress).putBoolean("is_permitted_to_upload", true)
                .putInt("upload_error_data_interval", 3725).putLong("time_of_start_upload_error", lastStart).commit();
        ReportServerConfigurationActivity activity = start();

        assertEquals(mAddress, ((EditText) activity.findViewById(R.id.ip_address_editText)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.is_start_upload_error_checkBox)).isChecked());
        // 3725 s is shown as whole minutes: 3725 / 60 = 62, and the remaining 5 s are dropped.
        assertEquals("62 min ", ((Button) activity.findViewById(R.id.pick_time_btn)).getText().toString());
        // The last report time is formatted in the local time zone with the same pattern, so the
        // assertion holds in any zone.
        assertEquals("Last report time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastStart)),
                ((TextView) activity.findViewById(R.id.last_upload_textView)).getText().toString());
    }

    @Test
    public void testButtonShowsTheServerOkOrUnavailable() throws Exception {
        ReportServerConfigurationActivity activity = start();
        EditText ip = activity.findViewById(R.id.ip_address_editText);
        ip.setText("bad host");
        // "bad host" is reported unavailable right after the click, without waiting.
        activity.findViewById(R.id.test_btn).performClick();
        assertTrue(latestDialogSays(R.string.server_configuration_is_unavailable));
        ip.setText(mAddress);
        activity.findViewById(R.id.test_btn).performClick();
        LocalPeers.await(() -> latestDialogSays(R.string.server_configuration_is_ok));

        int closedPort;
        // Binding and closing a loopback socket gives a port with no listener, so the check there
        // must fail.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        ip.setText("127.0.0.1:" + closedPort);
        activity.findViewById(R.id.test_btn).performClick();
        LocalPeers.await(() -> latestDialogSays(R.string.server_configuration_is_unavailable));
        // A test alone changes no setting.
        assertEquals(false, mPrefs.getBoolean("test_ip_status", false));
    }

    @Test
    public void pickerSetsTheIntervalAndRefusesZero() {
        ReportServerConfigurationActivity activity = start();
        Button pick = activity.findViewById(R.id.pick_time_btn);

        pick.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(0, 0);
        // A 0:00 interval is refused with a toast, and the button keeps its default of 5 min.
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LocalPeers.app().getString(R.string.interval_error), ShadowToast.getTextOfLatestToast());
        assertEquals("5 min ", pick.getText().toString());

        pick.performClick();
        dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(1, 10);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        // 1 h 10 min is shown as 70 min.
        assertEquals("70 min ", pick.getText().toString());
        // Held in memory until Save.
        assertEquals(300, mPrefs.getInt("upload_error_data_interval", 300));
    }

    @Test
    public void saveStoresTheSettingsAndStartsUploadingWhenTheServerAnswers() throws Exception {
        ReportServerConfigurationActivity activity = start();
        ((EditText) activity.findViewById(R.id.ip_address_editText)).setText(mAddress);
        // The checkbox starts unchecked here, so one click turns uploading on.
        activity.findViewById(R.id.is_start_upload_error_checkBox).performClick();
        activity.findViewById(R.id.pick_time_btn).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 0 h 10 min becomes 600 s once saved.
        dialog.updateTime(0, 10);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

        long before = System.currentTimeMillis();
        // Save writes the address, permission and interval at once. The server check that follows
        // then starts SendErrorService asynchronously.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save_upload_btn));
        assertEquals(mAddress, mPrefs.getString("ip_address", ""));
        assertTrue(mPrefs.getBoolean("is_permitted_to_upload", false));
        assertEquals(600, mPrefs.getInt("upload_error_data_interval", 0));

        Intent[] started = new Intent[1];
        LocalPeers.await(() -> (started[0] = shadowOf(LocalPeers.app()).getNextStartedService()) != null);
        assertEquals(SendErrorService.class.getName(), started[0].getComponent().getClassName());
        assertTrue(mPrefs.getBoolean("test_ip_status", false));
        long end = mPrefs.getLong("time_of_end_upload_error", 0);
        assertTrue(end >= before);
        // The upload window runs from start to end, one interval apart: 600 s gives 600000 ms.
        assertEquals(end - 600000, mPrefs.getLong("time_of_start_upload_error", 0));
        assertTrue(latestDialogSays(R.string.start_uploading));
    }

    @Test
    public void saveKeepsTheStoredIntervalAndAFailedCheckStopsUploadsAtStart() throws Exception {
        // Stores a closed port, an interval of 3725 s and a passed check, so that Save with
        // unchanged fields uses the stored values.
        mPrefs.edit().putString("ip_address", "127.0.0.1:" + LocalPeers.closedPort()).putBoolean("is_permitted_to_upload", true)
                .putInt("upload_error_data_interval", 3725).putBoolean("test_ip_status", true).commit();
        ReportServerConfigurationActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save_upload_btn));
        LocalPeers.await(() -> latestDialogSays(R.string.server_configuration_is_unavailable));
        // The failed check clears test_ip_status, and the stored interval of 3725 s is kept.
        assertEquals(false, mPrefs.getBoolean("test_ip_status", true));
        assertEquals(3725, mPrefs.getInt("upload_error_data_interval", 0));
    }

    @Test
    public void cancelCloses() {
        ReportServerConfigurationActivity activity = start();
        // Cancel only closes the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_upload_btn));
        assertTrue(activity.isFinishing());
    }
}
