/*
 * Keeps a launch count, the first counted launch time and a stop flag in its own preferences file;
 * each app_launched call bumps the count and shows the dialog once both limits are reached. Rating
 * or declining sets the stop flag so later calls return at once; the later button resets only the
 * count and keeps the first-launch time, so no new wait of days follows.
 */
package com.telmelio.servermonitorplus.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.telmelio.servermonitorplus.R;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days. The
 * counts live in a preferences file of their own.
 */
public class AppRater {

    private static final String PREFS_NAME = "app_rater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String DO_NOT_SHOW_AGAIN = "do_not_show_again";

    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    /**
     * Multiplied out in long because this constant is long: 7 days is 604,800,000 ms.
     */
    private static final long DAYS_UNTIL_PROMPT = 7;

    /**
     * Counts this launch and shows the rate dialog when both thresholds are passed.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DO_NOT_SHOW_AGAIN, false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
        editor.putInt(LAUNCH_COUNT, launchCount);
        long firstLaunchTime = prefs.getLong(FIRST_LAUNCH_TIME, 0);
        // A stored 0 means no launch was counted yet, so the first call records now and every
        // later call keeps that time.
        if (firstLaunchTime == 0) {
            firstLaunchTime = System.currentTimeMillis();
            editor.putLong(FIRST_LAUNCH_TIME, firstLaunchTime);
        }
        // The count is saved before the check, so if the dialog is dismissed without a button the
        // count stays at or above ten and each later launch shows it again.
        editor.commit();

        // Example: the tenth launch on day 3 shows nothing; the eleventh launch on day 8 shows the
        // dialog, since the count is 11 and a week has passed.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunchTime + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appName = context.getString(R.string.app_name);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.rate_title, appName))
                .setMessage(context.getString(R.string.rate_message, appName))
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before opening the store, so a device with no store
                        // app still gets no further prompts.
                        prefs.edit().putBoolean(DO_NOT_SHOW_AGAIN, true).commit();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.e("AppRater", "no app store to open");
                        }
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks again after as many launches as before.
                        prefs.edit().putInt(LAUNCH_COUNT, 0).commit();
                    }
                })
                .setNegativeButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DO_NOT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }
}
