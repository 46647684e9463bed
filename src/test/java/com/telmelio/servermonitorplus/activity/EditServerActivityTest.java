/*
 * Robolectric tests for the server editor, built on the Steps helpers. Each test opens the editor,
 * fills fields by id and presses buttons. It then reads the stored site row, the toast shown or
 * the screen opened next. save() joins those steps for one form and reduces the stored row to a
 * string of name, port type, port and identity, so one assertion compares a protocol's stored
 * defaults. Stored sites are found by address, and the saves here use distinct addresses.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.rey.material.widget.Spinner;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.provider.SiteContactInfo;
import com.telmelio.servermonitorplus.provider.SiteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.DatagramSocket;

import static com.telmelio.servermonitorplus.activity.Steps.*;
import static org.junit.Assert.*;

/** The server editor: each protocol form, DNS Test, Save by OK and Back, Cancel, Delete, switch. */
@RunWith(RobolectricTestRunner.class)
public class EditServerActivityTest {

    /**
     * These are spinner positions for the protocols. The stored port types in the first test
     * confirm this order.
     */
    private static final int ICMP = 0, SOCKET = 1, SSH = 2, FTP = 3, DNS = 4;

    /**
     * The editor is opened for id -1 and the protocol is chosen through the spinner's item click,
     * before any field is filled.
     */
    private static EditServerActivity form(int protocol) {
        EditServerActivity activity = server(-1, false);
        ((Spinner) activity.findViewById(R.id.spinner_editServer)).performItemClick(null, protocol, protocol);
        return activity;
    }

    /**
     * The extra pairs are a view id followed by the text to enter. A null text is used for the
     * anonymous checkbox and the Cancel button, not for typing. The result is null when no row has
     * the address, which is how a refused save shows up.
     */
    private static String save(EditServerActivity activity, String address, Object... idAndText) {
        set(activity, R.id.domain_name_edit, address);
        set(activity, idAndText);
        click(activity, R.id.edit_ok);
        SiteInfo site = site("site_address=?", address);
        return site == null ? null : site.getSite_name() + " " + site.getPort_type() + " "
                + site.getServer_port() + " " + site.getProtocol_identity();
    }

    private static String user(String name, String password) {
        // Values go in without escaping, so they must not contain quotes or backslashes.
        return "{\"server_username\":\"" + name + "\",\"server_password\":\"" + password + "\"}";
    }

