/*
 * Job service that redraws every placed app widget once per polling interval.
 * scheduleWidgetService registers the job with the shortest configured priority interval, and
 * cancelWidgetJobService removes it by the same job ID. onCreate loads the shared preferences and
 * builds a one-second timer task that posts message 1 to the handler. onStartJob reads the
 * interval, starts that timer and installs the handler, which calls initWidget whenever the stored
 * deadline has passed. initWidget walks the single-site, large and site-count widget providers and
 * has each redraw its placed instances.
 */
package com.telmelio.servermonitorplus.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetLargeProvider;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetProvider;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetSiteCountProvider;
import com.telmelio.servermonitorplus.provider.JobServiceFunction;
import com.telmelio.servermonitorplus.util.PublicSiteFunction;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Job service that periodically refreshes the app widgets.
 */
public class WidgetBackgroundJobService extends JobService {

    private static final String TAG = "WidgetService";
    /**
     * Shared by scheduling and cancelling, so both static helpers address the same pending job.
     */
    public static final int WIDGET_JOB_ID = 7779;

    private SharedPreferences mSharedPreferences;
    private ServerMonitorPlus mServerMonitor;
    private int timeout;
    private Timer timer, countDownTimer;

    private TimerTask countDownTask;
    /**
     * Wall-clock deadline in milliseconds for the next widget refresh; the handler moves it
     * forward by mInterval each time it refreshes.
     */
    private long countDownTime;
    /**
     * Refresh period in milliseconds, taken from getInterval as the smallest of the three priority
     * intervals.
     */
    private long mInterval;

    private Handler handler;
    private ComponentName siteWidgetCountName, siteWidgetName, siteWidgetLargeName;
    private AppWidgetManager appWidgetManager;
		@Override
		public boolean onStartJob(JobParameters params) {


      mInterval = PublicSiteFunction.getInterval( mSharedPreferences);

      // Setting the deadline to now makes the first tick see a negative difference and refresh at
      // once, instead of waiting a full interval.
      countDownTime = System.currentTimeMillis();
      // Ticks every 1000 ms after a 1 ms delay; each tick only posts a message, so the refresh
      // work runs on the thread that created the handler, not on the timer thread.
      countDownTimer.schedule(countDownTask, 1, 1000);
        Log.d(TAG, "onStartJob: mInterval"+mInterval);

      // Refresh the widgets once per interval, driven by the countdown ticks
      handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // With mInterval at 120000, a refresh at time T sets the deadline to T+120000,
                    // so the ticks in between fall through and the next refresh comes on the first
                    // tick after that deadline.
                    if (countDownTime - System.currentTimeMillis() < 0) {
                        countDownTime = System.currentTimeMillis() + mInterval;
                        Log.d(TAG, "onStartJob: countDownTime"+countDownTime);

                        // A failed refresh is printed and swallowed, and the deadline has already
                        // moved forward, so the next attempt waits a full interval.
                        try {
                            initWidget();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            return true;
        }
    });
          

        jobFinished(params, false);
		return true;
		}

		@Override
		public boolean onStopJob(JobParameters params) {
            Log.d(TAG, "onStopJob: ");
			return false;
		}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Builds the component on the application instance, so callers only pass preferences; the job
     * period is the same interval getInterval gives onStartJob.
     */
    public static void scheduleWidgetService(SharedPreferences sp) {
        ServerMonitorPlus appContext = (ServerMonitorPlus) ServerMonitorPlus.getInstance();
        JobServiceFunction jobServiceFunction = new JobServiceFunction();

        long interval = PublicSiteFunction.getInterval(sp);

        ComponentName componentName = new ComponentName(appContext, WidgetBackgroundJobService.class);
        jobServiceFunction.scheduleServiceByParams(interval, WIDGET_JOB_ID, componentName);
    }

    /**
     * Removes the pending job registered under WIDGET_JOB_ID.
     */
    public static void cancelWidgetJobService() {
        JobServiceFunction jobServiceFunction = new JobServiceFunction();
        jobServiceFunction.cancelJobServiceById(WIDGET_JOB_ID);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        mSharedPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml",
            Context.MODE_PRIVATE);
        timeout = mSharedPreferences.getInt("connection_timeout_data", 30000);
        timer = new Timer(false);
        countDownTimer = new Timer();
        // The task reads the handler field each time it runs, so its messages go to whichever
        // handler onStartJob installed last.
        countDownTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * For the single-site and large providers, each widget looks up its chosen site under
     * widget_selected_id plus its widget ID, with -1 when none was stored, and passes it to
     * WidgetData.upDateWidgetView; site-count widgets need no site and are redrawn through
     * WidgetSiteCountProvider.updateAppWidget. A provider with no placed widgets gives an empty ID
     * array, and its loop does nothing.
     */
    private void initWidget() {
        /****** Initial single-size widget *******/
        siteWidgetName = new ComponentName(getBaseContext(), WidgetProvider.class);
        int[] siteWidgetIds = AppWidgetManager.getInstance(getBaseContext()).getAppWidgetIds(
            siteWidgetName);

        for (int i = 0; i < siteWidgetIds.length; i++) {
            // For widget ID 42 the key is widget_selected_id42.
            int theSelectSiteID = mSharedPreferences.getInt("widget_selected_id" + siteWidgetIds[i], -1);
            appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
            WidgetData.upDateWidgetView(appWidgetManager, theSelectSiteID, getBaseContext(), siteWidgetIds[i]);
        }

        /********* Initial large-size widget ******/
        siteWidgetLargeName = new ComponentName(getBaseContext(), WidgetLargeProvider.class);
        int[] siteWidgetLargeIds = AppWidgetManager.getInstance(getBaseContext()).getAppWidgetIds(
            siteWidgetLargeName);

        for (int i = 0; i < siteWidgetLargeIds.length; i++) {
            int theSelectSiteID = mSharedPreferences.getInt("widget_selected_id" + siteWidgetLargeIds[i], -1);
            appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
            WidgetData.upDateWidgetView(appWidgetManager, theSelectSiteID, getBaseContext(), siteWidgetLargeIds[i]);
        }

        /****** Initial All sites widget *******/
        Log.e("WidgetBackgroundService", "initWidget: siteWidgetCount_Refresh" );
        siteWidgetCountName = new ComponentName(getBaseContext(), WidgetSiteCountProvider.class);
        int[] siteWidgetCountIds = AppWidgetManager.getInstance(getBaseContext()).getAppWidgetIds(
            siteWidgetCountName);

        for (int i = 0; i < siteWidgetCountIds.length; i++) {
            appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
            Log.e("WidgetBackgroundService", "initWidget: siteWidgetCount_Refresh" );
            WidgetSiteCountProvider.updateAppWidget(getBaseContext(),appWidgetManager, siteWidgetCountIds[i]);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        timer.cancel();
        timer = null;
        // Stops the one-second ticks, so no refresh messages are posted once the service is torn
        // down.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

}
