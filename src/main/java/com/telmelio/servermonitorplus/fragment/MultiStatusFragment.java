/*
 * Two cursors of monitored servers and websites feed two checkable lists and one bar chart of
 * request times over a configurable period. Which rows are checked is held in the maps returned by
 * the adapters' static getIsSelected, keyed by list position. A tap flips a row's entry, redraws
 * that list and rebuilds the whole chart through drawChart. drawChart rebuilds both axes and then
 * calls addSiteSeries, first for servers and then for websites. It passes along the running series
 * count, so each new site takes the next colour slot. Both cursors stay open for as long as the
 * view exists, because every redraw walks them again; onDestroyView closes them.
 */
package com.telmelio.servermonitorplus.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.MulServerListAdapter;
import com.telmelio.servermonitorplus.provider.MulWebsiteListAdapter;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.RandomColor;
import com.telerik.android.common.Function;
import com.telerik.widget.chart.engine.axes.AxisTickModel;
import com.telerik.widget.chart.engine.axes.MajorTickModel;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;
import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Drawer page "All charts": two checkable lists of the monitored servers and websites, and one
 * chart with a bar series of request times for every checked site.
 */
public class MultiStatusFragment extends Fragment {

    private ServerMonitorPlus mServerMonitor;

    private View mMultiStatusView;

    /**
     * Each cursor backs its list and is also walked by addSiteSeries on every redraw, which moves
     * its position.
     */
    private Cursor mServerCursor, mWebsiteCursor;

    private MulServerListAdapter mServerAdapter;

    private MulWebsiteListAdapter mWebsiteAdapter;

    /**
     * Built in code and added to the layout's container; a new chart is made each time the view is
     * created.
     */
    private RadCartesianChartView mChartView;

    /**
     * Series colour by site id. It outlives the view, so a redraw or a return to this page does
     * not recolour a site.
     */
    private HashMap<Integer, Integer> mSiteColors = new HashMap<Integer, Integer>();

    /**
     * Returns a palette colour for an index; callers keep that index in 0..5 with seriesCount % 6.
     */
    private RandomColor mRandomColor = new RandomColor();

    public MultiStatusFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("MultiStatusFragment onCreateView");
        ((ServerMonitorPlusActivity) getActivity()).setCurrentFragment(MultiStatusFragment.this);
        // Set here rather than in onCreate, so it is ready before the adapters and drawChart use
        // it.
        mServerMonitor = (ServerMonitorPlus) getActivity().getApplicationContext();

        mMultiStatusView = inflater.inflate(R.layout.frag_multistatus, null);

        ActionBar actionBar = ((ServerMonitorPlusActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.all_chart));
        actionBar.setDisplayShowCustomEnabled(false);