    @Test
    public void eachProtocolFormIsStoredReopensAndBackSaves() {
        EditServerActivity activity = form(SOCKET);
        // These results show the stored defaults. A nameless site takes its address as its name.
        // The ports are ICMP 1, SSH 22, FTP 21 and DNS 53. FTP left anonymous stores the user
        // "anonymous" with an empty password.
        assertEquals("Sock SOCKET 8080 " + user("", ""), save(activity, "127.0.0.1", R.id.name_edit, "Sock",
                R.id.port_edit, "8080"));
        assertEquals(1, count("site", "is_server=1 AND is_monitoring=1 AND status_codes='1000/0' AND _id>5"));
        assertEquals("ServerMonitorPlusActivity{}", opened(activity));
        assertEquals("127.0.0.2 ICMP 1 " + user("", ""), save(form(ICMP), "127.0.0.2"));
        assertEquals("127.0.0.3 SSH 22 " + user("u", "p"), save(form(SSH), "127.0.0.3",
                R.id.ftp_username, "u", R.id.ftp_password, "p"));
        assertEquals("127.0.0.4 FTP 21 " + user("anonymous", ""), save(form(FTP), "127.0.0.4"));
        assertEquals("127.0.0.5 FTP 21 " + user("f", "g"), save(form(FTP), "127.0.0.5",
                R.id.checkbox_anonymous, null, R.id.ftp_username, "f", R.id.ftp_password, "g"));
        assertEquals("127.0.0.6 DNS 53 {\"record_type\":\"A\",\"lookup_domain\":\"example.test\","
                + "\"expected_results\":\"10.1.2.3\"}", save(form(DNS), "127.0.0.6",
                R.id.domain_lookup_et, "example.test", R.id.expect_lookup_result_et, "10.1.2.3"));

        activity = server(site("site_address='127.0.0.6'").getId(), false);
        assertEquals("example.test", get(activity, R.id.domain_lookup_et));
        activity = server(site("site_address='127.0.0.5'").getId(), false);
        assertEquals("FTP", ((Spinner) activity.findViewById(R.id.spinner_editServer)).getSelectedItem());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkbox_anonymous)).isChecked());
        assertEquals("f g 21", get(activity, R.id.ftp_username) + " " + get(activity, R.id.ftp_password)
                + " " + get(activity, R.id.port_edit));
        set(activity, R.id.ftp_password, "g2");
        // The Back key pair saves the edited password without OK, then finishes the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(user("f", "g2"), site("site_address='127.0.0.5'").getProtocol_identity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dnsTestFillsTheExpectedResultFromTheServer() throws Exception {
        // the editor's resolver asks port 53 of the server typed: a responder there
        DatagramSocket socket = LocalPeers.dns("10.1.2.3");
        try {
            EditServerActivity activity = form(DNS);
            set(activity, R.id.domain_name_edit, "127.0.0.1", R.id.domain_lookup_et, "www.example.test");
            click(activity, R.id.test_btn);
            // Polls up to 200 times at 100 ms, about 20 seconds in all. The main looper is idled
            // each round so the lookup's answer reaches the field.
            for (int i = 0; i < 200 && get(activity, R.id.expect_lookup_result_et).isEmpty(); i++) {
                Thread.sleep(100);
                idle();
            }
            assertEquals("10.1.2.3", get(activity, R.id.expect_lookup_result_et));
        } finally {
            socket.close();
        }
    }

    @Test
    public void deleteCancelAndThePrecheckSwitch() {
        // Cleared so the delete path runs with no status screen recorded.
        StatusActivity.sStatusActivity = null; // as in a process where no status screen opened
        EditServerActivity activity = server(4, false);
        click(activity, R.id.edit_delete);
        // Confirms the delete dialog; site 4 must then be gone and the main screen opened.
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(site("_id=4"));
        assertEquals("ServerMonitorPlusActivity{}", opened(activity));

        long before = count("site", null);
        // Cancel after typing an address must close the screen and leave the site count unchanged.
        activity = server(-1, false);
        set(activity, R.id.domain_name_edit, "127.0.0.1", R.id.edit_cancel, null);
        assertTrue(activity.isFinishing());
        assertEquals(before, count("site", null));

        // In precheck mode the address comes filled in and Delete and the contact button are
        // hidden. The switch menu opens the website editor in the same mode with id -1 and closes
        // this one.
        activity = server(-1, true);
        assertEquals("8.8.8.8", get(activity, R.id.domain_name_edit));
        assertFalse(shown(activity, R.id.edit_delete) || shown(activity, R.id.Ibtn_server_contact));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.switch_edit_mode));
        assertEquals("EditWebsiteActivity{PrecheckMark=true, intent_site_id=-1L}", opened(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requiredFieldsAndPortAreEnforced() {
        long before = count("site", null);
        EditServerActivity activity = form(SOCKET);
        EditText port = activity.findViewById(R.id.port_edit);
        port.requestFocus();
        port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        // The key goes to the focused port field, and the letter must be rejected.
        assertEquals("", port.getText().toString()); // the port field takes digits only
        // Each save below must be refused with its own reminder and store nothing, which the
        // unchanged count checks.
        save(activity, "127.0.0.1");
        toast(R.string.port_remind);
        save(form(SSH), "127.0.0.1");
        toast(R.string.account_remind);
        save(form(FTP), "127.0.0.1", R.id.checkbox_anonymous, null);
        toast(R.string.account_remind);
        save(form(DNS), "127.0.0.1");
        toast(R.string.record_information_can_not_be_empty);
        save(form(ICMP), "");
        toast(R.string.edit_remind);
        assertEquals(before, count("site", null));
        // An over-long port is stored as 99999.
        assertEquals("Long SOCKET 99999 " + user("", ""), save(form(SOCKET), "127.0.0.9",
                R.id.name_edit, "Long", R.id.port_edit, "99999999999"));

        // With no site stored at all, an empty new server closes with the reminder.
        LocalPeers.db().getSQLiteDatabase().execSQL("DELETE FROM site");
        activity = form(ICMP);
        save(activity, "");
        toast(R.string.edit_remind);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachLinkedContactIsListedWithItsRemoveIcon() {
        // Two links are stored whose third argument is 4. The editor for site 4 must list both,
        // each with its remove icon visible.
        LocalPeers.db().insertSiteContact(new SiteContactInfo(0, 1, 4, null));
        LocalPeers.db().insertSiteContact(new SiteContactInfo(0, 2, 4, null));
        ListView list = server(4, false).findViewById(R.id.server_listview);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(list.getChildAt(i).findViewById(R.id.reduce_image).isShown());
        }
    }
}
