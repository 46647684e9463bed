/*
 * Fills each cell of a grid of monitored sites from a cursor of site rows. The base
 * SimpleCursorAdapter binds the mapped columns first; bindView then sizes the text for a tablet or
 * a phone, sets the id and the server-or-website icon, and colours the cell. The colour and the
 * status line come from the last log row fetched for the site through the ServerMonitorPlus
 * database adapter. That row's status code is compared with the site's slash-separated list of
 * accepted codes. A cell starts in running colours and switches to unknown or down colours as the
 * log dictates.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.util.Arrays;
import java.util.List;

public class MonitoringGridViewAdapter extends SimpleCursorAdapter {

    /**
     * Recreated from the cursor on every bindView, so it holds only the row most recently bound.
     */
    private SiteInfo mSite;


    /**
     * These view fields are looked up again in each bindView and point at the last bound cell
     * only, so they mean nothing outside that call.
     */
    private TextView mStatusText;
    private TextView mSiteIdText;
    private ImageView mImageMark;
    private TextView siteNameTextView;
    /**
     * Gives bindView access to the log table; only the seven-argument constructor sets it.
     */
    private ServerMonitorPlus mServerMonitor;

    /**
     * Leaves mServerMonitor null, so the log lookup in bindView throws inside its try, the
     * exception is printed, and cells keep the running colours.
     */
    public MonitoringGridViewAdapter(Context context, int layout, Cursor c,
                                     String[] from, int[] to, int flags) {
        super(context, layout, c, from, to,
                flags);
    }

    public MonitoringGridViewAdapter(Context context, int layout, Cursor c,
                                     String[] from, int[] to, int flags, ServerMonitorPlus serverMonitor) {
        super(context, layout, c, from, to,
                flags);

        mServerMonitor = serverMonitor;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Runs first so the mapped columns are already in the views; the name-length checks below
        // read the text it has just set.
        super.bindView(view, context, cursor);

        mImageMark = (ImageView) view.findViewById(R.id.gridview_site_mark);
        mSiteIdText = (TextView) view.findViewById(R.id.gridview_site_id);
        mStatusText = (TextView) view.findViewById(R.id.gridview_status);
        siteNameTextView = (TextView) view.findViewById(R.id.gridview_site_name);

        // Sized in raw pixels from the dimension resource; on a tablet both sizes are then
        // overwritten with 14 sp.
        mStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
                R.dimen.status_text_small));
        mSiteIdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
                R.dimen.status_text_small));
        if (PublicFunction.isTablet(context)) {
            // The top padding is half of what PublicFunction.getXdpi returns, so 160 gives 80
            // pixels.
            int x = PublicFunction.getXdpi(context);
            mStatusText.setPadding(0, x / 2, 0, 0);

            mStatusText.setTextSize(14f);
            mSiteIdText.setTextSize(14f);
            // setTextSize(float) takes sp. Names of 11 to 13 characters get 26, names of 14 or
            // more get 22, and names of 10 or fewer get 32; a 12-character name takes the first
            // branch.
            if (siteNameTextView.length() > 10 && siteNameTextView.length() < 14) {
                siteNameTextView.setTextSize(26f);
            } else if (siteNameTextView.length() > 13) {
                siteNameTextView.setTextSize(22f);
            } else {
                siteNameTextView.setTextSize(32f);
            }

        } else {
            // Phone sizes use the same length bands: 20 sp for 11 to 13 characters, 16 for 14 or
            // more, and 26 for 10 or fewer.
            if (siteNameTextView.length() > 10 && siteNameTextView.length() < 14) {
                siteNameTextView.setTextSize(20f);

            } else if (siteNameTextView.length() > 13) {
                siteNameTextView.setTextSize(16f);

            } else {
                siteNameTextView.setTextSize(26f);

            }
        }

        mSite = new SiteInfo(cursor);


        // Shown as "#7" for a site with id 7.
        mSiteIdText.setText("#" + mSite.getId());

        if (mSite.isIs_server()) {
            mImageMark.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.ic_server));
        } else {
            mImageMark.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.ic_website));
        }

        // Running colours are set on every bind so a recycled cell never keeps the down or unknown
        // colours of the row it showed before; later branches overwrite them when needed.
        view.setBackgroundResource(R.color.siteRunningBackground);
        siteNameTextView
                .setTextColor(context.getResources().getColor(
                        R.color.siteRunningNameTextColor));
        mStatusText.setTextColor(context.getResources()
                .getColor(R.color.siteRunningStatusTextColor));

        // Declared outside the try so that finally can close it on every path.
        Cursor logStatuscCursor = null;
        try {
            logStatuscCursor = mServerMonitor.mDateBaseAdapter
                    .getLogBySiteId(mSite.getId());

            // The accepted codes are slash-separated, so "200/301" yields the two entries "200"
            // and "301".
            String[] statuses = mSite.getStatus_codes().split("/");

            // moveToFirst doubles as the emptiness test; moveToLast then selects the last row in
            // the cursor's order, and that row is the one shown.
            if (logStatuscCursor.moveToFirst()) {
                logStatuscCursor.moveToLast();
                LogInfo logInfo = new LogInfo(logStatuscCursor);
                // A request time of 0 marks a check with no result, so the cell shows unknown text
                // and colours.
                if (logInfo.getRequest_time() == 0) {

                    mStatusText.setText(R.string.unknown);

                    view.setBackgroundResource(R.color.siteUnknowBackground);
                    siteNameTextView.setTextColor(context.getResources()
                            .getColor(R.color.siteUnknowNameTextColor));
                    mStatusText.setTextColor(context.getResources().getColor(
                            R.color.siteUnknowStatusTextColor));
                } else {
                    String statusLog = logInfo.getStatus_code();
                    List<String> statusList = Arrays.asList(statuses);
                    // Exact string match, so a code counts as normal only if it appears verbatim
                    // in the accepted list.
                    boolean is_normal = statusList.contains(statusLog);

                    String status = logInfo.getStatus_code();

                    // A code of "0" is passed as an empty string into the website status text.
                    if (status.equals("0")) {
                        status = "";
                    }

                    String statusString;
                    // The server format takes only the request time; the website format takes the
                    // code and then the request time.
                    if (mSite.isIs_server()) {
                        statusString = String
                                .format(is_normal ?
                                                context.getString(R.string.normal_ping_status)
                                                : context
                                                .getString(R.string.error_ping_status),
                                        logInfo.getRequest_time());
                    } else {
                        statusString = String
                                .format(is_normal ? context
                                                .getString(R.string.normal_website_status)
                                                : context
                                                .getString(R.string.error_website_status),
                                        status, logInfo.getRequest_time());
                    }

                    // Codes 1000 and 1001 override both the list check and the text with the
                    // port-based open or closed messages. parseInt throws on a non-numeric code;
                    // the catch below only prints it, and the status text keeps whatever it held
                    // before.
                    if (Integer.parseInt(statusLog) == 1000) {
                        is_normal = true;
                        status = context.getString(R.string.open);
                        statusString = String
                                .format(context
                                                .getString(R.string.normal_server_status),
                                        mSite.getServer_port() + "", logInfo
                                                .getRequest_time());

                    }

                    if (Integer.parseInt(statusLog) == 1001) {
                        is_normal = false;
                        status = context.getString(R.string.closed);
                        statusString = String
                                .format(context
                                                .getString(R.string.error_server_status),
                                        mSite.getServer_port() + "", logInfo
                                                .getRequest_time());
                    }
                    mStatusText.setText(statusString);

                    // Only a failed check changes the colours here; a normal one keeps the running
                    // colours set above.
                    if (!is_normal) {
                        view.setBackgroundResource(R.color.siteDownBackground);
                        siteNameTextView
                                .setTextColor(context.getResources().getColor(
                                        R.color.siteDownNameTextColor));
                        mStatusText.setTextColor(context.getResources()
                                .getColor(R.color.siteDownStatusTextColor));
                    }

                }
            } else {
                // The site has no log rows, so it is shown as unknown.
                mStatusText.setText(R.string.unknown);

                view.setBackgroundResource(R.color.siteUnknowBackground);
                siteNameTextView.setTextColor(context.getResources()
                        .getColor(R.color.siteUnknowNameTextColor));
                mStatusText.setTextColor(context.getResources().getColor(
                        R.color.siteUnknowStatusTextColor));

            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            // Closed on every path, including after an exception.
            if (logStatuscCursor != null) {
                logStatuscCursor.close();
            }
        }

    }

}
