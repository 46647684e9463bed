/*
 * Tests of the ping tool. The Ping menu item of StatusActivity starts JumpActivity with an intent
 * that carries the site. The test then builds JumpActivity from that same intent, so the address
 * field is filled from the site row. Tapping the ping button runs a real ping whose output is
 * written to a TextView, so results are awaited by polling rather than asserted at once.
 */
package com.telmelio.servermonitorplus.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static com.telmelio.servermonitorplus.LocalPeers.app;
import static com.telmelio.servermonitorplus.LocalPeers.pointSite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ping tool: StatusActivity's Ping item opens JumpActivity, whose PingFragment runs ping. */
@RunWith(RobolectricTestRunner.class)
public class JumpActivityTest {

    @After
    public void closeStatus() {
        // Closes any status screens that were opened, so that one test's StatusActivity does not
        // carry into the next.
        new StatusActivityTest().closeAll();
    }

    @Test
    public void pingItemOpensThePingToolWhichPingsTheSiteHost() throws Exception {
        StatusActivityTest.offline();
        // Points site 4 at the loopback address so that the ping can succeed on the test machine.
        pointSite(4, "127.0.0.1", 1, "ICMP");
        StatusActivity status = StatusActivityTest.open(4, false).get();
        status.onOptionsItemSelected(new RoboMenuItem(R.id.menu_status_ping));
        // Building JumpActivity from the captured intent keeps the extras that the status screen
        // put on it.
        Intent ping = shadowOf(app()).getNextStartedActivity();
        assertEquals(JumpActivity.class.getName(), ping.getComponent().getClassName());

        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class, ping).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", ((EditText) jump.findViewById(R.id.edit_fragment_ping_address)).getText().toString());
        jump.findViewById(R.id.button_ping_fragment).performClick();
        final TextView output = (TextView) jump.findViewById(R.id.text_fragment_ping_context);
        // Waits until the real ping output reports four packets sent and four received.
        LocalPeers.await(() -> output.getText().toString().contains("4 packets transmitted, 4 received"));
        assertTrue(output.getText().toString().startsWith("Ping result is ...\nPING 127.0.0.1"));
    }

    @Test
    public void aMissingSiteLeavesTheAddressEmptyAndAnInvalidOneShowsTheError() throws Exception {
        // The first intent carries no site id, and the second carries id 99, which matches no
        // site. Both must leave the address empty instead of failing.
        for (Intent missing : new Intent[]{new Intent(app(), JumpActivity.class).putExtra("SortTool", 0),
                new Intent(app(), JumpActivity.class).putExtra("SortTool", 0).putExtra("pingsiteid", 99)}) {
            JumpActivity empty = Robolectric.buildActivity(JumpActivity.class, missing).setup().get();
            assertEquals("", ((EditText) empty.findViewById(R.id.edit_fragment_ping_address)).getText().toString());
        }
        Intent ping = new Intent(app(), JumpActivity.class).putExtra("SortTool", 0).putExtra("pingsiteid", 4);
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class, ping).setup().get();
        ((EditText) jump.findViewById(R.id.edit_fragment_ping_address)).setText("localhost");
        jump.findViewById(R.id.button_ping_fragment).performClick();
        final TextView output = (TextView) jump.findViewById(R.id.text_fragment_ping_context);
        LocalPeers.await(() -> output.getText().toString().equals("Ping result is ...\nError: Invalid network address"));
    }
}
