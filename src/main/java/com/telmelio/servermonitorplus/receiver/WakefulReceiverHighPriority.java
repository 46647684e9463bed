/*
 * Starts the high-priority monitor service when its alarm broadcast arrives, but only on API
 * levels below Lollipop; on newer versions this receiver ignores the broadcast.
 */
package com.telmelio.servermonitorplus.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.telmelio.servermonitorplus.service.MonitorServiceHighPriority;

public class WakefulReceiverHighPriority extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if("com.telmelio.servermonitorplus.MonitorServiceHighPriority".equals(intent.getAction())){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				Log.d("service","wakeup");
				Intent service = new Intent(context, MonitorServiceHighPriority.class);
				// startWakefulService holds a wake lock until the started service releases it.
				startWakefulService(context, service);
			}
		}
	}

}
