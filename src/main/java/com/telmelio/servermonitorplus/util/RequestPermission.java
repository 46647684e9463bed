/*
 * Checks one runtime permission and, if it is missing, asks for it either directly or after an
 * explanation dialog. from_activity decides whether the check and request go through the activity
 * or through the fragment and its host. True means the caller can proceed now. False means a
 * request or dialog is pending, and the outcome arrives later through the permission result
 * callback of the activity or fragment.
 */
package com.telmelio.servermonitorplus.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.telmelio.servermonitorplus.R;

public class RequestPermission {
    @SuppressLint("NewApi")
    public boolean FragmentmayRequestSD(boolean from_activity,final Fragment fragment,final Activity activity,final String permission,final int requestcode){
        if(from_activity){
            final Context context = activity.getApplicationContext();
            // Below Android 6.0 permissions are granted at install, yet this branch still sends
            // the request through ActivityCompat and returns true at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestcode);
                return true;
            }
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }

            // The dialog's OK button calls fragment.requestPermissions, so fragment must be
            // non-null in the activity branch whenever this dialog can appear.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                AlertDialog.Builder dialog=new AlertDialog.Builder(activity).setMessage(R.string.explain)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.requestPermissions(new String[]{permission}, requestcode);
                        }
                    });
                // Cancel only dismisses the dialog; no request is sent, so no permission result
                // callback follows.
                dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestcode);


            }
            return false;
        }else{
            final Activity hostActivity=fragment.getActivity();
            // Below Android 6.0 the fragment branch skips the check entirely and returns true
            // without making any request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(hostActivity.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED) {
                    if(fragment.shouldShowRequestPermissionRationale(permission)){
                        AlertDialog.Builder dialog=new AlertDialog.Builder(hostActivity).setMessage(R.string.explain)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.requestPermissions(new String[]{permission}, requestcode);
                            }
                        });
                        dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
    
                            }
                        });
                        dialog.show();
                        
                    }else{
                       
                        fragment.requestPermissions(new String[]{permission}, requestcode);
                    }
                   // Both the dialog path and the direct request return false here.
                   return false;

                }

            }
        }

        return true;

    }
}
