/*
 * Lets a browser on the same network view and edit the monitored sites through an embedded web
 * server. The server is created and opened on a background thread in onStart and stopped in
 * onStop. Meanwhile onResume keeps the screen on and copies the bundled www assets into the served
 * folder. The server calls back through OnResponseListener: data requests get the server or
 * website list as JSON, updates rewrite existing rows by id or insert new ones, and deletes remove
 * a row by id.
 */
package com.telmelio.servermonitorplus.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.fragment.MonitoringFragment;
import com.telmelio.servermonitorplus.provider.RemoteSiteInfo;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.util.PhoneInfo;
import com.telmelio.servermonitorplus.util.PublicFunction;
import com.telmelio.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RemoteAddActivity extends AppCompatActivity implements WebServer.OnResponseListener {
    private WebServer mWebServer;
    private Toolbar mToolbar;
    private TextView mLinkInfo;
    private ServerMonitorPlus mServerMonitor;
    /**
     * Request codes the web server passes to initDataResponse: 1 selects servers and 2 selects
     * websites.
     */
    private static final int REQUEST_CODE_SERVER = 1;
    private static final int REQUEST_CODE_WEBSITE = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_add);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mLinkInfo = (TextView) findViewById(R.id.textview);

        initialInfo();

    }

    @Override
    protected void onStart() {
        super.onStart();
        openWebServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared again in onStop, so the screen stays on only between resume and
        // stop.
        keepScreenOn();
        // Copies on its own thread on every resume, separately from the thread that opens the
        // server.
        copyFileToWWW();
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initialInfo() {
        String ipv4 = PhoneInfo.getIPAddress(true);
        // Shown as address:port; the menu's refresh item calls this method again to pick up a
        // changed address.
        String link = ipv4 + ":" + WebServer.REMOTE_PORT;
        mLinkInfo.setText(" " + String.format(getString(R.string.open_link), link));

    }

    private void openWebServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                File file = new File(SettingsActivity.WWWROOT);
                // mWebServer is assigned on this background thread, so it can still be null when
                // onStop runs, which is why onStop checks for null.
                mWebServer = new WebServer(RemoteAddActivity.this, file);
                mWebServer.setOnResponseListener(RemoteAddActivity.this);
                try {
                    mWebServer.openServer();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    @Override
    public void initDataResponse(int requestCode) {
        // Answers on the server's callback with the JSON that getAllData builds for the given
        // code.
        mWebServer.setData(getAllData(requestCode));
    }

    @Override
    public void updateSiteResponse(String siteType, String jsonStr) {
        // Each entry is matched by site id: an existing row gets its name, address, port and
        // status codes rewritten; otherwise a new row is inserted.
        List<RemoteSiteInfo> remoteSiteInfoList = PublicFunction.getRemoteSiteInfoList(jsonStr);
        for (RemoteSiteInfo remoteSiteInfo : remoteSiteInfoList) {
            int siteId = remoteSiteInfo.getSiteId();
            String siteName = remoteSiteInfo.getSiteName();
            String siteAddress = remoteSiteInfo.getSiteAddress();
            int port = remoteSiteInfo.getPort();
            String statusCodes = remoteSiteInfo.getStatusCodes();
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(siteId);
            if (cursor == null) {
                // A null cursor stops processing of all remaining entries, not just this one.
                break;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                mServerMonitor.mDateBaseAdapter.updateBasicSiteInfoById(siteId, siteName, siteAddress, port, statusCodes);
            } else {
                // The new id is the current maximum plus one, so a maximum of 7 gives 8. It stays
                // 0 when the max query returns no rows, and the id sent by the browser is not used
                // for the insert.
                int id = 0;
                Cursor allSitesCursor = mServerMonitor.mDateBaseAdapter.getMaxSiteId();
                if (allSitesCursor == null) {
                    return;
                }
                if (allSitesCursor.getCount() > 0) {
                    allSitesCursor.moveToFirst();
                    id = allSitesCursor.getInt(0);
                    id += 1;
                }
                allSitesCursor.close();
                long currentTimeMillis = System.currentTimeMillis();
                SiteInfo siteInfo = null;
                if (siteType.equals("server")) {
                    // Servers are checked by socket when the port is above 1 (port 22 gives
                    // SOCKET) and by ICMP for ports 0 or 1.
                    siteInfo = new SiteInfo(id, siteName, siteAddress, true, port > 1 ? "SOCKET" : "ICMP",
                            port, 5, true, statusCodes, 0L,
                            currentTimeMillis
                            , currentTimeMillis,
                            false, null, 0, 0, "0", 2, 0, "", "");
                } else if (siteType.equals("website")) {

                    siteInfo = new SiteInfo(id, siteName, siteAddress, false, siteAddress.startsWith("https") ? "HTTPS" : "HTTP", port, 5, true, statusCodes, 0L, currentTimeMillis, currentTimeMillis,
                            false, null, 0, 0, "0", 2, 0, "");

                }
                mServerMonitor.mDateBaseAdapter.insertSiteByManully(siteInfo);

            }
            cursor.close();
        }
    }

    @Override
    public void deleteSiteResponse(int siteId) {
        mServerMonitor.mDateBaseAdapter.deleteSiteById(siteId);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.remote, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home://返回上次界面
                // Cancels and clears the monitoring fragment's shared countdown timer and task,
                // then starts the main activity and finishes this one.
                if (MonitoringFragment.countDownTimer != null) {
                    MonitoringFragment.countDownTimer.cancel();
                    MonitoringFragment.countDownTimer = null;
                }
                if (MonitoringFragment.countDownTask != null) {
                    MonitoringFragment.countDownTask.cancel();
                    MonitoringFragment.countDownTask = null;

                }
                Intent intent = new Intent(RemoteAddActivity.this, ServerMonitorPlusActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.remote_refersh://刷新链接信息
                initialInfo();
                break;
        }
        // Reports every item as handled, including ids not in the switch.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the server only if it was created and reports alive; the next onStart creates a
        // new one.
        if (mWebServer != null && mWebServer.isAlive()) {
            mWebServer.stop();

        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void copyFileToWWW() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PublicFunction.copyFilesAssets(RemoteAddActivity.this, "www", SettingsActivity.WWWROOT);
            }
        }).start();
    }

    /**
     * Builds the JSON array sent to the browser; any other request code leaves the cursor null and
     * yields an empty array.
     */
    private String getAllData(int requestCode) {
        Cursor cursor = null;
        ServerMonitorPlus smp = (ServerMonitorPlus) getApplicationContext();
        if (requestCode == REQUEST_CODE_SERVER) {

            cursor = smp.mDateBaseAdapter.getAllServer();

        } else if (requestCode == REQUEST_CODE_WEBSITE) {
            cursor = smp.mDateBaseAdapter.getAllWebSite();
        }

        List<SiteInfo> originalList = new ArrayList<>();
        if (cursor != null) {
            // Walks every row from the first; an empty cursor is already past the last row, so the
            // list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SiteInfo siteInfo = new SiteInfo(cursor);
                originalList.add(siteInfo);
                cursor.moveToNext();
            }
            cursor.close();
        }

        List<RemoteSiteInfo> remoteList = new ArrayList<>();
        for (SiteInfo siteInfo : originalList) {
            boolean isServer = siteInfo.isIs_server();
            int siteId = siteInfo.getId();
            String siteName = siteInfo.getSite_name();
            String siteAddress = siteInfo.getSite_address();
            int sitePort;
            // Servers report their own port and the status codes "0"; websites always report port
            // 80 with their stored status codes, whatever their real port.
            if (isServer) {
                sitePort = siteInfo.getServer_port();
            } else {
                sitePort = 80;
            }
            String statusCodes = isServer ? "0" : siteInfo.getStatus_codes();
            remoteList.add(new RemoteSiteInfo(siteId, siteName, siteAddress, sitePort, statusCodes));
        }


        // Gson serializes the list as a JSON array of RemoteSiteInfo objects.
        Gson gson = new Gson();
        return gson.toJson(remoteList);
    }

}
