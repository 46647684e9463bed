/*
 * Robolectric tests of the home-screen widgets, read back through ShadowAppWidgetManager.
 * createWidget makes a provider draw, the picker activities store the chosen site and widget type
 * in shared preferences, and refresh broadcasts make the providers redraw from log rows the tests
 * insert. Helpers insert a log row, read a widget's text or image resource, tap a widget's root
 * and read the activity it opened, and pick a row in a picker. The last two tests run the redraw
 * service and the redraw job in real time, wait for a timed redraw, then check that none follows
 * once they are destroyed.
 */
package com.telmelio.servermonitorplus.appwidgetprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.activity.StatusActivity;
import com.telmelio.servermonitorplus.activity.WidgetConfigActivity;
import com.telmelio.servermonitorplus.activity.WidgetLargeConfigActivity;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.service.WidgetBackgroundJobService;
import com.telmelio.servermonitorplus.service.WidgetBackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The home-screen widgets: pickers, the three providers and the redraw service, read from ShadowAppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Shadow of the app's AppWidgetManager: it creates widgets for a provider and layout, and
     * getViewFor returns the view built from the RemoteViews a provider last applied.
     */
    private ShadowAppWidgetManager mWidgets;
    /**
     * The prefs file the widget settings are read from here; per widget, widget_selected_id and
     * WidgetType keys carry the widget id as suffix.
     */
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mWidgets = shadowOf(AppWidgetManager.getInstance(LocalPeers.app()));
        mPrefs = LocalPeers.app().getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
        // Forgets services started earlier, so getNextStartedService in a test sees only starts
        // made after this point.
        shadowOf(LocalPeers.app()).clearStartedServices();
    }

    private static void log(int siteId, String code) {
        // Inserts a log row for siteId with this status code and 150 in the field the widgets show
        // as 150 ms, stamped with the current time.
        LocalPeers.db().insertLog(new LogInfo(0, siteId, code, 150, 1, System.currentTimeMillis(), "", 0, "", 0));
    }

    private String text(int widgetId, int viewId) {
        // Reads text from the view tree built for this widget's latest RemoteViews; the id must
        // name a TextView there.
        return ((TextView) mWidgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private int icon(int widgetId, int viewId) {
        // Returns the drawable resource id the ImageView was set from, so tests compare it with
        // R.drawable values.
        return shadowOf(((ImageView) mWidgets.getViewFor(widgetId).findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the widget and delivers the broadcast its PendingIntent sends. */
    private Intent click(int widgetId, int rootId) {
        View root = mWidgets.getViewFor(widgetId);
        // The root must be the expected layout before it is clicked, since a tap on any other view
        // would test the wrong PendingIntent.
        assertEquals(rootId, root.getId());
        root.performClick();
        // Draining the looper lets the broadcast the click sends reach its receiver, which starts
        // the activity read at the end.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(LocalPeers.app()).getBroadcastIntents();
        // The last broadcast in Robolectric's record is taken as the one the tap sent.
        Intent tap = sent.get(sent.size() - 1);
        // From API 26 on, a manifest receiver gets no implicit broadcast.
        assertNotNull(tap.getComponent() != null ? tap.getComponent() : tap.getPackage());
        // The activity started in answer to the tap, taken off the queue; null when none was
        // started.
        return shadowOf(LocalPeers.app()).getNextStartedActivity();
    }

    private Activity pick(Class<? extends Activity> picker, int widgetId, int position) {
        // Builds the configure intent a launcher sends for a new widget, carrying its widget id.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(LocalPeers.app(), picker)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(picker, intent).setup().get();
        ListView list = activity.findViewById(R.id.widget_list);
        // Taps the row at position as a user would; the picker must then save the choice and
        // finish.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // A configure activity has to return RESULT_OK with the same widget id and finish, or the
        // host drops the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void smallPickerStoresAndDrawsTheSiteAndItsTapOpensIt() {
        // The log row is written first, so the picked site already has a status to draw.
        log(2, "200");
        int id = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_item);
        pick(WidgetConfigActivity.class, id, 1);   // rows: sites 1-4 by id, no pre-check site

        // Row 1 stores site 2, and type 0 marks the small widget.
        assertEquals(2, mPrefs.getInt("widget_selected_id" + id, -1));
        assertEquals(0, mPrefs.getInt("WidgetType" + id, -1));
        assertEquals("Yahoo", text(id, R.id.widget_name_text));
        // Code 200 with the logged 150 is drawn as 200 OK in 150 ms, with the normal image.
        assertEquals("200 OK in 150 ms", text(id, R.id.txt_widget_status));
        assertEquals(R.drawable.widget_image_normal, icon(id, R.id.image_view_off_or_on));

        // The tap on the small layout opens the status screen with the stored site id as an int
        // extra.
        Intent opened = click(id, R.id.widget_layout);
        assertEquals(StatusActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("intent_site_id", -1));
    }

    @Test
    public void largePickerStoresAndDrawsTheSiteAndItsTapOpensIt() {
        // Code 1001 on site 4, a server, is drawn below as a closed port with the error image.
        log(4, "1001");
        int id = mWidgets.createWidget(WidgetLargeProvider.class, R.layout.large_widget_item);
        // Row 3 stores site 4, and type 1 marks the large widget.
        pick(WidgetLargeConfigActivity.class, id, 3);

        assertEquals(4, mPrefs.getInt("widget_selected_id" + id, -1));
        assertEquals(1, mPrefs.getInt("WidgetType" + id, -1));
        assertEquals("Google DNS", text(id, R.id.wiget_site_name));
        assertEquals("#4", text(id, R.id.widget_view_site_id));
        // The large widget marks a server with ic_server; the next test shows ic_website for a
        // website.
        assertEquals(R.drawable.ic_server, icon(id, R.id.widget_site_mark));
        assertEquals("Port 53 closed in 150 ms", text(id, R.id.txt_widget_status));
        assertEquals(R.drawable.widget_image_eorror, icon(id, R.id.image_view_off_or_on));

        // The large widget's root is widget_large_layout, and its tap opens the same status
        // screen.
        Intent opened = click(id, R.id.widget_large_layout);
        assertEquals(StatusActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(4, opened.getIntExtra("intent_site_id", -1));
    }

    @Test
    public void providersRedrawOnTheirRefreshBroadcastsAndTapsOpenTheSite() {
        // Both widgets start with no site stored in prefs.
        int small = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_item);
        int large = mWidgets.createWidget(WidgetLargeProvider.class, R.layout.large_widget_item);
        // No site stored yet: unknown.
        assertEquals("Unknown", text(small, R.id.txt_widget_status));
        assertEquals(R.drawable.widget_image_unknow, icon(small, R.id.image_view_off_or_on));
        // Creating the widgets started the redraw service.
        assertEquals(WidgetBackgroundService.class.getName(),
                shadowOf(LocalPeers.app()).getNextStartedService().getComponent().getClassName());

        // commit writes synchronously, so the providers read both ids when the broadcasts arrive;
        // site 3 is stored for both, and only the large widget is given type 1.
        mPrefs.edit().putInt("widget_selected_id" + small, 3).putInt("widget_selected_id" + large, 3)
                .putInt("WidgetType" + large, 1).commit();
        // Code 503 for site 3, drawn below as an error on both widgets.
        log(3, "503");
        // As the edit screens send them.
        LocalPeers.app().sendBroadcast(new Intent().setAction(WidgetData.REFRESH_ACTION));
        // Each provider answers its own refresh action, so both are sent to redraw both widgets.
        LocalPeers.app().sendBroadcast(new Intent().setAction(WidgetData.REFRESH_ACTION_LARGE_WIDGET));
        // Broadcasts are delivered on the main looper, so it is drained before reading the views.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bing", text(small, R.id.widget_name_text));
        // A 503 code reads Error 503 with the logged 150 ms and the error image.
        assertEquals("Error 503 in 150 ms", text(small, R.id.txt_widget_status));
        assertEquals(R.drawable.widget_image_eorror, icon(small, R.id.image_view_off_or_on));
        assertEquals("Bing", text(large, R.id.wiget_site_name));
        assertEquals(R.drawable.ic_website, icon(large, R.id.widget_site_mark));
        assertEquals("Error 503 in 150 ms", text(large, R.id.txt_widget_status));

        // Taps on both widgets carry the stored site id 3.
        assertEquals(3, click(small, R.id.widget_layout).getIntExtra("intent_site_id", -1));
        assertEquals(3, click(large, R.id.widget_large_layout).getIntExtra("intent_site_id", -1));
    }

    @Test
    public void countWidgetShowsPreCheckDownThenNormalThenErrors() {
        // The seeded pre-check log has request time 0: the pre-check counts as down.
        int id = mWidgets.createWidget(WidgetSiteCountProvider.class, R.layout.widget_site_count_item);
        // With the pre-check down, the amount reads 5 over the warning image.
        assertEquals("5", text(id, R.id.amount_tv));
        assertEquals(R.drawable.widget_image_warn, icon(id, R.id.widget_status_background));

        // A 1000 log for site 5 brings the pre-check up, so the image turns normal while the
        // amount stays 5.
        log(5, "1000");
        LocalPeers.app().sendBroadcast(new Intent().setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", text(id, R.id.amount_tv));
        assertEquals(R.drawable.widget_image_normal, icon(id, R.id.widget_status_background));

        // With sites 2 and 3 logged 500, the amount reads 2 over the error image.
        log(2, "500");
        log(3, "500");
        LocalPeers.app().sendBroadcast(new Intent().setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(id, R.id.amount_tv));
        assertEquals(R.drawable.widget_image_eorror, icon(id, R.id.widget_status_background));
    }

    @Test
    public void countWidgetTapOpensTheMainScreen() {
        int id = mWidgets.createWidget(WidgetSiteCountProvider.class, R.layout.widget_site_count_item);
        // The count widget's root is widget_count_layout, and its tap opens the main screen rather
        // than a status screen.
        Intent opened = click(id, R.id.widget_count_layout);
        assertEquals(ServerMonitorPlusActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void removingTheLastCountWidgetStopsTheRedrawService() {
        mWidgets.createWidget(WidgetSiteCountProvider.class, R.layout.widget_site_count_item);
        // As the system sends it to the provider.
        LocalPeers.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(LocalPeers.app(), WidgetSiteCountProvider.class)));
        // The provider's handler for the disabled broadcast runs on the looper and must stop the
        // redraw service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WidgetBackgroundService.class.getName(),
                shadowOf(LocalPeers.app()).getNextStoppedService().getComponent().getClassName());
    }


    @Test
    public void redrawServiceRedrawsEveryWidgetEachIntervalUntilStopped() throws Exception {
        // A small interval keeps the service's redraw rounds inside the 10-second bound checked
        // below.
        mPrefs.edit().putInt("request_status_interval_data", 2).commit();
        int small = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_item);
        // A count widget is added so one round is seen to redraw both widget kinds.
        int count = mWidgets.createWidget(WidgetSiteCountProvider.class, R.layout.widget_site_count_item);
        mPrefs.edit().putInt("widget_selected_id" + small, 1).commit();
        log(5, "1000");   // the pre-check is up

        // create() runs only onCreate; the rounds it schedules run in real time, so the test waits
        // on conditions instead of idling once.
        ServiceController<WidgetBackgroundService> service = Robolectric.buildService(WidgetBackgroundService.class).create();
        // The first round draws site 1's name on the small widget.
        LocalPeers.await(() -> "Google".equals(text(small, R.id.widget_name_text)));
        log(1, "404");
        // Times the gap from the new 404 log to the round that draws it.
        long changed = System.currentTimeMillis();
        LocalPeers.await(() -> text(small, R.id.txt_widget_status).startsWith("Error 404"));
        assertTrue(System.currentTimeMillis() - changed < 10000);
        // The same round redraws the count widget, which reads 1 with site 1 in error.
        assertEquals("1", text(count, R.id.amount_tv));

        // destroy() runs onDestroy; no round may redraw after it.
        service.destroy();
        assertNotRedrawnAfterStop(small);
    }

    private void assertNotRedrawnAfterStop(int small) throws Exception {
        // A 200 log for site 1 that any later round would draw.
        log(1, "200");
        long stopped = System.currentTimeMillis();
        // Waits about four seconds, idling the main looper every 100 ms, so a redraw posted there
        // would run.
        while (System.currentTimeMillis() - stopped < 4000) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The widget still shows the 404 drawn before the stop.
        assertTrue(text(small, R.id.txt_widget_status).startsWith("Error 404"));
    }

    @Test
    public void redrawJobStopsRedrawingWhenDestroyed() throws Exception {
        // The job reads the high-priority interval, kept small here for the same reason.
        mPrefs.edit().putInt("high_priority_request_status_interval_data", 2).commit();
        int small = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_item);
        mPrefs.edit().putInt("widget_selected_id" + small, 1).commit();
        log(5, "1000");
        log(1, "404");
        ServiceController<WidgetBackgroundJobService> job = Robolectric.buildService(WidgetBackgroundJobService.class).create();
        // The job is started by hand with null parameters, since no scheduler runs it here.
        job.get().onStartJob(null);
        LocalPeers.await(() -> text(small, R.id.txt_widget_status).startsWith("Error 404"));
        // Destroying the job must end its rounds, as the shared check then proves.
        job.destroy();
        assertNotRedrawnAfterStop(small);
    }
}
