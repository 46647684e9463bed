/*
 * Starts MonitorService when a broadcast arrives whose action is the receiver package string;
 * broadcasts with any other action are ignored.
 */
package com.telmelio.servermonitorplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmelio.servermonitorplus.service.MonitorService;
import com.telmelio.servermonitorplus.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Putting the constant first means a null action fails the check instead of throwing.
		if ("com.telmelio.servermonitorplus.receiver".equals(intent.getAction())) {
			Log.i("AlarmReceiver onReceive()");
			Intent mIntent = new Intent(context, MonitorService.class);
			context.startService(mIntent);
		}
	}
}
