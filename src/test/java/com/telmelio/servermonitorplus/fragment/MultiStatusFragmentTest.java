/*
 * Robolectric test that seeds log rows, launches the main activity, opens "All Charts" and checks
 * the two site lists and the bars the chart draws. Tapping list rows must uncheck a site and drop
 * its series. findText locates the menu entry by its visible label, series reads every bar back
 * through its value binding, and tap clicks a row. After every UI action the main looper is idled
 * so that work posted to the main thread has run before the views are read.
 */
package com.telmelio.servermonitorplus.fragment;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.telmelio.servermonitorplus.LocalPeers.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** All chart: the lists of monitored sites and one series per checked site. */
@RunWith(RobolectricTestRunner.class)
public class MultiStatusFragmentTest {

    /**
     * One hour in milliseconds; log create times are set back from now by whole hours, so 30 *
     * HOUR lies 108,000,000 ms in the past.
     */
    private static final long HOUR = 3600000L;

    /**
     * Depth-first, pre-order walk that returns the first view in tree order whose text equals the
     * given string exactly, or null if no view matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<List<Double>> series(Activity activity) {
        // The chart view is taken as the first child of the multistatus_chart container; the cast
        // throws if that child is something else.
        RadCartesianChartView chart = (RadCartesianChartView) ((ViewGroup) activity.findViewById(R.id.multistatus_chart)).getChildAt(0);
        List<List<Double>> all = new ArrayList<>();
        // Series are read in the order the chart holds them, and each must be a BarSeries or the
        // cast throws.
        for (CartesianSeries each : chart.getSeries()) {
            BarSeries bars = (BarSeries) each;
            List<Double> values = new ArrayList<>();
            for (Object item : bars.getData()) {
                // The value binding maps each data item to its bar value, and doubleValue lets the
                // result compare equal to Double literals.
                values.add(((Number) bars.getValueBinding().getValue(item)).doubleValue());
            }
            all.add(values);
        }
        return all;
    }

    private static void tap(ListView list, int position) {
        // The row view comes fresh from the adapter, so it is not one the list has on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Idling runs whatever the click posted to the main thread before the test reads the
        // checkbox or the chart.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allChartDrawsOneSeriesPerCheckedSiteAndUncheckingRemovesIt() {
        long now = System.currentTimeMillis();
        // Site 3 is switched off, so it must drop out of the website list.
        db().updateSite(3, new String[]{"is_monitoring"}, new int[]{0});
        // Site 4 gets two logs, two hours and one hour back, which become its two bars.
        db().insertLog(new LogInfo(0, 4, "0", 50, 0, now - 2 * HOUR, "", 0, "", 1));
        db().insertLog(new LogInfo(0, 4, "0", 5000, 0, now - HOUR, "", 0, "", 1));
        db().insertLog(new LogInfo(0, 1, "200", 500, 0, now - 3 * HOUR, "", 0, "", 1));
        db().insertLog(new LogInfo(0, 2, "200", 700, 0, now - 30 * HOUR, "", 0, "", 1));
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(ServerMonitorPlusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((View) findText(activity.getWindow().getDecorView(), "All Charts").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView servers = (ListView) activity.findViewById(R.id.multistatus_server_list);
        ListView websites = (ListView) activity.findViewById(R.id.multistatus_website_list);
        assertEquals(2, servers.getAdapter().getCount());   // sites 4 and 5
        assertEquals(2, websites.getAdapter().getCount());  // sites 1 and 2; 3 is not monitored
        // Servers then websites; 50 ms, 5 s and 500 ms on TimeResult's scale; site 2's log is too old.
        List<Double> none = new ArrayList<>();
        // The outer list follows the rows of the server list and then the website list, so the
        // entries are for sites 4, 5, 1 and 2.
        assertEquals(Arrays.asList(Arrays.asList(50.0, 250.0), none, Arrays.asList(150.0), none), series(activity));

        // Tapping website row 0 (site 1) unchecks it, and its series is removed, leaving three.
        tap(websites, 0);
        // A fresh row view from the adapter shows the unchecked state the adapter now holds.
        assertFalse(((CheckBox) websites.getAdapter().getView(0, null, websites).findViewById(R.id.checkbox_multistatus_site)).isChecked());
        assertEquals(Arrays.asList(Arrays.asList(50.0, 250.0), none, none), series(activity));
        // Unchecking server row 0 (site 4) leaves only the two empty series of sites 5 and 2.
        tap(servers, 0);
        assertEquals(Arrays.asList(none, none), series(activity));
    }
}
