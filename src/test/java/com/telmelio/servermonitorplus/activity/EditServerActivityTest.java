package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.rey.material.widget.Spinner;
import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.provider.DNSConfiguration;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import static com.telmelio.servermonitorplus.activity.EditWebsiteActivityTest.idle;
import static com.telmelio.servermonitorplus.activity.EditWebsiteActivityTest.site;
import static com.telmelio.servermonitorplus.activity.EditWebsiteActivityTest.sites;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server editor: every protocol form, DNS Test, Save by OK and Back, Cancel, Delete, switch. */
@RunWith(RobolectricTestRunner.class)
public class EditServerActivityTest {

    static EditServerActivity form(long id, boolean precheck) {
        Intent intent = new Intent(LocalPeers.app(), EditServerActivity.class);
        intent.putExtra("intent_site_id", id);
        intent.putExtra("PrecheckMark", precheck);
        EditServerActivity activity = Robolectric.buildActivity(EditServerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void protocol(EditServerActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinner_editServer)).performItemClick(null, position, position);
    }

    private static void text(EditServerActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(EditServerActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(EditServerActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(EditServerActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void identity(int siteId, String json) {
        LocalPeers.db().getSQLiteDatabase().execSQL("UPDATE site SET protocol_identity=? WHERE _id=?",
                new Object[]{json, siteId});
    }

    @Test
    public void eachProtocolFormIsStored() {
        EditServerActivity activity = form(-1, false);
        protocol(activity, 1);
        text(activity, R.id.domain_name_edit, "127.0.0.1");
        text(activity, R.id.name_edit, "Sock");
        text(activity, R.id.port_edit, "8080");
        click(activity, R.id.edit_ok);
        SiteInfo saved = site("site_name=?", "Sock");
        assertEquals("SOCKET", saved.getPort_type());
        assertEquals(8080, saved.getServer_port());
        assertTrue(saved.isIs_server() && saved.isIs_monitoring());
        assertEquals("1000/0", saved.getStatus_codes());
        assertEquals(ServerMonitorPlusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = form(-1, false);
        text(activity, R.id.domain_name_edit, "127.0.0.2");
        click(activity, R.id.edit_ok);
        saved = site("site_address=?", "127.0.0.2");
        assertEquals("127.0.0.2", saved.getSite_name());
        assertEquals("ICMP", saved.getPort_type());
        assertEquals(1, saved.getServer_port());

        activity = form(-1, false);
        protocol(activity, 2);
        assertEquals("22", text(activity, R.id.port_edit));
        text(activity, R.id.domain_name_edit, "127.0.0.3");
        text(activity, R.id.ftp_username, "u");
        text(activity, R.id.ftp_password, "p");
        click(activity, R.id.edit_ok);
        saved = site("site_address=?", "127.0.0.3");
        User user = EditServerActivity.analysisJson(saved.getProtocol_identity());
        assertEquals("SSH u p 22", saved.getPort_type() + " " + user.getServer_username() + " "
                + user.getServer_password() + " " + saved.getServer_port());

        activity = form(-1, false);
        protocol(activity, 3);
        assertTrue(shown(activity, R.id.ftp_layout) && !shown(activity, R.id.ftp_username));
        text(activity, R.id.domain_name_edit, "127.0.0.4");
        click(activity, R.id.edit_ok);
        user = EditServerActivity.analysisJson(site("site_address=?", "127.0.0.4").getProtocol_identity());
        assertEquals("anonymous/", user.getServer_username() + "/" + user.getServer_password());

        activity = form(-1, false);
        protocol(activity, 3);
        click(activity, R.id.checkbox_anonymous);
        assertTrue(shown(activity, R.id.ftp_username) && shown(activity, R.id.ftp_password));
        text(activity, R.id.domain_name_edit, "127.0.0.5");
        text(activity, R.id.ftp_username, "f");
        text(activity, R.id.ftp_password, "g");
        click(activity, R.id.edit_ok);
        saved = site("site_address=?", "127.0.0.5");
        user = EditServerActivity.analysisJson(saved.getProtocol_identity());
        assertEquals("FTP f g 21", saved.getPort_type() + " " + user.getServer_username() + " "
                + user.getServer_password() + " " + saved.getServer_port());

        activity = form(-1, false);
        protocol(activity, 4);
        assertTrue(shown(activity, R.id.DNSContentLayout) && !shown(activity, R.id.port_edit));
        ((Spinner) activity.findViewById(R.id.record_type_spinner)).performItemClick(null, 1, 1);
        text(activity, R.id.domain_name_edit, "127.0.0.6");
        text(activity, R.id.domain_lookup_et, "example.test");
        text(activity, R.id.expect_lookup_result_et, "alias.example.test.");
        click(activity, R.id.edit_ok);
        saved = site("site_address=?", "127.0.0.6");
        DNSConfiguration dns = EditServerActivity.analysisDNSJson(saved.getProtocol_identity());
        assertEquals("DNS 53 CNAME example.test alias.example.test.", saved.getPort_type() + " "
                + saved.getServer_port() + " " + dns.getRecord_type() + " " + dns.getLookup_domain()
                + " " + dns.getExpected_results());
    }

    @Test
    public void editShowsTheStoredFormAndTheBackKeySaves() {
        LocalPeers.pointSite(4, "127.0.0.1", 2121, "FTP");
        identity(4, "{\"server_username\":\"joe\",\"server_password\":\"pw\"}");
        EditServerActivity activity = form(4, false);
        assertEquals("FTP", ((Spinner) activity.findViewById(R.id.spinner_editServer)).getSelectedItem());
        assertFalse(((android.widget.CheckBox) activity.findViewById(R.id.checkbox_anonymous)).isChecked());
        assertEquals("joe pw 2121", text(activity, R.id.ftp_username) + " "
                + text(activity, R.id.ftp_password) + " " + text(activity, R.id.port_edit));
        text(activity, R.id.ftp_password, "pw2");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        SiteInfo saved = site("_id=4");
        assertEquals("pw2", EditServerActivity.analysisJson(saved.getProtocol_identity()).getServer_password());
        assertEquals(2121, saved.getServer_port());
        assertTrue(activity.isFinishing());

        LocalPeers.pointSite(4, "127.0.0.1", 53, "DNS");
        identity(4, "{\"record_type\":\"MX\",\"lookup_domain\":\"example.test\",\"expected_results\":\"10 mx.test.\"}");
        activity = form(4, false);
        assertEquals("MX", ((Spinner) activity.findViewById(R.id.record_type_spinner)).getSelectedItem());
        assertEquals("example.test", text(activity, R.id.domain_lookup_et));
        assertEquals("10 mx.test.", text(activity, R.id.expect_lookup_result_et));
        assertTrue(shown(activity, R.id.DNSContentLayout));
    }

    @Test
    public void dnsTestFillsTheExpectedResultFromTheServer() throws Exception {
        DatagramSocket socket = null;
        for (int i = 0; socket == null; i++) {
            try {
                socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
            } catch (BindException busy) {
                if (i == 200) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        final DatagramSocket server = socket;
        Thread responder = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    server.receive(packet);
                    Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                    Message answer = new Message(query.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    answer.addRecord(query.getQuestion(), Section.QUESTION);
                    answer.addRecord(new ARecord(query.getQuestion().getName(), DClass.IN, 60,
                            InetAddress.getByName("10.1.2.3")), Section.ANSWER);
                    byte[] wire = answer.toWire();
                    server.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                }
            } catch (Exception closed) {
                // socket closed at the end of the test
            }
        });
        responder.start();
        try {
            EditServerActivity activity = form(-1, false);
            protocol(activity, 4);
            text(activity, R.id.domain_name_edit, "127.0.0.1");
            text(activity, R.id.domain_lookup_et, "www.example.test");
            click(activity, R.id.test_btn);
            for (int i = 0; i < 200 && text(activity, R.id.expect_lookup_result_et).isEmpty(); i++) {
                Thread.sleep(100);
                idle();
            }
            assertEquals("10.1.2.3", text(activity, R.id.expect_lookup_result_et));
        } finally {
            server.close();
        }
    }

    @Test
    public void deleteCancelPrecheckAndSwitch() {
        StatusActivity.sStatusActivity = null; // as in a process where no status screen opened
        EditServerActivity activity = form(4, false);
        click(activity, R.id.edit_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(site("_id=4"));
        assertEquals(ServerMonitorPlusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        long before = sites();
        activity = form(-1, false);
        text(activity, R.id.domain_name_edit, "127.0.0.1");
        click(activity, R.id.edit_cancel);
        assertTrue(activity.isFinishing());
        assertEquals(before, sites());

        activity = form(-1, true);
        assertEquals("8.8.8.8", text(activity, R.id.domain_name_edit));
        assertFalse(shown(activity, R.id.edit_delete) || shown(activity, R.id.Ibtn_server_contact));
        text(activity, R.id.domain_name_edit, "127.0.0.1");
        click(activity, R.id.edit_ok);
        assertNull(site("_id=5"));
        SiteInfo precheck = site("is_precheck=1");
        assertEquals("127.0.0.1 ICMP", precheck.getSite_address() + " " + precheck.getPort_type());
        assertEquals(before, sites());

        activity = form(-1, true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.switch_edit_mode));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditWebsiteActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getLongExtra("intent_site_id", 0) == -1 && next.getBooleanExtra("PrecheckMark", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requiredFieldsAndPortAreEnforced() {
        long before = sites();
        EditServerActivity activity = form(-1, false);
        click(activity, R.id.edit_ok);
        assertEquals(activity.getString(R.string.edit_remind), ShadowToast.getTextOfLatestToast());

        activity = form(-1, false);
        protocol(activity, 1);
        text(activity, R.id.domain_name_edit, "127.0.0.1");
        EditText port = activity.findViewById(R.id.port_edit);
        port.requestFocus();
        port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
        assertEquals("", port.getText().toString());
        click(activity, R.id.edit_ok);
        assertEquals(activity.getString(R.string.port_remind), ShadowToast.getTextOfLatestToast());

        for (int protocol = 2; protocol <= 3; protocol++) {
            activity = form(-1, false);
            protocol(activity, protocol);
            if (protocol == 3) {
                click(activity, R.id.checkbox_anonymous);
            }
            text(activity, R.id.domain_name_edit, "127.0.0.1");
            click(activity, R.id.edit_ok);
            assertEquals(activity.getString(R.string.account_remind), ShadowToast.getTextOfLatestToast());
        }

        activity = form(-1, false);
        protocol(activity, 4);
        text(activity, R.id.domain_name_edit, "127.0.0.1");
        click(activity, R.id.test_btn);
        assertEquals(activity.getString(R.string.record_information_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(activity, R.id.edit_ok);
        assertEquals(activity.getString(R.string.record_information_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, sites());

        activity = form(4, false);
        text(activity, R.id.domain_name_edit, "");
        click(activity, R.id.edit_ok);
        assertEquals(activity.getString(R.string.edit_remind), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("8.8.8.8", site("_id=4").getSite_address());
    }
}
