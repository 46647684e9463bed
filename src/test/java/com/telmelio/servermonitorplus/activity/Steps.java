/*
 * Static helpers the UI tests share for driving Robolectric. They start an activity from an
 * Intent, type into or tap views of an activity or dialog by id, tap list rows by position or by
 * shown text, press buttons of the latest AlertDialog and check the latest toast. Other helpers
 * read results back as short strings, such as the next started activity with its extras, the
 * checked state of each shown row or one cursor column of every list item, and query the app's
 * SQLite database through LocalPeers.db(). Starts, taps and presses drain the main looper
 * afterwards, so the next assertion sees what their handlers posted.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.provider.SiteInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the site, contact and category tests share: start, type, tap, confirm, read back. */
public final class Steps {

    /**
     * No instances: every member is static.
     */
    private Steps() {
    }

    public static void idle() {
        // Runs every task already queued on the main looper, so work a click or lifecycle call
        // posted has run before the caller reads anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent extras) {
        // setClass aims the caller's intent at the requested activity, so callers pass only
        // extras; setup() takes the activity through its lifecycle to resumed and visible before
        // the looper is drained.
        ActivityController<T> controller = Robolectric.buildActivity(type, extras.setClass(LocalPeers.app(), type))
                .setup();
        idle();
        return controller;
    }

    public static EditWebsiteActivity website(long id, boolean precheck) {
        // The site id goes in as a long extra and the flag as a boolean; server below builds the
        // same two extras for the server editor.
        return build(EditWebsiteActivity.class, new Intent().putExtra("intent_site_id", id)
                .putExtra("PrecheckMark", precheck)).get();
    }

    public static EditServerActivity server(long id, boolean precheck) {
        return build(EditServerActivity.class, new Intent().putExtra("intent_site_id", id)
                .putExtra("PrecheckMark", precheck)).get();
    }

    private static View view(Object owner, int id) {
        // Anything that is not an Activity is cast to Dialog, so any other owner type throws
        // ClassCastException.
        return owner instanceof Activity ? ((Activity) owner).findViewById(id) : ((Dialog) owner).findViewById(id);
    }

    /** Types into the views of an activity or a dialog given as id, text pairs; a null text taps. */
    public static void set(Object owner, Object... idAndText) {
        // Walks the varargs two at a time, an Integer id followed by a String or null; for example
        // set(d, idA, "x", idB, null) types x into idA, then taps idB and idles. An odd count
        // makes idAndText[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idAndText.length; i += 2) {
            View view = view(owner, (Integer) idAndText[i]);
            // The idle follows only a tap, so whatever its click listener posts runs before the
            // next pair; setText needs no drain.
            if (idAndText[i + 1] == null) {
                view.performClick();
                idle();
            } else {
                ((TextView) view).setText((String) idAndText[i + 1]);
            }
        }
    }

    public static String get(Object owner, int id) {
        // The id must name a TextView or a subclass of it; the CharSequence is turned into a
        // String for comparing.
        return ((TextView) view(owner, id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        // True only for VISIBLE; both INVISIBLE and GONE give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A tap is a set call with one id and a null text, which clicks and idles.
     */
    public static void click(Activity activity, int id) {
        set(activity, id, null);
    }

    public static void tap(ListView list, int position) {
        // getChildAt indexes the views now laid out, so position must be a row on screen; the item
        // id comes from the adapter at that position.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    public static void tap(ListView list, String text) {
        // Each laid-out row holding a view whose text equals the string exactly is tapped; the
        // match comes from find, so it may sit anywhere inside the row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                tap(list, i);
            }
        }
    }

    public static AlertDialog dialog() {
        // Robolectric keeps the last AlertDialog shown; this returns null when none has been.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void press(int button) {
        // button is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; the
        // drain lets the button's handler and what it posts finish.
        dialog().getButton(button).performClick();
        idle();
    }

    public static void toast(int text) {
        // Compares the latest toast with a string resource, then resets the toast record so the
        // next call sees only later toasts.
        assertEquals(LocalPeers.app().getString(text), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /** The next screen the activity started: its class and extras, a long marked with an L. */
    public static String opened(Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so repeated calls read
        // successive launches in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // A TreeMap sorts the keys so the string is stable: a long 4 under intent_site_id gives
        // EditServerActivity{intent_site_id=4L}, an int 4 gives =4.
        Map<String, String> extras = new TreeMap<>();
        for (String key : bundle.keySet()) {
            extras.put(key, bundle.get(key) + (bundle.get(key) instanceof Long ? "L" : ""));
        }
        // The greedy regex drops everything up to the last dot, leaving the simple class name
        // before the extras.
        return intent.getComponent().getClassName().replaceAll(".*\\.", "") + extras;
    }

    public static boolean sent(String action) {
        // True if any broadcast the application context has sent so far carries this action.
        return shadowOf(LocalPeers.app()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** 1 or 0 for each shown row: whether its view of that id is checked. */
    public static String checks(ListView list, int id) {
        StringBuilder checks = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are read, and each one's view of this id must implement
            // Checkable; four rows with the second off give 1011.
            checks.append(((Checkable) list.getChildAt(i).findViewById(id)).isChecked() ? 1 : 0);
        }
        return checks.toString();
    }

    public static String rows(ListView list, int column) {
        StringBuilder rows = new StringBuilder();
        // Unlike checks, this walks the adapter's full count, and each item is a Cursor moved to
        // that position; every value ends with a semicolon, so two rows give A;B;.
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(((Cursor) list.getItemAtPosition(i)).getString(column)).append(';');
        }
        return rows.toString();
    }

    public static SiteInfo site(String where, String... args) {
        // where is pasted into the SQL as written; only args are bound as parameters.
        Cursor c = LocalPeers.db().getSQLiteDatabase().rawQuery("SELECT * FROM site WHERE " + where, args);
        try {
            // Only the first matching row becomes a SiteInfo, no match gives null, and finally
            // closes the cursor either way.
            return c.moveToFirst() ? new SiteInfo(c) : null;
        } finally {
            c.close();
        }
    }

    public static String query(String sql, String... args) {
        // stringForQuery returns the first column of the first row the query gives.
        return DatabaseUtils.stringForQuery(LocalPeers.db().getSQLiteDatabase(), sql, args);
    }

    public static long count(String table, String where) {
        // Counts the rows of table that match where; a null where counts all rows.
        return DatabaseUtils.queryNumEntries(LocalPeers.db().getSQLiteDatabase(), table, where);
    }

    /** The first view showing exactly this text. */
    public static View find(View view, String text) {
        // Depth-first in layout order: the view itself, then each child in turn, so the first
        // match found is returned.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
