/*
 * Starts SendErrorService on any broadcast that reaches it, with no check of the action or extras,
 * so every delivery restarts the upload.
 */
package com.telmelio.servermonitorplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmelio.servermonitorplus.service.SendErrorService;

public class RestartUploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent sendErrorService = new Intent(context, SendErrorService.class);
        context.startService(sendErrorService);
    }

}