        // Every row starts checked (the adapters' initDate).
        mServerCursor = mServerMonitor.mDateBaseAdapter.getAllServersByMonitoring();
        mServerAdapter = new MulServerListAdapter(getActivity(), mServerCursor);
        ListView serverList = (ListView) mMultiStatusView.findViewById(R.id.multistatus_server_list);
        serverList.setAdapter(mServerAdapter);
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unboxing get(position) needs an entry for every position, which the adapter's
                // initial all-checked state supplies.
                MulServerListAdapter.getIsSelected().put(position,
                        !MulServerListAdapter.getIsSelected().get(position));
                // Redraws the rows so the tapped checkbox shows its new state.
                mServerAdapter.notifyDataSetChanged();
                // The chart is rebuilt from scratch, not patched, on every tap.
                drawChart();
            }
        });

        mWebsiteCursor = mServerMonitor.mDateBaseAdapter.getAllWebsitesByMonitoring();
        mWebsiteAdapter = new MulWebsiteListAdapter(getActivity(), mWebsiteCursor);
        ListView websiteList = (ListView) mMultiStatusView.findViewById(R.id.multistatus_website_list);
        websiteList.setAdapter(mWebsiteAdapter);
        websiteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same toggle as for servers, on the websites' own map.
                MulWebsiteListAdapter.getIsSelected().put(position,
                        !MulWebsiteListAdapter.getIsSelected().get(position));
                mWebsiteAdapter.notifyDataSetChanged();
                drawChart();
            }
        });

        mChartView = new RadCartesianChartView(getActivity());
        ViewGroup chartContainer = (ViewGroup) mMultiStatusView.findViewById(R.id.multistatus_chart);
        chartContainer.addView(mChartView);
        // The first draw runs with every row checked.
        drawChart();

        return mMultiStatusView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("MultiStatusFragment onDestroyView");
        // Once closed, the cursors must not be walked again, so nothing may call drawChart after
        // this.
        if (mServerCursor != null) {
            mServerCursor.close();
        }
        if (mWebsiteCursor != null) {
            mWebsiteCursor.close();
        }
    }

    /**
     * Rebuilds the chart: the axes for the display period, then one series per checked site,
     * servers first.
     */
    private void drawChart() {
        SharedPreferences dataPref = getActivity().getSharedPreferences("com.telmelio.servermonitorplus.xml",
                Context.MODE_PRIVATE);
        // The number of hours shown, 24 when the preference is unset.
        int displayHours = dataPref.getInt("status_chart_display_period_data", 24);
        Calendar end = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        // The long factor keeps the product from overflowing int. For example, 720 hours is
        // 2,592,000,000 ms, which is above Integer.MAX_VALUE.
        start.setTimeInMillis(end.getTimeInMillis() - displayHours * 3600000L);

        DateTimeContinuousAxis horizontalAxis = new DateTimeContinuousAxis();
        horizontalAxis.setMinimum(start);
        horizontalAxis.setMaximum(end);
        // About six ticks over the period: 24 hours gives a tick every 4 hours.
        horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
        // The step in minutes is hours×10 and the span is hours×60 minutes, so any period gives
        // 60/10 = 6 steps.
        horizontalAxis.setMajorStep(displayHours * 10);
        horizontalAxis.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object o) {
                // Both formatters are created per label, in the default locale and time zone.
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
                // Ticks at midnight show the date, all others the time.
                String time = timeFormat.format(((MajorTickModel) o).value());
                return time.equals("00:00") ? dateFormat.format(((MajorTickModel) o).value()) : time;
            }
        });
        horizontalAxis.setShowLabels(true);
        mChartView.setHorizontalAxis(horizontalAxis);

        LinearAxis verticalAxis = new LinearAxis();
        // Only the minimum and the step are fixed; the axis finds its own maximum from the data.
        verticalAxis.setMinimum(0);
        verticalAxis.setMajorStep(100);
        verticalAxis.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object o) {
                // Undoes TimeResult's scale, where each step of 100 above 100 is one more decade:
                // 100 is 100 ms, 200 is 1 s, 300 is 10 s, 400 is 100 s.
                double value = ((AxisTickModel) o).value();
                // Traced for value 250: ceil(2.5) − 1 gives decade 2, then (250 − 200) × 100 =
                // 5000 ms, shown as "5s". For value 50 the decade is 0, so it stays 50 ms. For
                // value 0, ceil(0) − 1 is −1, which max clamps to 0.
                int decade = Math.max(0, (int) Math.ceil(value / 100) - 1);
                double ms = decade == 0 ? value : (value - 100 * decade) * Math.pow(10, decade);
                // Seconds are rounded half up: 1500 ms gives "2s", and 999 ms stays "999ms".
                return ms >= 1000 ? Math.round(ms / 1000) + "s" : Math.round(ms) + "ms";
            }
        });
        verticalAxis.setShowLabels(true);
        mChartView.setVerticalAxis(verticalAxis);

        // Old series are removed first, since drawChart runs again after every toggle.
        mChartView.getSeries().clear();
        // The server count is passed on, so the first website continues the colour slots after the
        // last server.
        int seriesCount = addSiteSeries(mServerCursor, MulServerListAdapter.getIsSelected(), start, 0);
        addSiteSeries(mWebsiteCursor, MulWebsiteListAdapter.getIsSelected(), start, seriesCount);
    }

    /**
     * Adds a series for each checked row of siteCursor and returns the series count so far. The
     * site id is read from the cursor, since the adapters record it only for rows they have
     * bound.
     */
    private int addSiteSeries(Cursor siteCursor, HashMap<Integer, Boolean> isSelected, Calendar start,
                              int seriesCount) {
        // No cursor means no series, and the count is returned unchanged.
        if (siteCursor == null) {
            return seriesCount;
        }
        for (int i = 0; i < siteCursor.getCount(); i++) {
            // Boolean.TRUE.equals treats a missing map entry as unchecked. A position the cursor
            // cannot reach is also skipped.
            if (!Boolean.TRUE.equals(isSelected.get(i)) || !siteCursor.moveToPosition(i)) {
                continue;
            }
            // Reads the site from the row just moved to.
            int siteId = new SiteInfo(siteCursor).getId();

            // Checks without a request time (no network, pre-check failed) are left out, as in the
            // status charts.
            List<TimeResult> result = new ArrayList<TimeResult>();
            // Queried with the chart's start time in ms; the cursor is closed as soon as it has
            // been read.
            Cursor logCursor = mServerMonitor.mDateBaseAdapter.getLogByTime(siteId, start.getTimeInMillis());
            if (logCursor != null) {
                while (logCursor.moveToNext()) {
                    LogInfo logInfo = new LogInfo(logCursor);
                    if (logInfo.getRequest_time() != 0) {
                        Calendar time = Calendar.getInstance();
                        time.setTimeInMillis(logInfo.getCreate_time());
                        // The bindings below read these two values through the property names
                        // "Time" and "Result".
                        result.add(new TimeResult(time, logInfo.getRequest_time()));
                    }
                }
                logCursor.close();
            }

            if (!mSiteColors.containsKey(siteId)) {
                // A colour is chosen only when a site is first seen. If servers A and B and one
                // website are checked, they get slots 0, 1 and 2; a seventh new site wraps back to
                // slot 0. A site keeps its first colour even if a later redraw gives it a
                // different position.
                mSiteColors.put(siteId, mRandomColor.getRandomColor(seriesCount % 6));
            }
            int color = mSiteColors.get(siteId);

            BarSeries barSeries = new BarSeries();
            barSeries.setShowLabels(false);
            barSeries.setData(result);
            // Creation times go on the date axis and request times on the linear axis.
            barSeries.setCategoryBinding(new PropertyNameDataPointBinding("Time"));
            barSeries.setValueBinding(new PropertyNameDataPointBinding("Result"));
            barSeries.setFillColor(color);
            barSeries.setStrokeColor(color);
            mChartView.getSeries().add(barSeries);
            // Only sites that actually got a series advance the count.
            seriesCount++;
        }
        // Returned so the website pass continues the count.
        return seriesCount;
    }
}
