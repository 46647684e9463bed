/*
 * Robolectric tests that store known request logs, open the compare screen and read back the
 * number each bar chart shows. Each statistic has its own container holding a cartesian chart. Bar
 * series 0 belongs to the first chosen site and series 1 to the second, and value() digs that
 * number out. Sites and days are picked through the same dialogs a user sees. Window presets and
 * the Apdex threshold are changed through the menu and the threshold dialog, and are checked again
 * after a recreate.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import static com.telmelio.servermonitorplus.LocalPeers.app;
import static com.telmelio.servermonitorplus.LocalPeers.db;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Compare: the eight charts' values from known logs, site and time picks, the presets, Apdex T. */
@RunWith(RobolectricTestRunner.class)
public class CompareActivityTest {

    /**
     * One hour in milliseconds; log times are placed as multiples of it back from now.
     */
    private static final long HOUR = 3600000L;

    private static ActivityController<CompareActivity> open(int code) {
        // default_site_id 1 names the first site. The tests pass code 0 when site 1 should be
        // charted on open, and -1 when sites are picked by hand.
        Intent intent = new Intent(app(), CompareActivity.class)
                .putExtra(CompareActivity.OPEN_COMPARE_CODE, code).putExtra("default_site_id", 1);
        ActivityController<CompareActivity> controller = Robolectric.buildActivity(CompareActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void log(int siteId, String code, int ms, long time) {
        // Only the site id, code, request time and log time vary here. The last argument is 1 for
        // code "200" and 0 otherwise.
        db().insertLog(new LogInfo(0, siteId, code, ms, 0, time, "", 0, "", "200".equals(code) ? 1 : 0));
    }

    /** The value the chart in the container shows for slot 0 (site 1) or 1 (site 2). */
    private static double value(CompareActivity activity, int container, int slot) {
        // The chart is expected to be the container's first child, and only the series' first data
        // point is read, giving one bar per site.
        RadCartesianChartView chart = (RadCartesianChartView) ((ViewGroup) activity.findViewById(container)).getChildAt(0);
        BarSeries series = (BarSeries) chart.getSeries().get(slot);
        return ((Number) series.getValueBinding().getValue(series.getData().get(0))).doubleValue();
    }

    /**
     * The search is depth-first with the root checked first, and it returns the first view of the
     * type. It reaches dialog views that this test has no ids for.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void chooseSite(CompareActivity activity, int button, int position) {
        activity.findViewById(button).performClick();
        idle();
        RecyclerView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // The dialog's list is not laid out on its own here, so it is measured and laid out at 800
        // by 1600 pixels to create view holders. Without this, findViewHolderForAdapterPosition
        // returns null. Positions are zero-based, so position 2 is "#3 Bing".
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void openingWithADefaultSiteFillsTheEightChartsFromItsLogs() {
        long now = System.currentTimeMillis();
        log(1, "200", 50, now - 30 * HOUR);   // before the 24 h window
        log(1, "200", 100, now - 5 * HOUR);
        log(1, "200", 200, now - 4 * HOUR);
        log(1, "500", 700, now - 3 * HOUR);
        log(1, "200", 0, now - 2 * HOUR);     // no request time: left out
        log(1, "200", 300, now - 2 * HOUR + 1);
        log(1, "200", 900, now - HOUR);
        CompareActivity activity = open(0).get();

        assertEquals("#1 Google", ((Button) activity.findViewById(R.id.choose_site)).getText().toString());
        // Five logs fall in the 24-hour window, since the 30-hour-old log and the zero-time log
        // are left out. Four of the five have code 200, giving 4 / 5 = 80 %.
        assertEquals(80.0, value(activity, R.id.status_container, 0), 0);
        assertEquals(5, value(activity, R.id.log_count_container, 0), 0);
        assertEquals(900, value(activity, R.id.max_container, 0), 0);
        assertEquals(100, value(activity, R.id.min_container, 0), 0);
        // These values fit only the four 200 logs: 100, 200, 300 and 900. The mean is 1500 / 4 =
        // 375 and the median is (200 + 300) / 2 = 250. The sample deviation is sqrt(387500 / 3) ≈
        // 359. With the 700 ms failure included, the mean would be 440. Max and min come out the
        // same either way.
        assertEquals(375, value(activity, R.id.average_container, 0), 0);
        assertEquals(250, value(activity, R.id.median_container, 0), 0);
        assertEquals(359, value(activity, R.id.standard_container, 0), 0);
        // T = 500 ms: 100, 200, 300 satisfied; 700, 900 tolerating: (3 + 2 / 2) / 5.
        assertEquals(0.8, value(activity, R.id.apdex_container, 0), 0);
        // Slot 1 belongs to the second site, which is never chosen here, so its count is 0.
        assertEquals(0, value(activity, R.id.log_count_container, 1), 0);
    }

    private static void pickDay(CompareActivity activity, int button, long day) {
        activity.findViewById(button).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(day);
        // Only year, month and day are set on the picker, and the positive button applies them.
        find(picker.getWindow().getDecorView(), DatePicker.class)
                .updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        ((android.app.AlertDialog) picker).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pickedSitesAndTimesTakeEffectOnOkOnly() {
        long now = System.currentTimeMillis();
        log(2, "200", 400, now - 30 * HOUR);
        log(2, "200", 600, now - HOUR);
        CompareActivity activity = open(-1).get();
        Button first = (Button) activity.findViewById(R.id.choose_site);

        // Tapping the site info header opens the selection panel. A site picked there shows on the
        // button at once, but Cancel resets the button and closes the panel, so the pick never
        // reaches the charts.
        activity.findViewById(R.id.site_info_layout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expand_layout).getVisibility());
        chooseSite(activity, R.id.choose_site, 2);
        assertEquals("#3 Bing", first.getText().toString());
        activity.findViewById(R.id.compare_cancel).performClick();
        assertEquals("Choose a site", first.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.expand_layout).getVisibility());

        // Site 2 alone, from two days back (the time of day kept) to one day back.
        activity.findViewById(R.id.site_info_layout).performClick();
        chooseSite(activity, R.id.choose_site2, 1);
        pickDay(activity, R.id.time_start2, now - 48 * HOUR);
        pickDay(activity, R.id.time_end2, now - 24 * HOUR);
        activity.findViewById(R.id.compare_ok).performClick();
        idle();

        // With the window running from 48 to 24 hours back, only site 2's 30-hour-old 400 ms log
        // falls inside, and the 1-hour-old 600 ms log is left out. Slot 0 stays empty because the
        // earlier pick of site 3 was cancelled.
        assertEquals(1, value(activity, R.id.log_count_container, 1), 0);
        assertEquals(400, value(activity, R.id.max_container, 1), 0);
        assertEquals(100.0, value(activity, R.id.status_container, 1), 0);
        assertEquals(0, value(activity, R.id.log_count_container, 0), 0);
    }

    @Test
    public void presetWindowAndApdexThresholdRedrawTheCharts() {
        long now = System.currentTimeMillis();
        log(1, "200", 2000, now - 30 * HOUR);
        log(1, "200", 300, now - HOUR);
        ActivityController<CompareActivity> controller = open(0);
        CompareActivity activity = controller.get();
        // The default 24-hour window holds only the 1-hour-old log. The 48-hour preset also takes
        // in the 30-hour-old one.
        assertEquals(1, value(activity, R.id.log_count_container, 0), 0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_compare_48));
        idle();
        assertEquals(2, value(activity, R.id.log_count_container, 0), 0);
        // T = 500 ms: 300 satisfied, 2000 frustrated.
        assertEquals(0.5, value(activity, R.id.apdex_container, 0), 0);

        activity.findViewById(R.id.compare_apdex_set).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText threshold = (EditText) dialog.findViewById(R.id.compare_edit_time);
        // 2147483648 is one more than Integer.MAX_VALUE, so it does not fit an int. It must draw
        // the range toast, after which the same dialog is used again for the valid value.
        threshold.setText("2147483648");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a value from 1 to 100000", ShadowToast.getTextOfLatestToast());
        threshold.setText("1000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // T = 1000 ms: 300 satisfied, 2000 tolerating.
        assertEquals(0.75, value(activity, R.id.apdex_container, 0), 0);

        // recreate() destroys and rebuilds the activity, and both the 48-hour window and T = 1000
        // ms must survive it.
        activity = controller.recreate().get();
        idle();
        assertEquals(2, value(activity, R.id.log_count_container, 0), 0);
        assertEquals(0.75, value(activity, R.id.apdex_container, 0), 0);
    }

    @Test
    public void aCommaDecimalLocaleGivesTheSameShareAndApdex() {
        long now = System.currentTimeMillis();
        log(1, "200", 100, now - 2 * HOUR);
        log(1, "500", 700, now - HOUR);
        Locale given = Locale.getDefault();
        // The German locale writes decimals with a comma, and the expected share and Apdex must
        // not change under it. The default is restored in finally because it is JVM-wide and would
        // otherwise carry into later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            CompareActivity activity = open(0).get();
            assertEquals(50.0, value(activity, R.id.status_container, 0), 0);
            // T = 500 ms: 100 satisfied, 700 tolerating.
            assertEquals(0.75, value(activity, R.id.apdex_container, 0), 0);
        } finally {
            Locale.setDefault(given);
        }
    }
}
