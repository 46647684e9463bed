/*
 * Shows one monitored site's status: the site row, charts of its recent check log, three status
 * lines and its contacts, plus a fresh check. Each resume runs initialize, which loads the site,
 * rebuilds the charts through repaintChart and starts refreshSite. repaintChart sorts log rows
 * into normal, error and warning arrays, fills label fields and posts message 2, whose handler
 * formats the three status lines. refreshSite runs protocol.accessServer on a worker thread,
 * stores the result in shared fields and posts message 1 to repaint, while a Timer posts message 3
 * each interval, which calls refreshSiteUI once the countdown has passed. The error flags and
 * detail strings at indexes 0, 1 and 2 link those steps to the click dialogs.
 */
package com.telmelio.servermonitorplus.activity;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.fragment.MonitoringFragment;
import com.telmelio.servermonitorplus.fragment.TextViewMultilineEllipse;
import com.telmelio.servermonitorplus.provider.ContactInfo;
import com.telmelio.servermonitorplus.provider.ContactStatusAdapter;
import com.telmelio.servermonitorplus.provider.DataBaseAdapter;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.ProtocolFactory;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.UpdateStatusAbstractProtocol;
import com.telmelio.servermonitorplus.util.IsInternet;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.PublicFunction;
import com.telmelio.servermonitorplus.util.ServerPing;
import com.telmelio.servermonitorplus.util.TimeFormatter;
import com.rey.material.widget.Switch;
import com.telerik.android.common.Function;
import com.telerik.android.common.ObservableCollection;
import com.telerik.android.common.Util;
import com.telerik.android.common.math.RadPoint;
import com.telerik.android.common.math.RadRect;
import com.telerik.widget.chart.engine.axes.AxisTickModel;
import com.telerik.widget.chart.engine.axes.AxisType;
import com.telerik.widget.chart.engine.axes.MajorTickModel;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;
import com.telerik.widget.chart.engine.dataPoints.DataPoint;
import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;
import com.telerik.widget.chart.visualization.annotations.cartesian.CartesianGridLineAnnotation;
import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.CartesianChartGrid;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.CategoricalAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LogarithmicAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.pointrenderers.BarPointRenderer;
import com.telerik.widget.chart.visualization.pieChart.PieSeries;
import com.telerik.widget.chart.visualization.pieChart.PieSeriesLabelRenderer;
import com.telerik.widget.chart.visualization.pieChart.RadPieChartView;
import com.telerik.widget.chart.visualization.pieChart.SliceStyle;
import com.telerik.widget.palettes.ChartPalette;
import com.telerik.widget.palettes.PaletteEntry;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class StatusActivity extends AppCompatActivity {
    /**
     * Static handle to the instance most recently created; onCreate sets it and nothing in this
     * class clears it.
     */
    public static StatusActivity sStatusActivity;

    private RadCartesianChartView mChartView = null; // 组合柱状图和折线图
    private RadCartesianChartView mChartViewCount = null; // 柱状图
    /**
     * Pie chart of how many rows in the window are normal, error and warning, built by InitChart
     * and fed by addSeries, refreshSiteUI and in-place repaints.
     */
    private RadPieChartView mPiechartView = null;
    private Button mRefresh;
    private Switch mSwitch;
    private TextView mLastTimeText, mPreviousTimeText, mErrorTimeText;
    private TextViewMultilineEllipse mStatusText, mPreviousStatusText, mErrorStatusText;
    private TextView mAverageText, mMedianText;
    /**
     * From the "PrecheckMark" intent extra, default false; when true findView hides the monitoring
     * switch and contact views and shows the precheck explanation, and the edit menu passes it on.
     */
    private boolean mPrecheckMark;

    /**
     * Status code and request time of the second-newest log row, filled by repaintChart and
     * formatted by message 2 for the previous line.
     */
    private int mLastStatus;
    private int mLaststatusValue;
    /**
     * Status code and request time of the newest error row, used for the error line.
     */
    private int mErrorStatus;
    private int mErrorStatusValue;
    /**
     * Row counts in the window for the error, normal and warning categories; repaintChart zeroes
     * and recounts them, and they are the pie data.
     */
    private int errorSize;
    private int norSize;
    private int waringSize;
    /**
     * Time axis of the trend chart, replaced by every DrawAxis call; refreshSiteUI reads its
     * maximum to decide when to shift the window.
     */
    private DateTimeContinuousAxis horizontalAxis;
    /**
     * One slot per log row in the window; a row's request time lands only in the array of its
     * category, so the other slots stay 0. repaintChart nulls errorTime and norTime when done.
     */
    private double[] errorTime;
    private double[] norTime;
    private double[] waringTime;
    private LinearLayout statusView;
    private LinearLayout mMedianAverageLayout, mMedianAverageLayoutCopy;
    List<double[]> values;

    /**
     * True makes InitChart and InitChartCount build new chart views and repaintChart add new
     * series; false makes repaintChart replace the data of the existing series. initialize sets it
     * true, refreshSite and refreshSiteUI set it false.
     */
    boolean Isrepaint = true;
    /**
     * Request time in ms at or above which a normal row counts as warning; read from
     * "connection_timeout_data", default 30000.
     */
    private int waring_out_time;
    /**
     * Texts for the newest, previous and error lines; message 2 builds, shows and then empties
     * them.
     */
    private String statusString = "", laststatusStirng = "", errorstatusStirng = "";
    /**
     * Whether the second-newest row was normal (true) or error (false); it picks the normal or
     * error format for the previous line.
     */
    private Boolean errorOrNormal = true;
    private int mSiteId;
    private SiteInfo mSiteInfo;
    private TextView mSiteAddress;
    /**
     * Stays false until the first accessServer call returns; while false, message 2 shows the
     * refreshing text instead of a result.
     */
    private boolean mIsConected = false;

    /**
     * Success flag, request time in ms and parsed status code from the last check; refreshSiteUI
     * reuses the flag and the code for its log entry.
     */
    private int mIs_success;
    private int mReturnTime;
    private int mStatus;

    /**
     * Only one of these is looked up, the list in portrait and the grid in landscape; the other
     * stays null.
     */
    private GridView mContactGridView;
    private ListView mContactListView;
    private ContactStatusAdapter mContactAdapter;

    /**
     * Horizontal lines on the trend chart at the average and median request times, kept so
     * setAverageAndMedianLine can remove the old pair before adding a new one.
     */
    private CartesianGridLineAnnotation mAverageAnnotation;
    private CartesianGridLineAnnotation mMedianAnnotation;
    /**
     * Refresh period in ms: the "request_status_interval_data" setting in seconds times 1000, so
     * the default 300 gives 300000.
     */
    private long mInteval;
    /**
     * Created on the main thread in onCreate, so every message it handles runs there and may touch
     * views.
     */
    private Handler mHandler;
    private int mReTry;
    private ServerMonitorPlus mServerMonitor;
    /**
     * Wall-clock time in ms at which the next timer tick may call refreshSiteUI.
     */
    private long countDownTime;
    /**
     * Static so the menu, key and destroy handlers can cancel it; each onCreate replaces the timer
     * and task with new objects.
     */
    private static Timer countDownTimer;
    private static TimerTask countDownTask;
    /**
     * Start time in ms of the check in progress; message 2 uses it as the key for getLogByTime and
     * refreshSiteUI uses it as the create time of its entry.
     */
    private long mBefore;
    /**
     * Chart window in hours from "status_chart_display_period_data", default 24; DrawAxis has
     * cases for 24, 48, 72 and 168.
     */
    private int status_char_data;
    private SharedPreferences mPreferences;

    private TextView mcontactsTextView;
    /**
     * Time labels for the three lines, set by repaintChart from row times and emptied by message 2
     * after display.
     */
    private String ErrorTimeTextString;

    private String LastTimeTextString;

    private String PreviousTimeTextString;

    /**
     * Largest normal or error request time seen in the last repaintChart pass.
     */
    private double MaxTime;

    /**
     * Bucket bounds in ms for the count chart; onCreate writes them as text to preferences and
     * repaintChart parses them into timeSub.
     */
    private String[] mTimeSubsection;
    /**
     * Parsed bounds, e.g. 1000, 10000 and 30000; DrawCountAxis divides them by 1000 for its
     * labels.
     */
    private int[] timeSub = new int[3];
    private TextView mAveragetTextCopy;
    private TextView mMedianTextCopy;
    /**
     * Set by setMedianAverageLayout: true means the copy layout and its two TextViews are in use,
     * false the main ones.
     */
    private Boolean isShownLayoutCopy;


    /**
     * Sets the layout, reads the interval, starts the countdown timer, records the time buckets,
     * reads the intent extras, finds views, attaches listeners and builds the handler; site data
     * is loaded later, by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("StatusActivity onCreate");
        super.onCreate(savedInstanceState);

        long begin = System.currentTimeMillis();

        setContentView(R.layout.activity_status);
        // Fills the detail and flag arrays with "" and false so the click listeners can test them
        // with isEmpty.
        initErrorArray();
        mPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
        mInteval = mPreferences.getInt("request_status_interval_data", 300) * 1000;
        // The first deadline is one interval away, so a tick before then does nothing.
        countDownTime = System.currentTimeMillis() + mInteval;
        countDownTimer = new Timer();
        // Runs on the timer thread; sending message 3 moves the deadline check to the main thread.
        countDownTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Message message = new Message();
                    message.what = 3;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // First run right away, then every mInteval ms.
        countDownTimer.schedule(countDownTask, 0, mInteval);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 设置actionBar回退按钮
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        // Registered with the application; onDestroy removes it from getAllActivity.
        mServerMonitor.addActivity(this);

        //把时间分段转成字符串保存
        mTimeSubsection = new String[]{"1000", "10000", "30000"};
        // Arrays.toString gives "[1000, 10000, 30000]"; repaintChart strips the first and last
        // characters and splits on ", ", so this format must stay and this write must come before
        // any repaintChart.
        String s = Arrays.toString(mTimeSubsection);
        SharedPreferences.Editor editor = mPreferences.edit(); //获取编辑器
        editor.putString("TimeSubsection", s);
        editor.commit(); //提交修改

        // Falls back to -1 when the extra is missing; initialize then finds no site row and
        // finishes.
        mSiteId = this.getIntent().getIntExtra("intent_site_id", -1);
        mPrecheckMark = this.getIntent().getBooleanExtra("PrecheckMark", false);

        sStatusActivity = this;
        // findView must run first, as setListener attaches to the views and the adapter it sets.
        findView();//找到控件
        //点击事件
        setListener();

        // Codes: 1 rebuilds the charts, 2 writes the three status lines from the fields
        // repaintChart filled, 3 checks the countdown.
        mHandler = new Handler() {
            @SuppressLint("StringFormatMatches")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case 1:
                        repaintChart();
                        break;
                    case 2:
                        // Text form of the newest status code, used by the website formats and
                        // replaced by the port number for port checks.
                        String status = String.valueOf(mStatus);
                        UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(mSiteInfo.getPort_type());
                        // Judged from mSiteInfo, whose status code and request time refreshSite
                        // overwrites with the fresh check before posting message 1.
                        boolean is_normal = protocol.getStatus(mSiteInfo, null, StatusActivity.this).isNormal().equals("normal");


                        // Ping formats take only a time in ms; website formats take a status code
                        // and a time, e.g. 200 and 150.
                        if (mSiteInfo.isIs_server()) {
                            statusString = String.format(is_normal ? getString(R.string.normal_ping_status) : getString(R.string.error_ping_status), mReturnTime);
                            laststatusStirng = String.format(errorOrNormal ? getString(R.string.normal_ping_status) : getString(R.string.error_ping_status), mLaststatusValue);
                            errorstatusStirng = String.format(getString(R.string.error_ping_status), mErrorStatusValue);
                            if (mStatus == 0) {
                            }
                        } else {
                            statusString = String.format(is_normal ? getString(R.string.normal_website_status) : getString(R.string.error_website_status), status, mReturnTime);
                            laststatusStirng = String.format(errorOrNormal ? getString(R.string.normal_website_status) : getString(R.string.error_website_status), mLastStatus, mLaststatusValue);
                            errorstatusStirng = String.format(getString(R.string.error_website_status), mErrorStatus, mErrorStatusValue);

                            // A status code of 0 gets the not-found text and a blank time.
                            if (mStatus == 0) {
                                statusString = getString(R.string.cant_find);
                                mLastTimeText.setText("");
                            }
                        }
                        // Codes at or above ServerPing.SERVER_NORMAL are port checks: their
                        // formats take the port number in place of a status code, chosen for the
                        // newest and previous lines separately, and the error line uses whichever
                        // port text the second switch left.
                        if (mStatus >= ServerPing.SERVER_NORMAL) {
                            switch (mStatus) {
                                case ServerPing.SERVER_NORMAL:
                                    status = "" + mSiteInfo.getServer_port();
                                    statusString = String.format(getString(R.string.normal_server_status), status, mReturnTime);
                                    break;

                                case ServerPing.SERVER_ERROR:
                                    status = " " + mSiteInfo.getServer_port();
                                    statusString = String.format(getString(R.string.error_server_status), status, mReturnTime);
                                    laststatusStirng = String.format(getString(R.string.error_server_status), status, mLaststatusValue);
                                    break;
                            }
                            switch (mLastStatus) {
                                case ServerPing.SERVER_NORMAL:
                                    status = "" + mSiteInfo.getServer_port();
                                    laststatusStirng = String.format(getString(R.string.normal_server_status), status, mLaststatusValue);
                                    break;
                                case ServerPing.SERVER_ERROR:
                                    status = " " + mSiteInfo.getServer_port();
                                    laststatusStirng = String.format(getString(R.string.error_server_status), status, mLaststatusValue);
                                    break;
                            }
                            errorstatusStirng = String.format(getString(R.string.error_server_status), status, mErrorStatusValue);
                        }

                        // For an abnormal result, the log row stored at mBefore supplies column 6,
                        // which is appended to the newest line and kept as its dialog detail.
                        if (!is_normal || mStatus == ServerPing.SERVER_ERROR) {
                            Cursor log = mServerMonitor.mDateBaseAdapter.getLogByTime(mBefore);
                            if (log.moveToFirst()) {
                                mIsError[0] = true;
                                statusString = statusString + "\n" + log.getString(6);
                                mErrorDetailsString[0] = statusString;
                                log.close();
                            }
                        }

                        // Until the first check returns, only the refreshing text shows and no
                        // time.
                        if (!mIsConected) {
                            statusString = getString(R.string.refreshing);
                            LastTimeTextString = "";
                        }

                        // The time labels are written as repaintChart left them, before the fields
                        // are emptied below.
                        mLastTimeText.setText(LastTimeTextString);
                        mPreviousTimeText.setText(PreviousTimeTextString);
                        mErrorTimeText.setText(ErrorTimeTextString);
                        //放入错误信息查看
                        if (mIsError[0]) {
                            mStatusText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.errorDetailMessage));
                            statusString = mErrorDetailsString[0];
                            mIsError[0] = false;
                        } else {
                            mErrorDetailsString[0] = "";
                        }

                        // Same for the previous line; repaintChart sets this flag when the
                        // second-newest row is an error with a record.
                        if (mIsError[1]) {
                            mPreviousStatusText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.errorDetailMessage));
                            laststatusStirng = mErrorDetailsString[1];
                            mIsError[1] = false;
                        } else {
                            mErrorDetailsString[1] = "";
                        }
                        // The error line has no else, so its detail stays for the dialog until a
                        // later pass overwrites it.
                        if (mIsError[2]) {
                            mErrorStatusText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.errorDetailMessage));
                            errorstatusStirng = mErrorDetailsString[2];
                            mIsError[2] = false;
                        }
                        mStatusText.setText(statusString);
                        mPreviousStatusText.setText(laststatusStirng);
                        mErrorStatusText.setText(errorstatusStirng);

                        // Emptied so the next pass starts from blank texts; repaintChart sets the
                        // time labels again before posting.
                        statusString = "";
                        laststatusStirng = "";
                        errorstatusStirng = "";
                        LastTimeTextString = "";
                        PreviousTimeTextString = "";
                        ErrorTimeTextString = "";
                        break;

                    case 3:
                        // Ticks arrive every mInteval ms but act only once the deadline has
                        // passed; the deadline then moves one interval past now, e.g. with 300000
                        // ms a tick 5 ms after the deadline sets the next one 300000 ms after that
                        // tick.
                        if (countDownTime - System.currentTimeMillis() <= 0) {
                            countDownTime = System.currentTimeMillis() + mInteval;
                            refreshSiteUI();//刷新界面
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        long end = System.currentTimeMillis();
        // Logs how many ms onCreate took.
        android.util.Log.e("Monitor", "onCreate: " + (end - begin) + "ms");
    }

    /**
     * Index 0 is the newest check, 1 the second-newest row and 2 the newest error row with a
     * record; a set flag tells the next message 2 to show that detail, and the click listeners
     * open a dialog for any non-empty detail.
     */
    private String[] mErrorDetailsString = new String[3];
    private boolean[] mIsError = new boolean[3];

    /**
     * 初始化错误数组
     */
    private void initErrorArray() {
        // Resets every detail to "" and every flag to false.
        for (int i = 0; i < mErrorDetailsString.length; i++) {
            mErrorDetailsString[i] = "";
        }
        for (int i = 0; i < mIsError.length; i++) {
            mIsError[i] = false;
        }
    }

    /**
     * Splits the site's status codes on "/" and checks for an exact text match; with "200/301",
     * 301 gives true and 30 gives false.
     */
    private boolean isNonmal(int status, SiteInfo siteInfo) {
        String[] StatusStrings = siteInfo.getStatus_codes().split("/");
        return Arrays.asList(StatusStrings).contains(String.valueOf(status));
    }

    /**
     * 寻找所有界面控件
     */
    private void findView() {
        // Created here and bound by setListener to the list or the grid.
        mContactAdapter = new ContactStatusAdapter(this);//ContactStatusAdapter联系人容器的关联
        statusView = (LinearLayout) findViewById(R.id.status_diagram);
        mRefresh = (Button) findViewById(R.id.status_refresh);
        mSwitch = (Switch) findViewById(R.id.switch_start_monitoring);
        mLastTimeText = (TextView) findViewById(R.id.last_time);
        mPreviousTimeText = (TextView) findViewById(R.id.previous_time);
        mErrorTimeText = (TextView) findViewById(R.id.error_time);
        //错误和成功信息
        mStatusText = (TextViewMultilineEllipse) findViewById(R.id.status_request_time);
        mStatusText.setRightAlignEllipsizeMoreString(true);
        mPreviousStatusText = (TextViewMultilineEllipse) findViewById(R.id.status_lastrequest_time);
        mPreviousStatusText.setRightAlignEllipsizeMoreString(true);
        mErrorStatusText = (TextViewMultilineEllipse) findViewById(R.id.status_error_time);
        mErrorStatusText.setRightAlignEllipsizeMoreString(true);
        mSiteAddress = (TextView) findViewById(R.id.status_site_url);//网址的显示
        mcontactsTextView = (TextView) findViewById(R.id.contacts_textview);
        mMedianAverageLayout = (LinearLayout) findViewById(R.id.median_average_layout);
        mMedianAverageLayoutCopy = (LinearLayout) findViewById(R.id.median_average_layout0);
        // Must run before the lookup below: it sets isShownLayoutCopy, and only the pair of
        // average and median TextViews it chose is looked up, so the other pair stays null;
        // setAverageAndMedianLine tests the same flag.
        setMedianAverageLayout();
        if (isShownLayoutCopy) {
            mAveragetTextCopy = (TextView) findViewById(R.id.average_date0);
            mMedianTextCopy = (TextView) findViewById(R.id.median_date0);

        } else {
            mAverageText = (TextView) findViewById(R.id.average_date);
            mMedianText = (TextView) findViewById(R.id.median_date);
        }


        // Orientation picks which contact view exists; setListener and the precheck block repeat
        // the same tests so they touch only the one found.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mContactListView = (ListView) findViewById(R.id.site_conteact);

        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mContactGridView = (GridView) findViewById(R.id.site_conteact_land);

        }
        // Precheck mode hides the monitoring switch, the contacts label and the contact view of
        // the current orientation.
        if (mPrecheckMark) {
            //隐藏手机网站状态视图
            mSwitch.setVisibility(View.GONE);
            mcontactsTextView.setVisibility(View.GONE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mContactListView.setVisibility(View.GONE);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mContactGridView.setVisibility(View.GONE);

            }

            //将手机初检模式的说明界面加载
            View contentView = LayoutInflater.from(this).inflate(R.layout.precheck_explanation_layout, null);
            LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.precheck_explanation);
            mLinearLayout.addView(contentView);


        }
        //最后一次状态信息
        mStatusText.setEllipsis("\t\t");
        // Each status line is limited to two lines, ellipsized with two tabs, with no "more" text
        // and 10 px padding.
        mStatusText.setEllipsisMore("");
        mStatusText.setMaxLines(2);
        mStatusText.setPadding(10, 10, 10, 10);
        mStatusText.setVisibility(View.VISIBLE);
        //上一次状态信息
        mPreviousStatusText.setVisibility(View.VISIBLE);
        mPreviousStatusText.setEllipsis("\t\t");
        mPreviousStatusText.setEllipsisMore("");
        mPreviousStatusText.setMaxLines(2);
        mPreviousStatusText.setPadding(10, 10, 10, 10);
        //最近的一次错误信息
        mErrorStatusText.setVisibility(View.VISIBLE);
        mErrorStatusText.setEllipsis("\t\t");
        mErrorStatusText.setEllipsisMore("");
        mErrorStatusText.setMaxLines(2);
        mErrorStatusText.setPadding(10, 10, 10, 10);
        mErrorStatusText.setVisibility(View.VISIBLE);


    }

    /**
     * Television mode and displays at least as wide as tall use the main layout; a taller display
     * uses the copy, e.g. 1080 by 1920 pixels picks the copy and sets isShownLayoutCopy true.
     */
    public void setMedianAverageLayout() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        UiModeManager uiModeManager = (UiModeManager) getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            mMedianAverageLayout.setVisibility(View.VISIBLE);
            mMedianAverageLayoutCopy.setVisibility(View.GONE);
            isShownLayoutCopy = false;
        } else if (dm.widthPixels >= dm.heightPixels) {
            mMedianAverageLayout.setVisibility(View.VISIBLE);
            mMedianAverageLayoutCopy.setVisibility(View.GONE);
            isShownLayoutCopy = false;


        } else {
            mMedianAverageLayoutCopy.setVisibility(View.VISIBLE);
            mMedianAverageLayout.setVisibility(View.GONE);
            isShownLayoutCopy = true;


        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int setCollapseTextSize() {
        // The result is 12 dp converted to pixels by PublicFunction.dip2px, for every display
        // size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels < 320 && dm.heightPixels >= 320) {
        }
        if (dm.widthPixels < 400 && dm.heightPixels >= 400) {
        }
        if (dm.widthPixels < 800 && dm.heightPixels >= 800) {
        }
        return PublicFunction.dip2px(this, 12);
    }

    /**
     * 监听事件
     */
    private void setListener() {
        // Binds the adapter to the one contact view findView looked up for this orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mContactListView.setAdapter(mContactAdapter);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mContactGridView.setAdapter(mContactAdapter);
        }
        /***
         * 开关监听
         */
        mSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // Each toggle writes is_monitoring as 1 or 0 for this site, taken from the switch
                // state.
                int isOpen;
                if (mSwitch.isChecked()) {

                    isOpen = 1;
                } else {

                    isOpen = 0;
                }

                mServerMonitor.mDateBaseAdapter.updateSite(mSiteId, new String[]{"is_monitoring"}, new int[]{isOpen});
            }
        });

        //刷新状态界面（手动刷新）
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual refresh runs only when the network check passes; otherwise the tap does
                // nothing.
                if (IsInternet.checkNetwork(StatusActivity.this)) {
                    refreshSite();
                }

            }
        });

        // Tapping the newest line opens a dialog with its stored detail; an empty detail shows
        // nothing.
        mStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果最后一次的错误详情不为空则显示错误原因
                if (!TextUtils.isEmpty(mErrorDetailsString[0])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StatusActivity.this);
                    DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    builder.setMessage(mErrorDetailsString[0]).setPositiveButton("ok", dialog);
                    builder.show();
                }
            }
        });


        // Same for the previous line, using detail 1.
        mPreviousStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果倒数第二次的错误详情不为空则显示错误原因
                if (!TextUtils.isEmpty(mErrorDetailsString[1])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StatusActivity.this);
                    DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    builder.setMessage(mErrorDetailsString[1]).setPositiveButton("ok", dialog);
                    builder.show();
                }
            }
        });
        // Same for the error line, using detail 2.
        mErrorStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果最近一次错误的详情不为空则显示错误原因
                if (!TextUtils.isEmpty(mErrorDetailsString[2])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StatusActivity.this);
                    DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    builder.setMessage(mErrorDetailsString[2]).setPositiveButton("ok", dialog);
                    builder.show();
                }
            }
        });

    }

    /**
     * 网站刷新
     */
    private void refreshSite() {
        String status;
        // False makes the next repaintChart update the existing series rather than build new
        // charts.
        Isrepaint = false; // 不重新绘制
        // The three lines get the same size, 12 dp in pixels.
        int textSizeType = setCollapseTextSize();
        mErrorStatusText.setTextSize(textSizeType);
        mPreviousStatusText.setTextSize(textSizeType);
        mStatusText.setTextSize(textSizeType);
        status = getString(R.string.refreshing);

        mStatusText.setText(status);

        mLastTimeText.setText("");
        // 异常重联
        mReTry = mPreferences.getInt("reconnect_tries_data", 0);

        // Runs on a new thread so the network call stays off the main thread; the fields it writes
        // are read by the handler after message 1.
        Runnable downloadRun = new Runnable() {
            @Override
            public void run() {
                UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(mSiteInfo.getPort_type());
                // The protocol stores the check under its own start time. mBefore takes that time
                // below, and message 2 later uses it in getLogByTime to find that row again.
                mBefore = System.currentTimeMillis();
                LogInfo logInfo = protocol.accessServer(mSiteInfo, StatusActivity.this, true, null);
                // Marks that a check has returned, so message 2 stops showing the refreshing text.
                mIsConected = true;

                // Integer.parseInt throws on a non-numeric code, which ends this thread before
                // message 1 is sent.
                mStatus = Integer.parseInt(logInfo.getStatus_code());
                mIs_success = logInfo.getIs_success();
                mReturnTime = logInfo.getRequest_time();
                mBefore = logInfo.getCreate_time();
                // Message 2 judges the site by this check, not by the row read when the screen
                // opened.
                mSiteInfo.setStatus_code(logInfo.getStatus_code());
                mSiteInfo.setRequest_time(mReturnTime);

                // 设置站点错误详情
                String isNormal = protocol.checkStatusByLogInfo(logInfo, mSiteInfo, StatusActivity.this);
                String protocolContent = logInfo.getLog_record();
                if (isNormal.equals("false") && !TextUtils.isEmpty(protocolContent)) {
                    // Set on the main thread ahead of message 1, so a message 2 handled there
                    // meanwhile cannot clear the detail after the flag is set.
                    mHandler.post(() -> {
                        mIsError[0] = true;
                        mErrorDetailsString[0] = protocolContent;
                    });
                }

                // 刷新界面
                Message message = new Message();
                // Message 1 repaints on the main thread, and repaintChart then posts message 2 to
                // write the lines.
                message.what = 1;
                mHandler.sendMessage(message);

            }
        };
        new Thread(downloadRun).start();
    }

    /**
     * 只刷新界面，不访问网络
     */
    private void refreshSiteUI() {
        // Refreshes without a network call: the worker builds a log entry from the previous
        // check's status code and success flag, stores it with PublicFunction.setLog under mBefore
        // and posts message 1.
        mBefore = System.currentTimeMillis();
        Isrepaint = false;
        int textSizeType = setCollapseTextSize();
        mErrorStatusText.setTextSize(textSizeType);
        mPreviousStatusText.setTextSize(textSizeType);
        mStatusText.setTextSize(textSizeType);

        String status = getString(R.string.refreshing);

        mStatusText.setText(status);

        mLastTimeText.setText("");
        mReTry = mPreferences.getInt("reconnect_tries_data", 0);
        Runnable downloadRun = new Runnable() {
            @Override
            public void run() {
                // The request time is the ms from the start of this method to the worker's run,
                // not a measured response.
                mReturnTime = (int) (System.currentTimeMillis() - mBefore);
                LogInfo logInfo = new LogInfo(0, mSiteInfo.getId(), String.valueOf(mStatus), mReturnTime, mReTry, mBefore, "", 0, "", mIs_success);
                PublicFunction.setLog(mServerMonitor, mBefore, logInfo);

                // Read from the entry built above, then judged by the protocol as in refreshSite.
                String protocolContent = logInfo.getLog_record();
                UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(mSiteInfo.getPort_type());
                // 设置错误详情
                String isNormal = protocol.checkStatusByLogInfo(logInfo, mSiteInfo, StatusActivity.this);
                if (isNormal.equals("false") && !TextUtils.isEmpty(protocolContent)) {
                    mIsError[0] = true;
                    mErrorDetailsString[0] = protocolContent;
                }
                // 刷新界面
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);

            }
        };
        new Thread(downloadRun).start();
        // Puts the current counts, in normal, error, warning order, into all three pie series on
        // the main thread.
        ArrayList<Integer> pie = new ArrayList<Integer>();
        pie.add(norSize);
        pie.add(errorSize);
        pie.add(waringSize);
        ((PieSeries) mPiechartView.getSeries().get(0)).setData(pie);
        ((PieSeries) mPiechartView.getSeries().get(1)).setData(pie);
        ((PieSeries) mPiechartView.getSeries().get(2)).setData(pie);
        // When the axis maximum is 30 minutes (1800000 ms) or less away, DrawAxis builds a new
        // axis ending two hours past the current hour and the chart pans to its right end; e.g. an
        // axis drawn at 14:20 ends at 16:00, so this fires from 15:30.
        if (horizontalAxis.getMaximum().getTimeInMillis() - System.currentTimeMillis() <= 1800000) {
            DrawAxis();
            mChartView.setPanOffset(-mChartView.getZoomWidth() * mChartView.getWidth(), 0);
        }
    }

    /**
     * Rebuilds everything from the log rows of the window: classifies each row, sets the label
     * fields for message 2, then fills the trend, pie and count charts and the average and median
     * lines.
     */
    @SuppressLint("SimpleDateFormat")
    private void repaintChart() {

        norSize = 0;
        errorSize = 0;
        waringSize = 0;
        SharedPreferences DataPref = getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
        // Window in hours, default 24, so displayTime is 24 × 3600000 = 86400000 ms.
        status_char_data = DataPref.getInt("status_chart_display_period_data", 24);
        waring_out_time = DataPref.getInt("connection_timeout_data", 30000);

        long displayTime = status_char_data * 3600000L;

        // Rows of this site created after now minus the window; the loop treats the cursor's last
        // row as the newest.
        Cursor logCursor2 = mServerMonitor.mDateBaseAdapter.getLogByTime(mSiteId, System.currentTimeMillis() - displayTime);
        mServerMonitor.mDateBaseAdapter.getAvgRequestTime(mSiteId);

        logCursor2.moveToFirst();
        Log.e("加载日志数目：", logCursor2.getCount() + "条");
        int i;
        // Sized to the row count so a row's index matches in every per-row array.
        norTime = new double[logCursor2.getCount()];
        errorTime = new double[logCursor2.getCount()];
        waringTime = new double[logCursor2.getCount()];

        int[] flag = new int[logCursor2.getCount()]; // 结果为1加入norTime，为2加入errorTime，为3加入waringTime
        int[] status = new int[logCursor2.getCount()];
        // Bar x values for charted rows; rows with request time 0 leave null here.
        Calendar[] xLableStrings = new Calendar[logCursor2.getCount()];
        String[] requsettime = new String[logCursor2.getCount()];
        Calendar c;
        // errortimecount ends at the index of the last error row and pretimecount at the
        // second-newest row when that row has a nonzero time; both stay 0 otherwise, and the tests
        // after the loop treat 0 as no match.
        int errortimecount = 0;
        int pretimecount = 0;

        // Day of year of the last day change seen; the first row on a later day also gets its
        // milliseconds zeroed.
        int day = 0;
        int[] count = new int[5];
        SimpleDateFormat mFormat = new SimpleDateFormat(TimeFormatter.DATE_FORMAT);
        SimpleDateFormat mFormat2 = new SimpleDateFormat("HH:mm");
        SimpleDateFormat mFormat3 = new SimpleDateFormat("MMM, dd HH:mm:ss", Locale.ENGLISH);
        MaxTime = 0;

        UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(mSiteInfo.getPort_type());
        for (i = 0; i < logCursor2.getCount(); i++) {
            c = Calendar.getInstance();
            LogInfo logInfo = new LogInfo(logCursor2);
            // Read from the current row before moveToNext, so the classification belongs to this
            // row.
            String isNormal = protocol.checkStatusByLogInfo(logInfo, mSiteInfo, StatusActivity.this);
            String protocolContent = logInfo.getLog_record();
            logCursor2.moveToNext();

            // parseInt throws on a non-numeric stored code.
            status[i] = Integer.parseInt(logInfo.getStatus_code());
            mReturnTime = logInfo.getRequest_time();
            // "warning" counts as normal here and is then split by the timeout threshold.
            boolean normal = isNormal.equals("normal") || isNormal.equals("warning");


            // Rows with a request time of 0 keep flag 0 and a null date entry. Flag 0 matches no
            // series below, so these rows are left out of the charts, which also keeps zero off
            // the logarithmic axis.
            if (logInfo.getRequest_time() != 0) {
                if (normal) {
                    double requestTime = logInfo.getRequest_time();
                    // E.g. with the default 30000: 35000 ms goes to warning with flag 3, 800 ms to
                    // normal with flag 1.
                    if (requestTime >= waring_out_time) {
                        waringSize++;
                        waringTime[i] = requestTime;
                        flag[i] = 3;
                    } else {
                        norSize++;
                        norTime[i] = requestTime;
                        flag[i] = 1;
                    }
                    // The second-newest row has index count − 2, e.g. 8 of 10 rows.
                    if (i == logCursor2.getCount() - 2) {
                        errorOrNormal = true;
                        pretimecount = i;
                    }
                    // norTime holds 0 for a warning row, so in this branch only normal times raise
                    // MaxTime.
                    if (norTime[i] > MaxTime) {
                        MaxTime = norTime[i];
                    }
                } else {
                    errorSize++;
                    errorTime[i] = logInfo.getRequest_time();
                    errortimecount = i;
                    flag[i] = 2;
                    // 加入错误详情
                    if (!TextUtils.isEmpty(protocolContent)) {
                        // Each error row with a record overwrites detail 2, so the last one in
                        // cursor order stays.
                        mIsError[2] = true;
                        mErrorDetailsString[2] = protocolContent;
                    }

                    // If the second-newest row is an error, its record also becomes the previous
                    // line's detail.
                    if (i == logCursor2.getCount() - 2) {
                        errorOrNormal = false;
                        pretimecount = i;
                        if (!TextUtils.isEmpty(protocolContent)) {
                            mIsError[1] = true;
                            mErrorDetailsString[1] = protocolContent;
                        }
                    }
                    if (errorTime[i] > MaxTime) {
                        MaxTime = errorTime[i];
                    }
                }
                c.clear();
                c.setTimeInMillis(logInfo.getCreate_time());

                // Both branches plot the row 30 minutes before its create time, e.g. a check at
                // 14:45 sits at 14:15.
                if (c.get(Calendar.DAY_OF_YEAR) > day) {
                    requsettime[i] = mFormat3.format(c.getTime());
                    c.set(Calendar.MILLISECOND, 0);
                    c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) - 30);
                    xLableStrings[i] = c;
                    day = c.get(Calendar.DAY_OF_YEAR);
                } else {
                    c.get(Calendar.HOUR_OF_DAY);
                    requsettime[i] = mFormat3.format(c.getTime());
                    c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) - 30);
                    xLableStrings[i] = c;
                }
            } else {
                // Only the time label, which the latest line shows when this row is the newest.
                requsettime[i] = mFormat3.format(logInfo.getCreate_time());
            }
        }

        statusString = "";
        errorstatusStirng = "";
        laststatusStirng = "";
        // The last row's time becomes the newest line's label, even when its request time is 0.
        if (requsettime.length >= 1) {
            LastTimeTextString = "" + requsettime[requsettime.length - 1];
        }
        // The previous line is shown only when a second-newest row with a nonzero time was found
        // at index 1 or above.
        if (pretimecount >= 1) {
            mPreviousStatusText.setVisibility(View.VISIBLE);
            mPreviousTimeText.setVisibility(View.VISIBLE);
            mLastStatus = status[pretimecount];
            PreviousTimeTextString = "" + requsettime[pretimecount];
            if (errorOrNormal) {
                // Warning rows keep their time in waringTime, so flag 3 reads from there.
                mLaststatusValue = (int) (flag[pretimecount] == 3 ? waringTime[pretimecount] : norTime[pretimecount]);
            } else {
                mLaststatusValue = (int) (errorTime[pretimecount]);
            }
        } else {
            mPreviousStatusText.setVisibility(View.GONE);
            mPreviousTimeText.setVisibility(View.GONE);
        }

        // The error line is shown only when an error row was found at index above 0.
        if (errortimecount > 0) {
            mErrorStatusText.setVisibility(View.VISIBLE);
            mErrorTimeText.setVisibility(View.VISIBLE);
            mErrorStatusValue = (int) (errorTime[errortimecount]);
            mErrorStatus = status[errortimecount];
            ErrorTimeTextString = "" + requsettime[errortimecount];
        } else {
            mErrorStatusText.setVisibility(View.GONE);
            mErrorTimeText.setVisibility(View.GONE);
        }
        // This method runs on the main thread, so message 2 is handled only after it returns and
        // the charts are filled.
        Message message = new Message();
        message.what = 2;
        mHandler.sendMessage(message);
        logCursor2.close();
        // Bar colors per category index: 0 normal green, 1 error red, 2 warning orange, matching
        // the order values is filled below; titles serves only as the count of 3.
        int[] color = new int[3];
        color[0] = Color.rgb(124, 252, 0);
        color[1] = Color.RED;
        color[2] = getResources().getColor(R.color.Orange);


        //颜色数组
        int[] colorcount = new int[5];
        colorcount[0] = Color.rgb(124, 252, 0);
        colorcount[1] = Color.rgb(124, 252, 0);
        colorcount[2] = Color.rgb(124, 252, 0);
        colorcount[3] = Color.rgb(124, 252, 0);
        colorcount[4] = Color.RED;

        String[] titles = new String[3];
        titles[0] = getString(R.string.error);
        titles[1] = getString(R.string.normal);
        titles[2] = getString(R.string.waring);
        final List<double[]> values = new ArrayList<double[]>();
        // New chart views are built only when Isrepaint is true or none exist yet.
        InitChart();
        InitChartCount();
        values.add(norTime);
        values.add(errorTime);
        values.add(waringTime);

        // onCreate writes this key before any repaint; "[1000, 10000, 30000]" minus its brackets
        // splits into 1000, 10000 and 30000.
        String timeArr = mPreferences.getString("TimeSubsection", null);

        String s1 = timeArr.substring(1, timeArr.length() - 1);
        String[] strings = s1.split(", ");

        for (i = 0; i < timeSub.length; i++) {
            timeSub[i] = Integer.valueOf(strings[i]);
        }
        // Normal times are bucketed: under 1000 ms, 1000 to under 10000, 10000 to under 30000,
        // 30000 and above; e.g. 2500 ms goes to bucket 1. Zero slots of non-normal rows fail the >
        // 0 test, and bucket 4 is the error count.
        for (i = 0; i < norTime.length; i++) {
            if (norTime[i] > 0 && norTime[i] < timeSub[0]) {
                count[0]++;
            }
            if (norTime[i] >= timeSub[0] && norTime[i] < timeSub[1]) {
                count[1]++;
            }
            if (norTime[i] >= timeSub[1] && norTime[i] < timeSub[2]) {
                count[2]++;
            }
            if (norTime[i] >= timeSub[2]) {
                count[3]++;
            }
            count[4] = errorSize;
        }
        // Takes every charted time in category order; rows with flag 0 match no category and are
        // left out. The average and median are over this list.
        List<Double> resultOriginal = new ArrayList<>();
        for (i = 0; i < titles.length; i++) {
            for (int k = 0; k < values.get(i).length; k++) {
                if (flag[k] - 1 == i) {
                    resultOriginal.add(values.get(i)[k]);
                }
            }
        }
        int average = getAverage(resultOriginal);
        int median = getMedian(resultOriginal);


        // One pass per category: collect its (time, request time) points, then either replace
        // series i's data or add a new bar and pie series.
        for (i = 0; i < titles.length; i++) {

            List<TimeResultforStatus> result = new ArrayList<TimeResultforStatus>();

            for (int k = 0; k < values.get(i).length; k++) {
                if (flag[k] - 1 == i) {
                    result.add(new TimeResultforStatus(xLableStrings[k], values.get(i)[k]));
                }
            }
            android.util.Log.e("StatusActivity", "repaintChart: result" + result.size());
            // With Isrepaint false and an existing chart, series i gets new data in place.
            // Otherwise addSeries adds a new bar series and pie series for it.
            if (!Isrepaint && mChartView != null) {
                ((CartesianSeries) mChartView.getSeries().get(i)).setData(result);
                // Redraws the average and median lines on each category pass with the same values.
                setAverageAndMedianLine(average, median);
                System.currentTimeMillis();
                ArrayList<Integer> pie = new ArrayList<Integer>();
                pie.add(norSize);
                pie.add(errorSize);
                pie.add(waringSize);
                ((PieSeries) mPiechartView.getSeries().get(i)).setData(pie);

            } else {
                // With no chart yet, the charts are built first so addSeries has views to add to.
                if (mChartView == null) {

                    Isrepaint = true;
                    InitChart();
                }
                addSeries(result, average, median, color[i]);
            }
            result.clear();
        }

        // Five count series, one per bucket, each with a single point holding the count and the
        // bucket index.
        for (int j = 0; j < count.length; j++)  //可以根据分类的数目进行改变
        {
            List<CountResultforStatus> resultcount = new ArrayList<CountResultforStatus>();
            resultcount.add(new CountResultforStatus(count[j], j));
            if (!Isrepaint && mChartViewCount != null) {
                ((CartesianSeries) mChartViewCount.getSeries().get(j)).setData(resultcount);
            } else {
                if (mChartViewCount == null) {
                    Isrepaint = true;
                    InitChartCount();
                }
                addCountSeries(resultcount, colorcount[j]);
            }
            resultcount.clear();
        }
        new RadCartesianChartView(this);
        // Releases the arrays; refreshSiteUI reads only the counts afterwards.
        errorTime = null;
        norTime = null;
    }


    /**
     * Builds a new count chart only when Isrepaint is true or none exists, and replaces any view
     * already in the histogramCount container.
     */
    public void InitChartCount() {
        if (Isrepaint || mChartViewCount == null) {
            mChartViewCount = new RadCartesianChartView(this);
            mChartViewCount.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // After each layout the chart pans to its right end: the offset is minus the
                    // zoomed width times the view width.
                    mChartViewCount.setPanOffset(-mChartViewCount.getZoomWidth() * mChartViewCount.getWidth(), 0);
                }
            });

            // Palette bars 0 to 3 green and 4 red, matching the five count series.
            ChartPalette customPaletteCount = mChartViewCount.getPalette().clone();
            PaletteEntry barEntryCount = customPaletteCount.getEntry("Bar", 0);
            barEntryCount.setFill(Color.GREEN);
            barEntryCount.setStroke(Color.GREEN);
            barEntryCount = customPaletteCount.getEntry("Bar", 1);
            barEntryCount.setFill(Color.GREEN);
            barEntryCount.setStroke(Color.GREEN);

            barEntryCount = customPaletteCount.getEntry("Bar", 2);
            barEntryCount.setFill(Color.GREEN);
            barEntryCount.setStroke(Color.GREEN);

            barEntryCount = customPaletteCount.getEntry("Bar", 3);
            barEntryCount.setFill(Color.GREEN);
            barEntryCount.setStroke(Color.GREEN);

            barEntryCount = customPaletteCount.getEntry("Bar", 4);
            barEntryCount.setFill(Color.RED);
            barEntryCount.setStroke(Color.RED);
            mChartViewCount.setPalette(customPaletteCount);
            DrawCountAxis();
            CartesianChartGrid gridCount = new CartesianChartGrid();
            gridCount.setMajorYLinesRenderMode(6);

            gridCount.setLineThickness(0.1f);
            gridCount.setLineColor(Color.WHITE);
            gridCount.setMajorLinesVisibility(2);
            gridCount.setStripLinesVisibility(2);
            // Clearing the stripe brushes removes the alternating fills.
            ObservableCollection<Paint> Count = gridCount.getYStripeBrushes();
            Count.clear();
            mChartViewCount.setGrid(gridCount);

            // The old view is removed so the container holds only the new chart.
            ViewGroup rootViewCount = (ViewGroup) findViewById(R.id.histogramCount);
            if (rootViewCount.getChildAt(0) != null) {
                rootViewCount.removeAllViews();
            }
            rootViewCount.addView(mChartViewCount);

        }

    }

    /**
     * Builds new trend and pie charts with pan behavior, palette, axes and grid, and puts them in
     * their containers.
     */
    public void InitChart() {

        // && binds tighter than ||, so this reads Isrepaint || (both null); with Isrepaint false,
        // one null chart alone does not trigger a rebuild.
        if (Isrepaint || (mChartView == null) && (mPiechartView == null)) {

            ChartPanAndZoomBehavior behavior = new ChartPanAndZoomBehavior();
            mChartView = new RadCartesianChartView(this); // 组合柱状图和折线图
            mPiechartView = new RadPieChartView(this);//饼状图

            // DrawAxis below sets the zoom again for the supported windows.
            mChartView.setZoom(5, 1);

            behavior.setZoomMode(0);
            behavior.setPanMode(1);
            mChartView.getBehaviors().add(behavior);
            Calendar.getInstance();

            mChartView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // After each layout the chart pans to its right end, where the newest rows
                    // are.
                    mChartView.setPanOffset(-mChartView.getZoomWidth() * mChartView.getWidth(), 0);
                }
            });

            // The first bar palette entry is green and the second red; CustomBarRenderer also
            // colors each series' bars itself.
            ChartPalette customPalette = mChartView.getPalette().clone();
            PaletteEntry barEntry = customPalette.getEntry("Bar");
            barEntry.setFill(Color.GREEN);
            barEntry.setStroke(Color.GREEN);
            barEntry = customPalette.getEntry("Bar", 1);
            barEntry.setFill(Color.RED);
            barEntry.setStroke(Color.RED);

            mChartView.setPalette(customPalette);

            /*==============设置坐标轴显示范围============*/
            DrawAxis();
            /**
             * 网格线样式
             */
            CartesianChartGrid grid = new CartesianChartGrid();
            grid.setMajorYLinesRenderMode(6);

            grid.setLineThickness(0.1f);
            grid.setLineColor(Color.WHITE);
            grid.setMajorLinesVisibility(2);
            grid.setStripLinesVisibility(2);
            ObservableCollection<Paint> yBrushes = grid.getYStripeBrushes();
            yBrushes.clear();
            mChartView.setGrid(grid);

            // Previous views are removed so each container holds one chart.
            ViewGroup rootView = (ViewGroup) findViewById(R.id.histogram);
            ViewGroup pierootView = (ViewGroup) findViewById(R.id.piechart);
            if (rootView.getChildAt(0) != null) {
                rootView.removeAllViews();
            }
            if (pierootView.getChildAt(0) != null) {
                pierootView.removeAllViews();
            }
            rootView.addView(mChartView);
            pierootView.addView(mPiechartView);
        }
    }

    /**
     * Builds a new time axis: the minimum is the start of the next hour minus the window in days,
     * the maximum two hours past the current hour, and the zoom depends on orientation and window.
     * E.g. at 14:20 with 24 hours: minimum yesterday 15:00, maximum today 16:00.
     */
    private void DrawAxis() {
        horizontalAxis = new DateTimeContinuousAxis();
        Calendar now = Calendar.getInstance();
        // Setting HOUR_OF_DAY past 23 rolls into the next day, as Calendar is lenient by default.
        now.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) + 1);
        now.set(Calendar.MINUTE, 0);
        /***
         *
         * 根据手机方向设置坐标轴的最大值最小值坐标轴的步长
         */
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape zoom: 1 for 24 and 48 hours, 2 for 72, 6 for 168; any other window keeps
            // the zoom and leaves the minimum at the next hour.
            switch (status_char_data) {
                case 24:
                    mChartView.setZoom(1, 1);
                    now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 1);

                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    // Ticks every 120 minutes, or 240 for the 168-hour window.
                    horizontalAxis.setMajorStep(120);// 主刻度步长
                    break;

                case 48:
                    mChartView.setZoom(1, 1);
                    now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 2);

                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    horizontalAxis.setMajorStep(120);// 主刻度步长
                    break;

                case 72:
                    mChartView.setZoom(2, 1);
                    now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 3);

                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    horizontalAxis.setMajorStep(120);// 主刻度步长
                    break;

                case 168:
                    mChartView.setZoom(6, 1);
                    now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 7);

                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    horizontalAxis.setMajorStep(240);// 主刻度步长
                    break;
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait also clears the fullscreen and no-limits window flags, then uses zoom 2, 2,
            // 3 or 7 for the same windows.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置非全屏
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);//清除布局不受限的flag
            switch (status_char_data) {
                case 24:
                    mChartView.setZoom(2, 1);
                    now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 1);

                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    horizontalAxis.setMajorStep(120);// 主刻度步长
                    break;


                case 48:
                    mChartView.setZoom(2, 1);//设置通过使用当前屏幕设置的显示内容
                    now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 2);

                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);//设置减小单位，分钟
                    horizontalAxis.setMajorStep(120);// 主刻度步长
                    break;

                case 72:
                    mChartView.setZoom(3, 1);
                    now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 3);

                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    horizontalAxis.setMajorStep(120);// 主刻度步长

                    break;

                case 168:
                    mChartView.setZoom(7, 1);
                    now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 7);

                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    horizontalAxis.setMajorStep(240);// 主刻度步长
                    break;
            }
        }

        horizontalAxis.setMinimum(now);//设置X轴范围最小值
        now = Calendar.getInstance();
        // Seconds and milliseconds stay as now; only hour and minute are set.
        now.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) + 2);
        now.set(Calendar.MINUTE, 0);
        horizontalAxis.setMaximum(now);//设置X轴范围最大值
        horizontalAxis.setLabelValueToStringConverter(new Function<Object, String>() {

            @Override
            public String apply(Object o) {
                SimpleDateFormat mFormat2 = new SimpleDateFormat("HH:mm");
                SimpleDateFormat mFormat3 = new SimpleDateFormat("MM-dd");
                // Ticks at midnight show the date as MM-dd, others the time as HH:mm.
                if (mFormat2.format(((MajorTickModel) o).value()).equals("00:00")) {
                    return mFormat3.format(((MajorTickModel) o).value());
                } else {
                    return mFormat2.format(((MajorTickModel) o).value());
                }

            }
        });

        mChartView.setHorizontalAxis(horizontalAxis);
        horizontalAxis.setLabelTextColor(Color.WHITE);
        horizontalAxis.setLabelInterval(2);// 设置坐标显示标签
        horizontalAxis.setShowLabels(true);

        // Logarithmic axis from 1 to 100000 ms; labels of 1000 and up show whole seconds by
        // integer division, e.g. 1500 gives "1s" and 500 gives "500ms".
        final LogarithmicAxis vertAxis = new LogarithmicAxis();// 竖轴
        vertAxis.setShowLabels(true);
        vertAxis.setAxisType(AxisType.FIRST);
        vertAxis.setMaximum(100000);// 设置坐标轴最大值
        vertAxis.setMinimum(1);
        vertAxis.setLabelValueToStringConverter(new Function<Object, String>() {

            @Override
            public String apply(Object o) {

                double type = ((AxisTickModel) o).value();
                return type >= 1000 ? (int) type / 1000 + "s" : (int) type + "ms";
            }
        });
        vertAxis.setLabelFormat("%.0fms");
        RadPoint point = new RadPoint(100, 100);
        mChartView.setPanOffset(point);

        vertAxis.setShowLine(true);
        mChartView.setVerticalAxis(vertAxis);
        vertAxis.setLabelTextColor(Color.WHITE);
    }

    /**
     * Count chart axes: the categorical vertical axis lists the buckets and the linear horizontal
     * axis shows counts with no decimals.
     */
    private void DrawCountAxis() {
        final CategoricalAxis vertAxisCount = new CategoricalAxis();//竖轴

        vertAxisCount.setLabelValueToStringConverter(new Function<Object, String>() {

            @Override
            public String apply(Object o) {

                double type = ((AxisTickModel) o).value();
                // Maps tick values by range to bucket labels: 0 or less "1s", up to 0.2 "10s", up
                // to 0.4 "30s", up to 0.7 ">30s", above that "error", with the bounds 1000, 10000
                // and 30000.
                return type <= 0 ? timeSub[0] / 1000 + "s" :
                        type > 0 && type <= 0.2 ? timeSub[1] / 1000 + "s" :
                                type > 0.2 && type <= 0.4 ? timeSub[2] / 1000 + "s" :
                                        type > 0.4 && type <= 0.7 ? ">" + timeSub[2] / 1000 + "s" : "error";
            }


        });
        vertAxisCount.setShowLine(true);
        mChartViewCount.setVerticalAxis(vertAxisCount);
        vertAxisCount.setLabelTextColor(Color.WHITE);
        LinearAxis horizAxisCount = new LinearAxis();//横轴
        horizAxisCount.setShowLine(true);
        horizAxisCount.setLabelFormat("%.0f");

        mChartViewCount.setHorizontalAxis(horizAxisCount);
        horizAxisCount.setLabelTextColor(Color.WHITE);

        RadPoint point = new RadPoint(100, 100);
        mChartViewCount.setPanOffset(point);
    }


    /**
     * 方法：计算resultList中的 元素的平均值（average）
     */
    private int getAverage(List<Double> resultList) {
        // Running mean: each step adds (x − mean) / count, e.g. 100 then 300 gives 100, then 100 +
        // 200 / 2 = 200; the result is rounded, and an empty list gives 0.
        double temp = 0;
        if (resultList.size() > 0) {
            for (int i = 0; i < resultList.size(); i++) {
                temp = temp + (resultList.get(i) - temp) / (i + 1);
            }
        }
        return (int) Math.round(temp);
    }

    /**
     * 方法：计算resultList中的 元素的中值（median）
     */
    private int getMedian(List<Double> resultList) {
        // Sorts a copy; an even count averages the two middle values, e.g. 100, 200, 300, 400
        // gives (300 + 200) / 2 = 250; an odd count takes the middle one; an empty list gives 0.
        double temp = 0;
        if (resultList.size() > 0) {
            double[] resultCopy = new double[resultList.size()];
            for (int i = 0; i < resultList.size(); i++) {
                resultCopy[i] = resultList.get(i);
            }
            Arrays.sort(resultCopy);
            if (resultCopy.length % 2 == 0) {
                temp = (resultCopy[resultCopy.length / 2] + resultCopy[resultCopy.length / 2 - 1]) / 2;
            } else {
                temp = resultCopy[resultCopy.length / 2];
            }
        }
        return (int) Math.round(temp);
    }

    // 网站时间-趋势图
    public void addSeries(List<TimeResultforStatus> monthResult, int average, int median, int color) {

        // Each call adds one pie series holding all three counts and one bar series for a
        // category; repaintChart calls it three times, so the pie ends with the three series that
        // refreshSiteUI and in-place repaints index 0 to 2.
        PieSeries pieSeries = new PieSeries();
        ArrayList<Integer> pie = new ArrayList<Integer>();
        pie.add(norSize);
        pie.add(errorSize);
        pie.add(waringSize);
        pieSeries.setValueBinding(new PropertyNameDataPointBinding("result"));
        pieSeries.setData(pie);

        // setColor sets slice styles in the same order as the counts: green, red, orange.
        ChartPalette customPalette = setColor(pieSeries);
        mPiechartView.setPalette(customPalette);
        pieSeries.setShowLabels(true);

        mPiechartView.getSeries().add(pieSeries);

        BarSeries barSeries = new BarSeries();
        barSeries.setShowLabels(false);

        barSeries.setData(monthResult); // 数据源input
        // Replaces the label renderer that setColor set.
        pieSeries.setLabelRenderer(new CustomLabelRenderer(pieSeries));
        pieSeries.setLabelOffset(5);

        // "Time" and "Result" are resolved by name against the TimeResultforStatus items.
        barSeries.setCategoryBinding(new PropertyNameDataPointBinding("Time")); // x轴属性
        barSeries.setValueBinding(new PropertyNameDataPointBinding("Result")); // y轴属性
        barSeries.setIsVisibleInLegend(true); // 图例是否显示

        barSeries.setMaxBarWidth(0.1f);
        barSeries.setZIndex(1);
        mChartView.getSeries().add(barSeries);
        // One color per series, so every bar of this category shares it.
        barSeries.setDataPointRenderer(new CustomBarRenderer(barSeries, new int[]{color}));
        // Redrawn after each series is added.
        setAverageAndMedianLine(average, median);
    }

    private void setAverageAndMedianLine(int average, int median) {
        // Removes the previous pair before adding a new one, so the chart holds at most one
        // average and one median line.
        if (mChartView.getAnnotations().size() != 0) {
            mChartView.getAnnotations().remove(mAverageAnnotation);
            mChartView.getAnnotations().remove(mMedianAnnotation);
        }
        mAverageAnnotation = new CartesianGridLineAnnotation(mChartView.getVerticalAxis(), average);
        mChartView.getAnnotations().add(mAverageAnnotation);
        mAverageAnnotation.setStrokeColor(getResources().getColor(R.color.average_color));
        mAverageAnnotation.setStrokeWidth(0.5f);
        mAverageAnnotation.setZIndex(2);
        mMedianAnnotation = new CartesianGridLineAnnotation(mChartView.getVerticalAxis(), median);
        mChartView.getAnnotations().add(mMedianAnnotation);
        mMedianAnnotation.setStrokeColor(getResources().getColor(R.color.median_color));
        mMedianAnnotation.setStrokeWidth(0.5f);

        mMedianAnnotation.setZIndex(2);
        // Writes to whichever pair findView looked up.
        if(!isShownLayoutCopy) {
            mAverageText.setText(average + "ms");
            mMedianText.setText(median + "ms");
        }
        else{
            mAveragetTextCopy.setText(average+ "ms");
            mMedianTextCopy.setText(median+ "ms");

        }
    }


    @NonNull
    private ChartPalette setColor(PieSeries pieSeries) {
        PieSeriesLabelRenderer renderer = new PieSeriesLabelRenderer(pieSeries);
        pieSeries.setLabelRenderer(renderer);

        ChartPalette customPalette = mPiechartView.getPalette().clone();
        pieSeries.setIsVisibleInLegend(true);
        customPalette.getEntry("Pie", 0).setFill(0xFF33CC00);
        customPalette.getEntry("Pie", 1).setFill(0xFFCC3333);
        SliceStyle style1 = new SliceStyle();
        style1.setFillColor(Color.GREEN);
        style1.setStrokeColor(Color.GREEN);
        style1.setStrokeWidth(2);
        style1.setArcColor(Color.GREEN);
        style1.setArcWidth(2);

        SliceStyle style2 = new SliceStyle();
        style2.setFillColor(Color.RED);
        style2.setStrokeColor(Color.RED);
        style2.setStrokeWidth(2);
        style2.setArcColor(Color.RED);
        style2.setArcWidth(2);


        SliceStyle style3 = new SliceStyle();

        style3.setFillColor(getResources().getColor(R.color.Orange));
        style3.setStrokeColor(getResources().getColor(R.color.Orange));
        style3.setStrokeWidth(2);
        style3.setArcColor(getResources().getColor(R.color.Orange));
        style3.setArcWidth(2);

        // Slice styles follow the data order normal, error, warning.
        List<SliceStyle> styles = new ArrayList<>();
        styles.add(style1);
        styles.add(style2);
        styles.add(style3);
        pieSeries.setSliceStyles(styles);
        return customPalette;
    }


    //数目
    public void addCountSeries(List<CountResultforStatus> countResult, int color) {
        BarSeries barSeriesCount = new BarSeries();
        // "TimeLog" and "Count" are resolved by name against the CountResultforStatus items; the
        // fill color is set per series.
        barSeriesCount.setCategoryBinding(new PropertyNameDataPointBinding("TimeLog")); // x轴属性
        barSeriesCount.setValueBinding(new PropertyNameDataPointBinding("Count")); // y轴属性
        barSeriesCount.setData(countResult);
        barSeriesCount.setIsVisibleInLegend(true); // 图例是否显示

        barSeriesCount.setMaxBarWidth(0.1);
        mChartViewCount.getSeries().add(barSeriesCount);
        barSeriesCount.setFillColor(color);
    }


    /**
     * 联系人变化刷新
     */
    private void contactChangedRefresh() {
        // Reloads the site's contacts: one cursor per contact, moved to its first row, read into
        // the adapter and closed.
        List<Cursor> contacts = mServerMonitor.mDateBaseAdapter.getAllContactCursorList(mSiteInfo.getId());

        mContactAdapter.clear();

        for (int i = 0; i < contacts.size(); i++) {
            contacts.get(i).moveToFirst();
            ContactInfo contactInfo = new ContactInfo(contacts.get(i));
            mContactAdapter.addItem(contactInfo);
            contacts.get(i).close();
        }
        mContactAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onPause() {
        Log.i("StatusActivity onPause");
        // Ends analytics page tracking before the base call.
        MobclickAgent.onPageEnd("StatusActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("StatusActivity onStop");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i("StatusActivity onDestroy");
        super.onDestroy();
        // Unregisters from the application and cancels the static timer so no further message 3
        // ticks are queued.
        mServerMonitor.getAllActivity().remove(this);
        mChartView = null;
        mChartViewCount = null;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("StatusActivity onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.status, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("StatusActivity onOptionsItemSelected");
        /***
         * MenuItem选项事件
         */
        switch (item.getItemId()) {

            case android.R.id.home:
                // Finishes, cancels the MonitoringFragment timer and task and this screen's own,
                // then opens ServerMonitorPlusActivity.
                finish();
                //取消MonitoringFragment的定时任务
                if (MonitoringFragment.countDownTimer != null) {
                    MonitoringFragment.countDownTimer.cancel();
                    MonitoringFragment.countDownTimer = null;
                }

                if (MonitoringFragment.countDownTask != null) {
                    MonitoringFragment.countDownTask.cancel();
                    MonitoringFragment.countDownTask = null;
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                if (countDownTask != null) {
                    countDownTask.cancel();
                    countDownTask = null;
                }

                Intent intentSave = new Intent(this, ServerMonitorPlusActivity.class);
                startActivity(intentSave);
                break;
            case R.id.menu_status_edit:
                // Picks the server or website edit screen, stops the timer and passes the site id
                // as a long with the precheck flag.
                Class edit;
                if (mSiteInfo.isIs_server()) {
                    edit = EditServerActivity.class;
                } else {
                    edit = EditWebsiteActivity.class;
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                if (countDownTask != null) {
                    countDownTask.cancel();
                    countDownTask = null;
                }
                Intent statusiIntent = new Intent(this, edit);
                Bundle bundle = new Bundle();
                bundle.putLong("intent_site_id", mSiteInfo.getId());
                bundle.putBoolean("PrecheckMark", mPrecheckMark);
                statusiIntent.putExtras(bundle);
                startActivity(statusiIntent);
                break;
            case R.id.menu_status_ping:

                // Stops the timer, then opens JumpActivity with the site id and SortTool 0.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                if (countDownTask != null) {
                    countDownTask.cancel();
                    countDownTask = null;
                }
                Intent intent = new Intent();
                intent.putExtra("pingsiteid", mSiteInfo.getId());
                intent.putExtra("SortTool", 0);
                intent.setClass(this, JumpActivity.class);
                startActivity(intent);
                break;

            case R.id.menu_status_clear:
                // After confirmation, deletes this site's log rows, resets the site row through
                // updateSitesById with the current time, and repaints the now empty charts.
                new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.waring_deletelog))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DataBaseAdapter baseAdapter = new DataBaseAdapter(
                                        StatusActivity.this);
                                Calendar time = Calendar.getInstance();
                                baseAdapter.open();
                                baseAdapter.deleteLog(mSiteInfo.getId());
                                baseAdapter.updateSitesById(mSiteInfo.getId(), 0, time.getTimeInMillis(), "0", "");
                                baseAdapter.close();
                                repaintChart();
                            }
                        }).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();

                break;

            default:
                break;
        }

        // The base call runs after every branch.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        Log.i("StatusActivity finish");

        super.finish();
    }

    @Override
    protected void onRestart() {
        Log.i("StatusActivity onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.i("StatusActivity onResume");
        MobclickAgent.onPageStart("StatusActivity");
        MobclickAgent.onResume(this);
        super.onResume();

        // Reloads the site and charts on each resume; contacts load only if initialize did not
        // finish the screen.
        initialize();
        if (!isFinishing()) {
            contactChangedRefresh();
        }
    }

    /**
     * 按键时取消定时任务
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press stops the countdown, after which no tick reaches refreshSiteUI until a new
        // onCreate.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (countDownTask != null) {
            countDownTask.cancel();
            countDownTask = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initialize() {
        // A missing site row, e.g. from id -1 or a deleted site, finishes the screen and returns
        // before mSiteInfo is used.
        Cursor sitesCursor = mServerMonitor.mDateBaseAdapter.getSiteById(mSiteId);
        if (sitesCursor != null && sitesCursor.moveToFirst()) {
            mSiteInfo = new SiteInfo(sitesCursor);
            sitesCursor.close();
        } else {
            finish(); // 如果Activity恢复的时候站点被删除，则直接关闭当前Activity
            return;
        }
        // Icon, switch, title "#id - name" and address come from the reloaded row.
        if (mSiteInfo.isIs_server()) {
            getSupportActionBar().setIcon(R.drawable.ic_server);
        } else {
            getSupportActionBar().setIcon(R.drawable.ic_website);
        }
        mSwitch.setChecked(mSiteInfo.isIs_monitoring());

        getSupportActionBar().setTitle("#" + mSiteInfo.getId() + " - " + mSiteInfo.getSite_name());
        mSiteAddress.setText(mSiteInfo.getSite_address());

        // Full rebuild: new chart views and series every time the screen resumes.
        Isrepaint = true;
        repaintChart();
        // With a network a fresh check runs; without one, all three lines show the
        // network-required text followed by three middle dots.
        if (IsInternet.isNetworkAvalible(this)) {
            refreshSite();
        } else {
            int textSizeType = setCollapseTextSize();
            mPreviousStatusText.setTextSize(textSizeType);
            mPreviousStatusText
                    .setText(getString(R.string.network_required) + "\u00b7\u00b7\u00b7");
            mErrorStatusText.setTextSize(textSizeType);
            mErrorStatusText
                    .setText(getString(R.string.network_required) + "\u00b7\u00b7\u00b7");
            mStatusText.setTextSize(textSizeType);
            mStatusText.setText(getString(R.string.network_required) + "\u00b7\u00b7\u00b7");
        }
    }

    @Override
    protected void onStart() {
        Log.i("StatusActivity onStart ");
        super.onStart();
    }

    @Override
    public void recreate() {
        Log.i("StatusActivity recreate");
        super.recreate();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling the base method.
        finish();
    }

    /**
     * 自定义柱状图样式
     */
    public class CustomBarRenderer extends BarPointRenderer {

        /**
         * Colors picked by point position, repeating when there are fewer colors than points.
         */
        int[] colors;

        public CustomBarRenderer(BarSeries series, int[] colors) {
            super(series);

            this.colors = colors;
        }

        @Override
        protected void renderPointCore(Canvas canvas, DataPoint point) {
            RadRect layoutSlot = point.getLayoutSlot();
            // Points whose slot has zero height or width draw nothing.
            if (layoutSlot.getHeight() == 0 || layoutSlot.getWidth() == 0) {
                return;
            }

            BarSeries series = (BarSeries) getSeries();
            // Colors repeat by point index. addSeries passes one color, so every bar in a series
            // has that color.
            int colorIdx = point.collectionIndex() % this.colors.length;
            Paint barStroke = new Paint();
            barStroke.setStyle(Paint.Style.STROKE);
            barStroke.setColor(colors[colorIdx]);

            Paint barFill = new Paint();
            barFill.setColor(colors[colorIdx]);

            float strokeWidth = ((BarSeries) getSeries()).getStrokeWidth();
            barStroke.setStrokeWidth(strokeWidth);

            RectF pointRect = Util.convertToRectF(layoutSlot);

            // Inset by half the stroke width so the outline stays inside the slot, e.g. a stroke
            // of 2 moves each edge in by 1.
            float inset = strokeWidth / 2f;
            pointRect.left += inset;
            pointRect.right -= inset;
            pointRect.top += inset;
            pointRect.bottom -= inset;

            float cornerRadius = series.getRoundBarsRadius();
            // Rounded or square per the series settings; the fill is drawn before the outline so
            // the outline stays visible.
            if (series.getAreBarsRounded()) {
                canvas.drawRoundRect(pointRect, cornerRadius, cornerRadius, barFill);
                canvas.drawRoundRect(pointRect, cornerRadius, cornerRadius, barStroke);
            } else {
                canvas.drawRect(pointRect, barFill);
                canvas.drawRect(pointRect, barStroke);
            }
        }
    }


}
