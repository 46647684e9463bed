/*
 * Compares two monitored sites side by side, each over its own time window, by reading their logs
 * from the app database, turning request times into statistics and an Apdex score, and drawing one
 * bar chart per measure. onCreate runs initView, which restores or defaults the site ids, times
 * and threshold and fills the labels, then initChart, which calls initChartData to query both
 * sites and then rebuilds every chart container. Edits made in the collapsible selection panel go
 * only into the *Copy fields until OK commits them and posts message 1 to mHandler, which
 * refreshes labels and redraws everything. The threshold dialog posts message 2, which recomputes
 * only the Apdex chart from the request times already loaded.
 */
package com.telmelio.servermonitorplus.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.CompareSiteAdapter;
import com.telmelio.servermonitorplus.provider.CountForStatus;
import android.support.v7.widget.DividerItemDecoration;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.ProtocolFactory;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.UpdateStatusAbstractProtocol;
import com.telmelio.servermonitorplus.timepicker.DateTimeDialog;
import com.telmelio.servermonitorplus.util.TimeFormatter;
import com.telerik.android.common.Function;
import com.telerik.android.common.ObservableCollection;
import com.telerik.widget.chart.engine.axes.AxisTickModel;
import com.telerik.widget.chart.engine.axes.AxisType;
import com.telerik.widget.chart.engine.databinding.FieldNameDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.CartesianChartGrid;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.CategoricalAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LogarithmicAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class CompareActivity extends AppCompatActivity {
    /**
     * Bundle keys written by onSaveInstanceState and read back in initView; the unsuffixed keys
     * hold site one's state and the keys ending in 1 hold site two's.
     */
    private static final String SITE_ID = "compare_site_id";
    private static final String SITE_ID1 = "compare_site_id1";
    private static final String TIME_START = "compare_time_start";
    private static final String TIME_END = "compare_time_end";
    private static final String SITE_TITLE = "compare_site_title";
    private static final String SITE_TITLE1 = "compare_site_title1";
    private static final String TIME_START1 = "compare_time_start1";
    private static final String TIME_END1 = "compare_time_end1";
    /**
     * Holds 0 to 3 when a menu preset set the times, and -1 once the date picker changes any time
     * by hand.
     */
    private static final String TIME_SPAN_INDEX = "compare_time_span_index";
    private static final String APDEX_THRESHOLD = "compare_apdex_threshold";
    private long mTimeEnd1;
    /**
     * Intent extra read in initView; the value 0 makes setDefaultInfo preselect site one from the
     * "default_site_id" extra, while any other value, including -1 when the extra is absent,
     * leaves both sites unchosen.
     */
    public static final String OPEN_COMPARE_CODE = "open_compare_code";
    private ServerMonitorPlus mServerMonitorPlus;
    // variables for status chart
    private RadCartesianChartView mAverageChart = null;
    private RadCartesianChartView mMedianChart = null;
    private RadCartesianChartView mStandardChart = null;
    /**
     * Replaced with a new view by drawStatusBarChart on each redraw; initStatusBarSeries adds its
     * bars to whatever view this field holds at that moment, so series must be added after
     * drawStatusBarChart creates it.
     */
    private RadCartesianChartView mStatusChart = null;
    private RadCartesianChartView mApdexChart = null;
    private RadCartesianChartView mMaxChart = null;
    private RadCartesianChartView mMinChart= null;
    private RadCartesianChartView mLogCountChart;

    /**
     * Each container holds one chart view; initChart and initApdexChart empty a container before
     * adding the replacement so that repeated redraws do not stack charts on top of each other.
     */
    private ViewGroup mContainer;
    private ViewGroup mAverageContainer;
    private ViewGroup mMedianContainer;
    private ViewGroup mStandardContainer;
    private ViewGroup mMaxContainer;
    private ViewGroup mMinContainer;
    private ViewGroup mApdexContainer;
    private ViewGroup mLogCountContainer;

    // for site selection and time selection window
    private LinearLayout mHandleView, mContentView;
    /**
     * The site and time buttons show pending choices, while the OK and Cancel buttons decide
     * whether those choices are committed or thrown away.
     */
    private Button mTimeStartBtn, mTimeStartBtn1, mTimeEndBtn, mTimeEndBtn1, mChooseSiteBtn, mChooseSiteBtn1, mOkbutton, mCancelButton;
    /**
     * Every server and website row from the database, loaded once in initView and offered in the
     * site chooser dialog for both slots.
     */
    private List<SiteInfo> mSiteInfoList;

    //variables for calculate data from database depend on the time user select
    private long mTimeStart, mTimeStart1, mTimeStartCopy, mTimeEndCopy, mTimeEnd, mTimeStart1Copy, mTimeEnd1Copy;
    /**
     * The plain fields are the committed selection that the charts use; the *Copy fields hold
     * pending edits from the pickers and are copied over the committed ones only in
     * saveSelections.
     */
    private String mSiteTitle, mSiteTitle1, mSiteTitleCopy, mSiteTitle1Copy, mSiteName, mSiteName1, mSiteNameCopy, mSiteName1Copy;
    private int mSiteId, mSiteId1, mSiteIdCopy, mSiteId1Copy;
    private TextView mSiteNameText, mSiteNameText1;
    private TextView mDateText, mDateText1, mApdexLink, mApdexTLabel;
    private ImageView mApdexSet;
    private int mTimeSpanIndex;
    /**
     * mTimeSpanMs holds the preset durations in milliseconds from a resource array, indexed 0 to 3
     * by menu item. The other arrays have two slots, index 0 for site one and index 1 for site
     * two, and are recreated by initChartData on each redraw.
     */
    private int[] mTimeSpanMs, mStandard, mAverage, mNormalCount,mMedian, mMaxRequest, mMinRequest;
    /**
     * Apdex score per site, index 0 for site one and 1 for site two, rounded to two decimals by
     * quantifyScore.
     */
    private double[]  mApdexScore;

    //variables for initialize date picker and Helper
    private DateTimeDialog mDateTimeDialog;
    /**
     * Formats epoch milliseconds for the time buttons and date labels using the pattern from
     * TimeFormatter.DATE_TIME.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat(TimeFormatter.DATE_TIME);
    /**
     * Created at the end of onCreate; messages posted from click, menu and dialog handlers are
     * handled here, where what 1 means a full refresh and what 2 means an Apdex-only refresh.
     */
    private Handler mHandler;

    //site list dialog
    private int mWaringOutTime;
    private SharedPreferences mPreferences;
    /**
     * Category labels for the two bars; index 0 is site one and index 1 site two, matching the
     * color order in mBarColors.
     */
    private String[] mSiteNames;
    private CompareSiteAdapter.MyOnItemClickListener mMyOnItemClickListener;
    private int[] mBarColors;
    /**
     * For each queried site, mYValues holds request times of logs whose status is "normal" and
     * mValues holds every nonzero request time; only the leading entries counted by mNormalCount
     * and the mSumRequest fields are filled, the rest stay 0.
     */
    List<double[]> mYValues, mValues;
    /**
     * Apdex threshold T in milliseconds, 500 by default and limited to 1 through 100000 by
     * settingDialog.
     */
    private int mApdexThreshold;
    /**
     * Number of logs with a nonzero request time for each site, returned by initSiteData; bounds
     * the Apdex loop, divides the normal percentage and is drawn as the log count chart.
     */
    private int mSumRequest, mSumRequest1;


    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare);
        // initView must run before setClickListeners and initChart, because it looks up every view
        // and loads the selection that those two read.
        initView(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        setClickListeners();
        // The first draw happens here, before mHandler exists; later redraws go through the
        // handler.
        initChart();
        mHandler = new Handler() {
            @Override
            @SuppressLint("StringFormatMatches")
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // initData refreshes the button and label text from the committed fields
                        // before initChart queries the database and rebuilds the charts.
                        initData();
                        // draw status chart
                        initChart();
                        break;
                    // draw Apdex Bar Chart
                    case 2:
                        // This case does not query the database again; it rescores the request
                        // times kept in mValues from the last full load, so a new threshold shows
                        // at once. Example: T of 300 with times 250, 900 and 1500 gives 1
                        // satisfied and 1 tolerating (below 1200), so (1 + 0.5) / 3 = 0.5.
                        int[] sumCount = new int[]{mSumRequest, mSumRequest1};
                        // The threshold is passed as the format argument of the string resource,
                        // and the closing "ms)" is appended after formatting.
                        mApdexTLabel.setText(String.format(getString(R.string.compare_apdex_t_string, mApdexThreshold)) + "ms)");
                        quantifyScore(mApdexThreshold, mApdexScore, sumCount, mValues);
                        initApdexChart();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the committed ids, titles, times, span index and threshold are saved; site names
        // and the pending *Copy fields are not part of the restored state.
        outState.putInt(APDEX_THRESHOLD, mApdexThreshold);
        outState.putInt(TIME_SPAN_INDEX, mTimeSpanIndex);
        outState.putInt(SITE_ID, mSiteId);
        outState.putInt(SITE_ID1, mSiteId1);
        outState.putLong(TIME_START, mTimeStart);
        outState.putLong(TIME_START1, mTimeStart1);
        outState.putLong(TIME_END, mTimeEnd);
        outState.putLong(TIME_END1, mTimeEnd1);
        outState.putString(SITE_TITLE, mSiteTitle);
        outState.putString(SITE_TITLE1, mSiteTitle1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compare, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each preset sets a window ending now whose length is the matching entry of mTimeSpanMs,
        // applied to both sites at once.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_compare_24:
                mTimeSpanIndex = 0;
                initTimeByInterval(mTimeSpanMs[0]);
                break;
            case R.id.menu_compare_48:
                mTimeSpanIndex = 1;
                initTimeByInterval(mTimeSpanMs[1]);
                break;
            case R.id.menu_compare_72:
                mTimeSpanIndex = 2;
                initTimeByInterval(mTimeSpanMs[2]);
                break;
            case R.id.menu_compare_168:
                mTimeSpanIndex = 3;
                initTimeByInterval(mTimeSpanMs[3]);
                break;
        }
        // A refresh message is posted for every item that reaches this point, including the Up
        // button that also finishes the activity.
        Message message = new Message();
        message.what = 1;
        mHandler.sendMessage(message);
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint({"CutPasteId", "StringFormatMatches"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void initView(Bundle savedInstanceState) {
        // Private preferences file that supplies the connection timeout read further down.
        mPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
        mServerMonitorPlus = ((ServerMonitorPlus) getApplicationContext());
        mHandleView = (LinearLayout) findViewById(R.id.site_info_layout);
        mContentView = (LinearLayout) findViewById(R.id.expand_layout);
        mTimeStartBtn = (Button) findViewById(R.id.time_start);
        mTimeStartBtn1 = (Button) findViewById(R.id.time_start2);
        mTimeEndBtn = (Button) findViewById(R.id.time_end);
        mTimeEndBtn1 = (Button) findViewById(R.id.time_end2);
        mChooseSiteBtn = (Button) findViewById(R.id.choose_site);
        mChooseSiteBtn1 = (Button) findViewById(R.id.choose_site2);
        mOkbutton = (Button) findViewById(R.id.compare_ok);
        mCancelButton = (Button) findViewById(R.id.compare_cancel);
        mSiteNameText = (TextView) findViewById(R.id.site_name);
        mSiteNameText1 = (TextView) findViewById(R.id.site_name2);
        mDateText = (TextView) findViewById(R.id.site_date);
        mDateText1 = (TextView) findViewById(R.id.site_date2);
        mContainer = (ViewGroup) findViewById(R.id.status_container);
        mAverageContainer = (ViewGroup) findViewById(R.id.average_container);
        mMedianContainer = (ViewGroup) findViewById(R.id.median_container);
        mStandardContainer = (ViewGroup) findViewById(R.id.standard_container);
        mMaxContainer = (ViewGroup) findViewById(R.id.max_container);
        mMinContainer = (ViewGroup) findViewById(R.id.min_container);
        mApdexContainer = (ViewGroup) findViewById(R.id.apdex_container);
        mLogCountContainer = (ViewGroup) findViewById(R.id.log_count_container);

        mApdexLink = (TextView) findViewById(R.id.compare_apdex_link);
        mApdexTLabel = (TextView) findViewById(R.id.apdex_t_string);
        mApdexSet = (ImageView) findViewById(R.id.compare_apdex_set);
        mApdexLink.setMovementMethod(LinkMovementMethod.getInstance());

        mSiteInfoList = new ArrayList<>();
        mSiteNames = new String[]{getString(R.string.compare_one), getString(R.string.compare_two)};
        // Resource array of preset durations in milliseconds; entries 0 to 3 back the four menu
        // items.
        mTimeSpanMs = getResources().getIntArray(R.array.compare_time_ms);
        mBarColors = new int[]{ContextCompat.getColor(this, R.color.compare_color_2), ContextCompat.getColor(this, R.color.compare_color_gray)};

        // get all the sites from database and save them for site choose dialog
        Cursor cursor = mServerMonitorPlus.mDateBaseAdapter.getAllServersAndWebsites();
        Log.d("Compare", "getAllSites:Count  " + cursor.getCount());
        while (cursor.moveToNext()) {
            SiteInfo siteInfo = new SiteInfo(cursor);
            mSiteInfoList.add(siteInfo);
        }
        cursor.close();

        int requestCode = getIntent().getIntExtra(OPEN_COMPARE_CODE, -1);
        Log.d("Compare", "initView: requestCode" + requestCode);
        // After recreation the saved selection wins; defaults and the launch intent are applied
        // only on first creation. Missing keys fall back to threshold 500, span index -1 and site
        // id 0, which means unchosen.
        if (savedInstanceState != null) {
            mApdexThreshold = savedInstanceState.getInt(APDEX_THRESHOLD,500);
            mTimeSpanIndex=savedInstanceState.getInt(TIME_SPAN_INDEX,-1);
            mSiteId=savedInstanceState.getInt(SITE_ID,0);
            mSiteId1=savedInstanceState.getInt(SITE_ID1,0);
            mTimeStart=savedInstanceState.getLong(TIME_START);
            mTimeStart1=savedInstanceState.getLong(TIME_START1);
            mTimeEnd=savedInstanceState.getLong(TIME_END);
            mTimeEnd1=savedInstanceState.getLong(TIME_END1);
            mSiteTitle=savedInstanceState.getString(SITE_TITLE, null);
            mSiteTitle1=savedInstanceState.getString(SITE_TITLE1, null);
        } else {
            setDefaultInfo(requestCode);

        }
        mApdexTLabel.setText(String.format(getString(R.string.compare_apdex_t_string, mApdexThreshold)) + "ms)");
        mWaringOutTime = mPreferences.getInt("connection_timeout_data", 30000);
        // Fills the labels and buttons before onCreate calls initChart.
        initData();
    }

    private void setDefaultInfo(int requestCode) {
        // The default window is the first preset, ending now, for both sites.
        initTimeByInterval(mTimeSpanMs[0]);
        mApdexThreshold = 500;
        // Only request code 0 preselects site one; site two always starts with id 0. The site name
        // is read from the database row for the id given by the launch intent.
        if(requestCode==0){// select site id
            mSiteId = getIntent().getIntExtra("default_site_id",-1);
            Cursor cursor = mServerMonitorPlus.mDateBaseAdapter.getSiteById(mSiteId);
            if(cursor.moveToFirst()){
                SiteInfo siteInfo = new SiteInfo(cursor);
                mSiteName=siteInfo.getSite_name();
            }
            cursor.close();
            // The title joins the id and name into one argument of the compare_site_id format
            // string.
            mSiteTitle = String.format(getApplicationContext().getString(R.string.compare_site_id), mSiteId+ " " + mSiteName);
        }
    }
    /*
    * Get the start time according to the selected period of time, ending now
    * */
    private void initTimeByInterval(int timeInterval) {
        // Both ends are read from the clock separately and each start is end minus the interval;
        // for example an interval of 86400000 ms (one day) and an end of T gives a start of T
        // minus one day.
        mTimeEnd = System.currentTimeMillis();
        mTimeEnd1 = System.currentTimeMillis();
        mTimeStart = mTimeEnd - timeInterval;
        mTimeStart1 = mTimeEnd1 - timeInterval;
    }

    private void initData() {
        // Site id 0 means unchosen, so the label and button of that slot keep their previous text.
        if (mSiteId != 0 && mSiteTitle != null) {
            mSiteNameText.setText(mSiteTitle);
            mChooseSiteBtn.setText(mSiteTitle);
        }
        if (mSiteId1 != 0 && mSiteTitle1 != null) {
            mSiteNameText1.setText(mSiteTitle1);
            mChooseSiteBtn1.setText(mSiteTitle1);
        }
        // When a start is later than its end, the two are swapped for display only; the fields
        // themselves, and the range passed to the log query in initSiteData, keep their order.
        if (mTimeStart < mTimeEnd) {
            mTimeStartBtn.setText(mFormatter.format(mTimeStart));
            mTimeEndBtn.setText(mFormatter.format(mTimeEnd));
            mDateText.setText(getApplicationContext().getString(R.string.compare_site_date, mFormatter.format(mTimeStart), mFormatter.format(mTimeEnd)));
        } else {
            mTimeStartBtn.setText(mFormatter.format(mTimeEnd));
            mTimeEndBtn.setText(mFormatter.format(mTimeStart));
            mDateText.setText(getApplicationContext().getString(R.string.compare_site_date, mFormatter.format(mTimeEnd), mFormatter.format(mTimeStart)));
        }
        if (mTimeStart1 < mTimeEnd1) {
            mTimeStartBtn1.setText(mFormatter.format(mTimeStart1));
            mTimeEndBtn1.setText(mFormatter.format(mTimeEnd1));
            mDateText1.setText(getApplicationContext().getString(R.string.compare_site_date, mFormatter.format(mTimeStart1), mFormatter.format(mTimeEnd1)));
        } else {
            mTimeStartBtn1.setText(mFormatter.format(mTimeEnd1));
            mTimeEndBtn1.setText(mFormatter.format(mTimeStart1));
            mDateText1.setText(getApplicationContext().getString(R.string.compare_site_date, mFormatter.format(mTimeEnd1), mFormatter.format(mTimeStart1)));
        }
    }

    public void initDateTimeDialog(final View view, long dateTime) {
        // The chosen date goes only to the matching *Copy field and button text; the id of the
        // button that opened the picker selects which of the four times is edited, and OK commits
        // it.
        DateTimeDialog.MyOnDateSetListener onDateSetListener = new DateTimeDialog.MyOnDateSetListener() {
            @Override
            public void onDateSet(Date date) {
                switch (view.getId()) {
                    case R.id.time_start:
                        // A date equal to the committed value changes nothing, so the copy keeps
                        // what storeValue put there; any different date clears the preset index to
                        // -1.
                        if (mTimeStart != date.getTime()) {
                            mTimeSpanIndex = -1;
                            mTimeStartCopy = date.getTime();
                            mTimeStartBtn.setText(mFormatter.format(date));
                        }
                        break;
                    case R.id.time_end:
                        if (mTimeEnd != date.getTime()) {
                            mTimeSpanIndex = -1;
                            mTimeEndCopy = date.getTime();
                            mTimeEndBtn.setText(mFormatter.format(date));
                        }
                        break;
                    case R.id.time_start2:
                        if (mTimeStart1 != date.getTime()) {
                            mTimeSpanIndex = -1;
                            mTimeStart1Copy = date.getTime();
                            mTimeStartBtn1.setText(mFormatter.format(date));
                        }
                        break;
                    case R.id.time_end2:
                        if (mTimeEnd1 != date.getTime()) {
                            mTimeSpanIndex = -1;
                            mTimeEnd1Copy = date.getTime();
                            mTimeEndBtn1.setText(mFormatter.format(date));
                        }
                        break;
                }
            }
        };
        // A time of 0 means none is set yet, so the picker is created without an initial date.
        if (dateTime == 0) {
            mDateTimeDialog = new DateTimeDialog(this, onDateSetListener);
        } else {
            mDateTimeDialog = new DateTimeDialog(this, new Date(dateTime), onDateSetListener);
        }
        mDateTimeDialog.hideOrShow();
    }

    /*
    * click the button for site selection window, a Dialog will appear to choose a site
    * */
    private void showSiteListDialog(final View view) {
        // The listener writes the picked site's id, name and a formatted title into the *Copy
        // fields of the slot whose button opened the dialog and shows the title on that button;
        // the committed fields change only in saveSelections.
        mMyOnItemClickListener = new CompareSiteAdapter.MyOnItemClickListener() {
            @Override
            public void onItemClick(SiteInfo site) {
                switch (view.getId()) {
                    case R.id.choose_site:
                        if (mSiteId != view.getId()) {
                            mSiteIdCopy = site.getId();
                            mSiteNameCopy = site.getSite_name();
                            String Site_id = String.format(getApplicationContext().getString(R.string.compare_site_id), mSiteIdCopy + "");
                            mSiteTitleCopy = Site_id + " " + mSiteNameCopy;
                            mChooseSiteBtn.setText(mSiteTitleCopy);
                        }
                        break;

                    case R.id.choose_site2:
                        if (mSiteId1 != view.getId()) {
                            mSiteId1Copy = site.getId();
                            mSiteName1Copy = site.getSite_name();
                            String Site_id1 = String.format(getApplicationContext().getString(R.string.compare_site_id), mSiteId1Copy + "");
                            mSiteTitle1Copy = Site_id1 + " " + mSiteName1Copy;
                            mChooseSiteBtn1.setText(mSiteTitle1Copy);
                        }
                        break;
                }
            }
        };

        // The dialog title is chosen by which of the two site buttons opened it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View siteListView = LayoutInflater.from(this).inflate(R.layout.dialog_compare_sites, null);
        builder.setView(siteListView);
        if (view.getId() == R.id.choose_site) {
            builder.setTitle(getApplicationContext().getString(R.string.compare_one));
        } else if (view.getId() == R.id.choose_site2) {
            builder.setTitle(getApplicationContext().getString(R.string.compare_two));
        }
        final AlertDialog dialog = builder.create();
        RecyclerView siteListRecyclerView = (RecyclerView) siteListView.findViewById(R.id.compare_site_list);
        siteListRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The adapter receives the full site list, the dialog and the listener; the listener is
        // the only path by which a pick reaches this activity.
        CompareSiteAdapter compareSiteAdapter = new CompareSiteAdapter(mSiteInfoList, this, dialog, mMyOnItemClickListener);
        siteListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        siteListRecyclerView.setAdapter(compareSiteAdapter);

        dialog.show();
    }

    /*click the settings button on performance thresholds
     an input Dialog will appear to set the threshold time range from 1 to 100000
    * */
    private void settingDialog(final Context context) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_compare_edit, null);
        final EditText eTime = (EditText) dialogView.findViewById(R.id.compare_edit_time);
        // The hint shows the current threshold so the user sees the value being replaced.
        eTime.setHint(getString(R.string.compare_edit_last, mApdexThreshold));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.compare_edit_title));
        builder.setView(dialogView);
        // Null listeners here and a positive listener attached after show() keep the dialog open
        // when input is rejected; getButton returns a button only once the dialog is shown, so
        // this order is required.
        builder.setPositiveButton(getString(R.string.button_ok), null);
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input only shows a reminder. A number outside 1 to 100000 is refused with
                // a second reminder, and a valid one is stored, closes the dialog and triggers
                // message 2.
                if ("".equals(eTime.getText().toString())) {
                    Toast.makeText(context, getString(R.string.input_reminder), Toast.LENGTH_SHORT).show();
                } else {
                    int time = Integer.parseInt(eTime.getText().toString());
                    if (time >= 1 && time <= 100000) {
                        mApdexThreshold = time;
                        alertDialog.dismiss();
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                    } else {
                        Toast.makeText(context, getString(R.string.input_reminder_range), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * cancelButton: click the CANCEL button
     */
    private void cancelSelections() {
        // Restores the site and time buttons to the committed values, dropping pending edits from
        // view; the *Copy fields keep their values until storeValue overwrites them the next time
        // the panel opens.
        mChooseSiteBtn.setText(mSiteTitle);
        mChooseSiteBtn1.setText(mSiteTitle1);
        mTimeStartBtn.setText(mFormatter.format(mTimeStart));
        mTimeStartBtn1.setText(mFormatter.format(mTimeStart1));
        mTimeEndBtn.setText(mFormatter.format(mTimeEnd));
        mTimeEndBtn1.setText(mFormatter.format(mTimeEnd1));
        expandOrCollapseView(mContentView, false);
    }


    /**
     * okButton: click the OK button
     */
    private void saveSelections() {
        //remember final results when click OK button
        mSiteId = mSiteIdCopy;
        // Every pending field is copied, including ones the user did not touch, which still hold
        // what storeValue copied when the panel opened.
        mSiteId1 = mSiteId1Copy;
        mSiteName = mSiteNameCopy;
        mSiteName1 = mSiteName1Copy;
        mSiteTitle = mSiteTitleCopy;
        mSiteTitle1 = mSiteTitle1Copy;
        mTimeStart = mTimeStartCopy;
        mTimeStart1 = mTimeStart1Copy;
        mTimeEnd = mTimeEndCopy;
        mTimeEnd1 = mTimeEnd1Copy;
        expandOrCollapseView(mContentView, false);
        // get the status data and turn it into chart
        Message message = new Message();
        message.what = 1;
        mHandler.sendMessage(message);
    }


    /*
    set one temporary copy to refer original values(without modification)
     */
    private void storeValue() {
        // Run each time the panel opens so the *Copy fields start equal to the committed
        // selection; without it, OK would commit whatever the copies held before, zero times and
        // ids at first.
        mSiteIdCopy = mSiteId;
        mSiteId1Copy = mSiteId1;
        mSiteNameCopy = mSiteName;
        mSiteName1Copy = mSiteName1;
        // A null or empty title is replaced in both the committed and the copy field by the dialog
        // title string, so the site buttons show a prompt instead of blank text.
        if (mSiteTitle != null && !mSiteTitle.equals("")) {
            mSiteTitleCopy = mSiteTitle;
        } else {
            mSiteTitle = getString(R.string.compare_site_dialog_title);
            mSiteTitleCopy = getString(R.string.compare_site_dialog_title);
        }
        if (mSiteTitle1 != null && !mSiteTitle1.equals("")) {
            mSiteTitle1Copy = mSiteTitle1;
        } else {
            mSiteTitle1 = getString(R.string.compare_site_dialog_title);
            mSiteTitle1Copy = getString(R.string.compare_site_dialog_title);
        }
        mTimeStartCopy = mTimeStart;
        mTimeStart1Copy = mTimeStart1;
        mTimeEndCopy = mTimeEnd;
        mTimeEnd1Copy = mTimeEnd1;
    }

    /**
     * Add a click event for setting button
     */
    private void setClickListeners() {
        // Tapping the header toggles the panel; closing it this way discards edits like Cancel,
        // and opening it first snapshots the committed selection.
        mHandleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mContentView.getVisibility() == View.VISIBLE) {
                    cancelSelections();
                    expandOrCollapseView(mContentView, false);
                } else {
                    storeValue();
                    expandOrCollapseView(mContentView, true);
                }
            }
        });
        // The panel starts hidden; only the header is visible until it is tapped.
        mContentView.setVisibility(View.GONE);

        mChooseSiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSiteListDialog(mChooseSiteBtn);
            }
        });

        mChooseSiteBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSiteListDialog(mChooseSiteBtn1);
            }
        });

        mTimeStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each time button opens the picker at its committed time rather than at a pending
                // one.
                initDateTimeDialog(mTimeStartBtn, mTimeStart);
            }
        });

        mTimeStartBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initDateTimeDialog(mTimeStartBtn1, mTimeStart1);
            }
        });

        mTimeEndBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initDateTimeDialog(mTimeEndBtn, mTimeEnd);
            }
        });

        mTimeEndBtn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initDateTimeDialog(mTimeEndBtn1, mTimeEnd1);
            }
        });

        mOkbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelections();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelections();
            }
        });

        mApdexSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingDialog(CompareActivity.this);
            }
        });
    }

    /**
     * @param view     view to show or hide
     * @param isExpand true to show the view, false to hide it
     */
    private void expandOrCollapseView(View view, boolean isExpand) {
        // A collapsed view uses GONE, so it also gives up its layout space.
        if (!isExpand) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * initialize chart, if the container already has a child view, clear all the
     * chart. then re-render the graph with the data from initChartData()
     */
    public void initChart() {
        //getdata
        initChartData();
        // initChartData runs first because every drawing step after it reads the arrays and sums
        // that it rebuilds.
        if (mContainer.getChildAt(0) != null) {
            mContainer.removeAllViews();
        }
        drawStatusBarChart();

        //stack bar chart
        if (mLogCountContainer.getChildAt(0) != null) {
            mLogCountContainer.removeAllViews();
        }
        if (mMaxContainer.getChildAt(0) != null) {
            mMaxContainer.removeAllViews();
        }
        if (mMinContainer.getChildAt(0) != null) {
            mMinContainer.removeAllViews();
        }
        if (mAverageContainer.getChildAt(0) != null) {
            mAverageContainer.removeAllViews();
        }
        if (mMedianContainer.getChildAt(0) != null) {
            mMedianContainer.removeAllViews();
        }
        if (mStandardContainer.getChildAt(0) != null) {
            mStandardContainer.removeAllViews();
        }

        int[] logCount = new int[]{mSumRequest, mSumRequest1};
        // The log count chart uses type 2, a linear axis; the five timing charts use type 0, a
        // logarithmic axis in milliseconds.
        DrawStackBarChart(mLogCountChart, mLogCountContainer, logCount, 2);
        DrawStackBarChart(mMaxChart, mMaxContainer, mMaxRequest, 0);
        DrawStackBarChart(mMinChart, mMinContainer, mMinRequest, 0);
        DrawStackBarChart(mAverageChart, mAverageContainer, mAverage, 0);
        DrawStackBarChart(mMedianChart, mMedianContainer, mMedian, 0);
        DrawStackBarChart(mStandardChart, mStandardContainer, mStandard, 0);
        initApdexChart();
    }

    public void initApdexChart() {
        if (mApdexContainer.getChildAt(0) != null) {
            mApdexContainer.removeAllViews();
        }
        // No array is passed because type 1 reads mApdexScore directly.
        DrawStackBarChart(mApdexChart, mApdexContainer, null, 1);
    }

    /**
     * initialize site data from database depends on sites Ids and time from user
     * depends on the time range and query whole valid logs of one site between start time and end time
     *
     * @param siteId    site Id
     * @param timeStart start time
     * @param timeEnd   end time
     * @param index     site's index
     * @return number of logs with a request time
     */
    private int initSiteData(int siteId, long timeStart, long timeEnd, int[] normalCount, int index) {
        // The site row supplies the port type that chooses the protocol, and the SiteInfo is
        // passed with each log to that protocol's status check.
        Cursor mSiteCursor = mServerMonitorPlus.mDateBaseAdapter.getSiteById(siteId);
        mSiteCursor.moveToFirst();
        Log.d("Compare", "initSiteData: siteId" + siteId);
        SiteInfo siteInfo = new SiteInfo(mSiteCursor);
        mSiteCursor.close();

        Cursor cursor = mServerMonitorPlus.mDateBaseAdapter.getLogByTimeRange(siteId, timeStart, timeEnd);
        // Both arrays are sized to every log in range, but only the first j and k slots are filled
        // and the rest stay 0, so readers bound their loops by normalCount[index] and by the
        // returned count.
        double[] yValues = new double[cursor.getCount()];
        double[] values = new double[cursor.getCount()];
        int j = 0, k = 0;
        // Rows are read from last to first: each LogInfo is built from the current row before the
        // cursor steps back.
        cursor.moveToLast();
        for (int i = 0; i < cursor.getCount(); i++) {
            LogInfo logInfo = new LogInfo(cursor);
            cursor.moveToPrevious();
            UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(siteInfo.getPort_type());
            String status = protocol.checkStatusByLogInfo(logInfo, siteInfo, mWaringOutTime);
            // Logs with a request time of 0 are left out of both arrays; of the rest, only those
            // whose status string is "normal" go into yValues. Example: times 120, 0, 300, 5000
            // with statuses normal, normal, normal, error give values {120, 300, 5000}, yValues
            // {120, 300}, normalCount 2 and a return of 3.
            if (logInfo.getRequest_time() != 0) {
                values[k++] = logInfo.getRequest_time();
                Log.d("Compare", "Values " + logInfo.getRequest_time());
                if (status.equals("normal")) {
                    yValues[j++] = logInfo.getRequest_time();
                    normalCount[index]++;
                }
            }
        }
        cursor.close();
        // Each call appends one entry to each list, so list position follows call order, which
        // initChartData keeps equal to the site index.
        mYValues.add(yValues);
        mValues.add(values);
        Log.d("Compare", "initSiteStatusData:Normal " + normalCount[index]);
        return k;
    }

    /**
     * initialize all data that will be used by chart depends on the time
     * selection from UI; the results are saved in the arrays normalCount / Std /
     * Mean / Median / Max / Min and the Apdex scores.
     */

    private void initChartData() {
        // All arrays are recreated on every call, so a slot that is not queried reads 0 in every
        // statistic.
        mNormalCount = new int[2];
        mAverage = new int[2];
        mMedian = new int[2];
        mStandard = new int[2];
        mMaxRequest = new int[2];
        mMinRequest = new int[2];
        mYValues = new ArrayList<>();
        mValues = new ArrayList<>();
        mApdexScore = new double[2];
        // Site id 0 means "not chosen"; that slot is not queried. An unchosen first slot adds empty
        // entries to mYValues and mValues, so site two's data stays at index 1.
        if (mSiteId != 0) {
            mSumRequest = initSiteData(mSiteId, mTimeStart, mTimeEnd, mNormalCount, 0);
        } else {
            mYValues.add(new double[0]);
            mValues.add(new double[0]);
        }
        if (mSiteId1 != 0) {
            mSumRequest1 = initSiteData(mSiteId1, mTimeStart1, mTimeEnd1, mNormalCount, 1);
        }
        // Statistics use only normal request times, bounded by mNormalCount, and are rounded to
        // whole milliseconds. Example: normal times 120, 200, 400 give max 400, min 120, mean 240,
        // median 200 and sample standard deviation sqrt(41600 / 2), about 144.
        for (int i = 0; i < mYValues.size(); i++) {
            double[] yV = mYValues.get(i);
            // An empty entry is skipped, leaving that site's statistics at 0.
            if (yV.length > 0) {
                DescriptiveStatistics stats = new DescriptiveStatistics();
                for (int j = 0; j < mNormalCount[i]; j++) {
                    stats.addValue(yV[j]);
                }
                mMaxRequest[i] = (int) Math.round(stats.getMax());
                mMinRequest[i] = (int) Math.round(stats.getMin());
                mAverage[i] = (int) Math.round(stats.getMean());
                mMedian[i] = (int) Math.round(stats.getPercentile(50));
                mStandard[i] = (int) Math.round(stats.getStandardDeviation());
                stats.clear();
            }
        }
        // Apdex uses all nonzero request times, normal or not, bounded by the counts returned from
        // initSiteData.
        int[] sumCount = new int[]{mSumRequest, mSumRequest1};
        quantifyScore(mApdexThreshold, mApdexScore, sumCount, mValues);
    }

    public void drawStatusBarChart() {
        mStatusChart = new RadCartesianChartView(this);
        CartesianChartGrid grid = new CartesianChartGrid();
        grid.setMajorYLinesRenderMode(6);
        grid.setLineThickness(0.1f);
        grid.setLineColor(Color.WHITE);
        grid.setMajorLinesVisibility(2);
        grid.setStripLinesVisibility(2);
        grid.setZIndex(1);

        ObservableCollection<Paint> yBrushes = grid.getYStripeBrushes();
        yBrushes.clear();
        mStatusChart.setGrid(grid);
        // The vertical axis is fixed at 0 to 100 percent in steps of 20, whatever the data.
        LinearAxis verticalAxis = new LinearAxis();
        verticalAxis.setLabelTextColor(Color.WHITE);
        verticalAxis.setMinimum(0);
        verticalAxis.setMaximum(100);
        verticalAxis.setLabelFormat("%.0f%%");
        verticalAxis.setMajorStep(20);
        CategoricalAxis horizontalAxis = new CategoricalAxis();
        mStatusChart.setVerticalAxis(verticalAxis);
        mStatusChart.setHorizontalAxis(horizontalAxis);
        horizontalAxis.setLabelTextColor(Color.WHITE);
        verticalAxis.setLabelTextColor(Color.WHITE);

        // Each value is the share of normal logs among logs with a request time, rounded to one
        // decimal by an English-locale DecimalFormat so parseDouble always sees a dot. Example: 45
        // normal of 60 gives 4500 / 60.0 = 75.0.
        int[] sumCount = new int[]{mSumRequest, mSumRequest1};
        double[] normalPercent = new double[2];
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(1);
        for (int i = 0; i < sumCount.length; i++) {
            normalPercent[i] = Double.parseDouble(df.format(mNormalCount[i] * 100 / (double) (sumCount[i])));
        }
        // Bars are added only when at least one site has logs; otherwise the chart is shown with
        // axes and no bars.
        if (mSumRequest != 0 || mSumRequest1 != 0) {
            initStatusBarSeries(normalPercent[0], mSiteNames[0], mBarColors[0]);
            initStatusBarSeries(normalPercent[1], mSiteNames[1], mBarColors[1]);
        }
        mContainer.addView(mStatusChart);
    }

    /**
     * draws a bar chart comparing the two sites for one category
     * verticalType: 0 present average, median, standard and Max and min request, 1 present apdex, 2 present sum of logs
     */
    public void DrawStackBarChart(RadCartesianChartView chartView, ViewGroup viewGroup, int[] arrayType, int verticalType) {

        // A new chart view is built on each call and added to viewGroup, which the caller has
        // emptied.
        RadCartesianChartView chartView1 = new RadCartesianChartView(this);
        CartesianChartGrid grid = new CartesianChartGrid();
        grid.setMajorYLinesRenderMode(6);
        grid.setLineThickness(0.1f);
        grid.setLineColor(Color.WHITE);
        grid.setMajorLinesVisibility(2);
        grid.setStripLinesVisibility(2);
        grid.setZIndex(1);

        ObservableCollection<Paint> yBrushes = grid.getYStripeBrushes();
        yBrushes.clear();
        chartView1.setGrid(grid);
        CategoricalAxis horizontalAxis = new CategoricalAxis();
        chartView1.setHorizontalAxis(horizontalAxis);
        horizontalAxis.setLabelTextColor(Color.WHITE);
        // Type 0 uses a logarithmic axis so small and large times fit on one scale; type 1 a
        // linear 0 to 1 axis for Apdex; type 2 a linear axis without a fixed maximum for log
        // counts.
        if (verticalType == 0) {

            drawLogarithAxis(chartView1);
            initStackBarSeries(chartView1, arrayType[0], mSiteNames[0], mBarColors[0], 0, 0);
            initStackBarSeries(chartView1, arrayType[1], mSiteNames[1], mBarColors[1], 0, 0);
        } else if (verticalType == 1) {
            String labelFormat = "%.1f";
            drawLinearAxis(chartView1, 0, verticalType, labelFormat);
            initStackBarSeries(chartView1, 0, mSiteNames[0], mBarColors[0], verticalType, mApdexScore[0]);
            initStackBarSeries(chartView1, 0, mSiteNames[1], mBarColors[1], verticalType, mApdexScore[1]);
        } else if (verticalType == 2) {
            String labelFormat = "%.0f";
            drawLinearAxis(chartView1, 0, 0, labelFormat);
            // Log count bars appear only when some site has logs.
            if (arrayType[0] != 0 || arrayType[1] != 0) {
                initStackBarSeries(chartView1, arrayType[0], mSiteNames[0], mBarColors[0], verticalType, 0);
                initStackBarSeries(chartView1, arrayType[1], mSiteNames[1], mBarColors[1], verticalType, 0);
            }
        }
        viewGroup.addView(chartView1);
    }

    /**
     * logarithmic axis
     */
    public void drawLogarithAxis(RadCartesianChartView chartView) {
        // The axis spans 1 ms to 100000 ms.
        LogarithmicAxis verticalAxis = new LogarithmicAxis();
        verticalAxis.setShowLabels(true);
        verticalAxis.setAxisType(AxisType.FIRST);
        verticalAxis.setMaximum(100000);
        verticalAxis.setMinimum(1);
        verticalAxis.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object o) {
                AxisTickModel tick = (AxisTickModel) o;
                double val = tick.value();
                return val >= 1000 ? (int) val / 1000 + "s" : "" + (int) (val) + "ms";
            }
        });
        verticalAxis.setLabelFormat("%.0fms");
        verticalAxis.setShowLine(true);
        chartView.setVerticalAxis(verticalAxis);
        verticalAxis.setLabelTextColor(Color.WHITE);
    }

    /**
     * linear axis starting at 0; a non-zero maxValue also sets the maximum with a 0.2 step
     */
    public void drawLinearAxis(RadCartesianChartView chartView, int minValue, int maxValue, String labelFormat) {
        // maxValue doubles as the switch for a fixed maximum: 0 leaves the maximum open, while the
        // Apdex caller passes 1, which with the 0.2 step gives ticks 0, 0.2, up to 1.
        LinearAxis verticalAxis = new LinearAxis();
        verticalAxis.setShowLabels(true);
        verticalAxis.setAxisType(AxisType.FIRST);
        verticalAxis.setMinimum(0);
        if (maxValue != 0) {
            verticalAxis.setMaximum(maxValue);
            verticalAxis.setMajorStep(0.2);
        }
        verticalAxis.setLabelFormat(labelFormat);
        verticalAxis.setShowLine(true);
        verticalAxis.setAxisType(AxisType.FIRST);
        chartView.setVerticalAxis(verticalAxis);
        verticalAxis.setLabelTextColor(Color.WHITE);
    }

    /**
     * Initialize Status BarChart series
     *
     * @param statusCount      item data
     * @param siteNames        category name
     * @param color            bar color
     */
    public void initStatusBarSeries(double statusCount, final String siteNames, final int color) {
        // Each site is its own series with one data point, so each bar takes that series' single
        // color and shows a one-decimal percent label.
        BarSeries barSeries = new BarSeries();
        barSeries.setValueBinding(new FieldNameDataPointBinding("doubleValue"));
        barSeries.setCategoryBinding(new FieldNameDataPointBinding("categoryName"));
        barSeries.setData(getDoubleData(statusCount, siteNames));
        barSeries.setShowLabels(true);
        String labelFormat = "%.1f%%";
        barSeries.setLabelFormat(labelFormat);
        barSeries.setDataPointRenderer(new CustomBarRenderer(barSeries, new int[]{color}));
        mStatusChart.getSeries().add(barSeries);
        barSeries.setLabelFillColor(color);
        barSeries.setStrokeColor(color);
    }


    /**
     * initialize Stack bar series
     */
    public void initStackBarSeries(RadCartesianChartView chartView, int stackCount, String siteNames, final int color, int verticalType, double apdexScore) {
        // verticalType chooses both the field the bar reads, "value" for whole numbers and
        // "doubleValue" for the Apdex score, and the label format; any other type leaves the
        // series without value binding or data.
        BarSeries barSeries = new BarSeries();
        barSeries.setCategoryBinding(new FieldNameDataPointBinding("categoryName"));
        if (verticalType == 0) {
            barSeries.setValueBinding(new FieldNameDataPointBinding("value"));
            barSeries.setData(getStackData(stackCount, siteNames));
            barSeries.setShowLabels(true);
            String labelFormat = "%.0fms";
            barSeries.setLabelFormat(labelFormat);
        } else if (verticalType == 1) {
            barSeries.setValueBinding(new FieldNameDataPointBinding("doubleValue"));
            barSeries.setData(getDoubleData(apdexScore, siteNames));
            barSeries.setShowLabels(true);
            String labelFormat = "%.2f";
            barSeries.setLabelFormat(labelFormat);
        } else if (verticalType == 2) {
            barSeries.setValueBinding(new FieldNameDataPointBinding("value"));
            barSeries.setData(getStackData(stackCount, siteNames));
            barSeries.setShowLabels(true);
            String labelFormat = "%.0f";
            barSeries.setLabelFormat(labelFormat);
        }
        // Z index 2 places the bars above the grid, which drawing code sets to z index 1.
        barSeries.setZIndex(2);
        barSeries.setDataPointRenderer(new CustomBarRenderer(barSeries, new int[]{color}));
        chartView.getSeries().add(barSeries);
        barSeries.setLabelFillColor(color);
        barSeries.setStrokeColor(color);
    }

    /**
     * quantifyScore:
     * calculate user satisfaction, satisfaction = (the number of "satisfied" samples + the number of "Tolerating" samples/2)/total samples.
     * @param threshold  tolerance time threshold, default value=500ms;
     * @param apdexScore       calculate data
     * @param sumCount        sum of Count
     */
    public void quantifyScore(int threshold, double[] apdexScore, int[] sumCount, List<double[]> values) {
        // Apdex = (satisfied + tolerating / 2) / total, where satisfied is below T and tolerating
        // runs from T up to but not including 4T; slower requests count only in the total. Only
        // the first sumCount[i] entries of each list entry are read.
        int[] satisfiedCount = new int[2], toleratingCount = new int[2];
        int tolerateTime = threshold * 4;
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        for (int i = 0; i < values.size(); i++) {
            double[] yV = values.get(i);
            for (int j = 0; j < sumCount[i]; j++) {
                if (yV[j] < threshold) {
                    satisfiedCount[i]++;
                } else if (yV[j] >= threshold && yV[j] < tolerateTime) {
                    toleratingCount[i]++;
                }
            }
            // Rounded to two decimals by an English-locale DecimalFormat. Example: T of 500 with
            // times 300, 800, 2500 gives 1 satisfied and 1 tolerating (below 2000), so (1 + 0.5) /
            // 3 = 0.5, stored as 0.5.
            apdexScore[i] = Double.parseDouble(df.format((satisfiedCount[i] + toleratingCount[i] / 2.0) / sumCount[i]));
        }
    }

    /*
     * Wraps a single value in a list for the chart data binding
     *
     * @return ArrayList<CountForStatus>
     */
    public ArrayList<CountForStatus> getStackData(int statusCount, String siteNames) {
        // Wraps one whole-number value and its category name in a one-element list, read by series
        // bound to "value" and "categoryName".
        ArrayList<CountForStatus> result = new ArrayList<CountForStatus>();
        CountForStatus entity = new CountForStatus(siteNames, statusCount);
        result.add(entity);
        return result;
    }

    /**
     * Same as getStackData but for a double, read by series bound to "doubleValue", used for the
     * status percent and the Apdex score.
     */
    public ArrayList<CountForStatus> getDoubleData(double doubleValue, String siteNames) {
        ArrayList<CountForStatus> result = new ArrayList<CountForStatus>();
        CountForStatus entity = new CountForStatus(siteNames, doubleValue);
        result.add(entity);
        return result;
    }

    /**
     * The process of the return button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
