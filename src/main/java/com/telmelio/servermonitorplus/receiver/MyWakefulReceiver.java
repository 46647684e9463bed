/*
 * Starts MonitorService when the alarm broadcast arrives, under a wake lock so the device stays
 * awake until the service has begun.
 */
package com.telmelio.servermonitorplus.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.telmelio.servermonitorplus.service.MonitorService;
import com.telmelio.servermonitorplus.util.Log;

public class MyWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the alarm action starts monitoring; other intents are ignored.
        if("com.telmelio.servermonitorplus.receiver".equals(intent.getAction())) {
            Log.i("AlarmReceiver onReceive()");
            Intent serviceIntent = new Intent(context, MonitorService.class);
            // The support library takes a partial wake lock and tags the intent, so the service
            // can release it later with completeWakefulIntent.
            startWakefulService(context, serviceIntent);
        }
    }
}
