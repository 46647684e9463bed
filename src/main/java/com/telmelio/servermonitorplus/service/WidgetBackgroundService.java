/*
 * Refreshes every home-screen widget of the three widget providers once per
 * request_status_interval_data period while the service is alive. A Timer ticks every second on
 * its own thread and posts message 1 to a Handler. The Handler compares the current time with
 * countDownTime, the next due time, and calls initWidget when that time has passed. initWidget
 * looks up the widget ids of each provider and redraws each one, using a per-widget stored site id
 * for the two site widgets.
 */
package com.telmelio.servermonitorplus.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetLargeProvider;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetProvider;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetSiteCountProvider;

import java.util.Timer;
import java.util.TimerTask;

public class WidgetBackgroundService extends Service {
    private SharedPreferences mSharedPreferences;
    private ServerMonitorPlus mServerMonitor;
    private int timeout;
    private ComponentName siteWidgetName;
    private ComponentName siteWidgetLargeName;
    private ComponentName siteWidgetCountName;
    private AppWidgetManager appWidgetManager;
    private long mInteval;

    private Timer timer;
    
    private Handler handler;
    private Timer countDownTimer;
    private TimerTask countDownTask;
    private long countDownTime;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        mSharedPreferences = getSharedPreferences("com.telmelio.servermonitorplus.xml", MODE_PRIVATE);
        timeout = mSharedPreferences.getInt("connection_timeout_data",30000);

        timer = new Timer(false);
        countDownTimer = new Timer();
        
        // Runs on the Timer's own thread, so it only posts message 1; the widget work happens in
        // handleMessage.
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
        
        // The preference is in seconds, as the settings screen stores it. The default 300 gives
        // 300000 ms.
        mInteval = 1000L * mSharedPreferences.getInt("request_status_interval_data", 300);
        
        // Because the due time starts at the creation time, an early tick finds it passed, and the
        // widgets refresh right after the service starts.
        countDownTime = System.currentTimeMillis();
        
        // First fires after 1 ms, then every second. A tick only compares the time with
        // countDownTime, so a refresh can come up to about one second after it is due.
        countDownTimer.schedule(countDownTask, 1, 1000);
        
        // Created in onCreate, which runs on the main thread, so the no-argument Handler delivers
        // messages on the main looper and initWidget runs there.
        handler = new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		switch (msg.what) {
				case 1:
					if (countDownTime - System.currentTimeMillis() < 0) {
		                // The next due time is set before initWidget runs, so a refresh that
		                // throws is not retried on each tick but waits a full interval. With the
		                // default 300, the next refresh is due 300000 ms later.
		                countDownTime = System.currentTimeMillis()+mInteval;
		                try {
		                	initWidget();
		                } catch (Exception e) {
		                    e.printStackTrace();

		                }
					}
					break;

				default:
					break;
				}
        		super.handleMessage(msg);
        	}
        };
    }

    private void initWidget() {
        siteWidgetName = new ComponentName(getBaseContext(), WidgetProvider.class);
        int[] siteWidgetIds = AppWidgetManager.getInstance(getBaseContext()).getAppWidgetIds(siteWidgetName);
        for (int i = 0; i < siteWidgetIds.length; i++) {
            // Each widget's site comes from a key built with its id, for example
            // widget_selected_id12 for widget 12, and is -1 when nothing was stored.
            int theSelectSiteID = mSharedPreferences.getInt("widget_selected_id" + siteWidgetIds[i], -1);
            appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
            WidgetData.upDateWidgetView(appWidgetManager, theSelectSiteID, getBaseContext(), siteWidgetIds[i]);
        }

        siteWidgetLargeName = new ComponentName(getBaseContext(), WidgetLargeProvider.class);
        int[] siteWidgetLargeIds = AppWidgetManager.getInstance(getBaseContext()).getAppWidgetIds(siteWidgetLargeName);
        for (int i = 0; i < siteWidgetLargeIds.length; i++) {
            int theSelectSiteID = mSharedPreferences.getInt("widget_selected_id" + siteWidgetLargeIds[i], -1);
            appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
            WidgetData.upDateWidgetView(appWidgetManager, theSelectSiteID, getBaseContext(), siteWidgetLargeIds[i]);
        }
        
        Log.e("WidgetBackgroundService", "initWidget: siteWidgetCount_Refresh");
        
        siteWidgetCountName = new ComponentName(getBaseContext(), WidgetSiteCountProvider.class);
        int[] siteWidgetCountIds = AppWidgetManager.getInstance(getBaseContext()).getAppWidgetIds(siteWidgetCountName);
        // Count widgets are redrawn without reading a selected site id.
        for (int i = 0; i < siteWidgetCountIds.length; i++) {
            appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
            
            Log.e("WidgetBackgroundService", "initWidget: siteWidgetCount_Refresh");
            WidgetSiteCountProvider.updateAppWidget(getBaseContext(), appWidgetManager, siteWidgetCountIds[i]);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling countDownTimer ends its thread and the ticks, which ends the refresh cycle.
        timer.cancel();
        timer = null;
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
}
