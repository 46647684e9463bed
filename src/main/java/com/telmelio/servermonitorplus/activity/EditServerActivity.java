/*
 * Lets the user create or edit one monitored server entry and stores it through the application's
 * database adapter. onCreate reads the site id and pre-check flag from the intent extras and loads
 * the matching row or builds a default SiteInfo. findView then wires the views, both spinners and
 * the listeners, and initializeValues fills the fields from that SiteInfo and attaches the
 * buttons; they run in that order because the fill writes into views that findView looks up. The
 * chosen protocol decides which inputs are visible, and credentials or DNS lookup settings are
 * stored as a JSON string built with Gson. OK and Back both run KeySaveFunction, which validates
 * the form, updates or inserts the row, broadcasts widget refreshes and may relaunch the main
 * screen.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;
import com.telmelio.servermonitorplus.fragment.MonitoringFragment;
import com.telmelio.servermonitorplus.provider.ContactEditAdapter;
import com.telmelio.servermonitorplus.provider.ContactInfo;
import com.telmelio.servermonitorplus.provider.DNSConfiguration;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.provider.User;
import com.telmelio.servermonitorplus.util.Log;
import com.rey.material.widget.Spinner;
import com.umeng.analytics.MobclickAgent;

import java.net.UnknownHostException;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * All form state lives in fields because the anonymous listeners created in findView and
 * initializeValues read it long after those methods return.
 */
public class EditServerActivity extends AppCompatActivity {

    /**
     * The application object, cast from getApplicationContext; every read and write goes through
     * its mDateBaseAdapter. The repeated reassignments in the class fetch the same application
     * instance again.
     */
    private ServerMonitorPlus mServerMonitor;
    private Button mBtnOk;
    private Button mBtnDelete;
    private Button mBtnCancel;
    private Button mBtnTest;
    /**
     * Protocol name compared against "ICMP", "SOCKET", "SSH", "FTP" and "DNS". It is set from the
     * stored row, updated when the spinner is clicked, and read again from the spinner selection
     * at save time.
     */
    private String mProtocolStyle;
    private ImageView mIBtnContact;
    private ListView mContactListView;
    private ContactEditAdapter mContactAdapter;
    private TextView mContactsTextView;
    private TextView mProtocolNumber;
    private View mContactsLine;
    /**
     * Public and static, so these flags outlive any one instance. onCreate replaces it with 20
     * zeros. contactChangedRefresh treats slot i set to 1 as "contact id i is picked" for an entry
     * that has no row yet.
     */
    public static int[] isChecked;
    public static int[] isCheckedCategory;
    /**
     * Captured once at the end of initializeValues, so a save stamps the time the form opened
     * rather than the time OK was pressed.
     */
    private long mCurrentTime;
    /**
     * The SiteInfo most recently built for updateSite or insertSite.
     */
    private SiteInfo mSiteInfo;
    /**
     * Becomes true only after a normal, non-pre-check insert. At the end of KeySaveFunction it
     * triggers clearing the countdown fields and relaunching the main activity.
     */
    private boolean mNomallyAddSite = false;
    /**
     * Row id taken from the intent; -1 means a new entry, and KeySaveFunction branches on it to
     * choose update or insert.
     */
    private int mSiteId;
    private EditText mEditDomain;
    private EditText mEditName;
    private EditText mEditPort;
    /**
     * Row being edited, or a default SiteInfo for a new entry. It stays null only when a given id
     * has no row. findView and initializeValues read it without a null check.
     */
    private SiteInfo mOriginalSiteInfo;
    /**
     * Pre-check mode: hides the contact and delete controls, retitles the screen, saves with the
     * pre-check flag set, and removes a pre-check row after inserting.
     */
    private boolean mPrecheckMark;
    private AppCompatCheckBox mCheckBox;
    private EditText mEditUsername;
    private EditText mEditPassword;
    private Spinner mSpinner;
    private Spinner mRecordTypeSpinner;

    private LinearLayout mFtpLayout;
    private LinearLayout mDNSLayout;
    /**
     * Public credential strings. They are refreshed from the form at save time, or from the stored
     * identity JSON when the FTP or SSH layout is shown.
     */
    public String mUsername;
    public String mPassword;
    private EditText mLookupDomain;
    private EditText mLookupExpectation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("EditServerActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_server);
        // The extras must exist, because getExtras is dereferenced at once. The id arrives as a
        // long and is narrowed to int.
        Bundle b = this.getIntent().getExtras();
        mSiteId = (int) b.getLong("intent_site_id");
        mPrecheckMark = b.getBoolean("PrecheckMark");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        if (mPrecheckMark) {
            getSupportActionBar().setTitle("Pre-Check");
        }
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        // The array is recreated on every onCreate, so contact selections left in the static array
        // by an earlier form are discarded.
        isChecked = new int[20];
        for (int j = 0; j < 20; j++) {
            isChecked[j] = 0;
        }
        // Three cases are handled. A real id loads that row. Pre-check with no id reuses the
        // pre-check row that is currently monitored, or falls back to defaults. Otherwise defaults
        // are used. The two default SiteInfos differ only in the thirteenth argument, which is the
        // same slot saveData fills with is_precheck.
        if (mSiteId != -1) {

            // The cursor is closed once the first row has been copied into a SiteInfo. An empty
            // cursor leaves mOriginalSiteInfo null.
            Cursor sitesCursor = mServerMonitor.mDateBaseAdapter.getSiteById(mSiteId);
            if (sitesCursor.moveToFirst()) {
                mOriginalSiteInfo = new SiteInfo(sitesCursor);
            }
            sitesCursor.close();
        } else if (mPrecheckMark) {
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getPrecheckServerByMonitoring();
            if (cursor.moveToFirst()) {
                mOriginalSiteInfo = new SiteInfo(cursor);
            } else {
                // The default port 1 and empty port type matter later. initializeValues shows port
                // 1 as an empty field for non-SOCKET types, and the empty type skips the protocol
                // switch in findView.
                mOriginalSiteInfo = new SiteInfo(-1, "",
                        "", true, "",
                        1, 0,
                        true, "200",
                        0, 0, 0,
                        true, "", 0, 0, "0", 2, 0, "", "");
            }
        } else {
            mOriginalSiteInfo = new SiteInfo(-1, "",
                    "", true, "",
                    1, 0,
                    true, "200",
                    0, 0, 0,
                    false, "", 0, 0, "0", 2, 0, "", "");
        }
        // findView must come first: it looks up the EditTexts and spinners that initializeValues
        // writes into. Both methods need mOriginalSiteInfo, which was set above.
        findView();
        initializeValues();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("StatusActivity onCreateOptionsMenu");
        // The precheck_edit menu is inflated for every mode; onPrepareOptionsMenu then decides
        // whether its first item appears.
        getMenuInflater().inflate(R.menu.precheck_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Outside pre-check the first menu item is hidden. In pre-check it is shown and retitled
        // with the website string, offering a switch to the website editor.
        if (!mPrecheckMark) {
            menu.getItem(0).setVisible(false);
        } else {
            String website = getString(R.string.website);
            menu.getItem(0).setTitle(website);

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            // Opens the website editor as a new pre-check entry (id -1, flag true) and closes this
            // screen without saving anything typed here.
            case R.id.switch_edit_mode:
                Intent addWebsite = new Intent(this, EditWebsiteActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putLong("intent_site_id", -1);
                mBundle.putBoolean("PrecheckMark", true);
                addWebsite.putExtras(mBundle);
                startActivity(addWebsite);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the form and either rebuilds the row for mSiteId or inserts a new one. Most
     * failures show a toast and finish, leaving the stored data as it was. An empty domain while
     * editing only shows the toast and keeps the screen open. finish() does not return early, so
     * the widget broadcasts after the branches run on every path.
     */
    private void KeySaveFunction() {
        // The protocol is read from the current spinner selection, so the save reflects what is on
        // screen even if mProtocolStyle was last set from the stored row.
        mProtocolStyle = mSpinner.getSelectedItem() + "";

        mUsername = mEditUsername.getText().toString();
        mPassword = mEditPassword.getText().toString();
        String lookupDomain = mLookupDomain.getText().toString();
        String recordType = mRecordTypeSpinner.getSelectedItem().toString();
        String expectedResults = mLookupExpectation.getText().toString();

        //server_port 輸入的控制
        int port;
        // A blank or whitespace-only port becomes 1. initializeValues turns 1 back into an empty
        // field for every type except SOCKET. ICMP entries, whose port field is hidden, therefore
        // round-trip as 1.
        if ("".equals(mEditPort.getText().toString().trim())) { //如果EditPort輸入為空
            port = 1;
        } else {
            port = Integer.parseInt(mEditPort.getText().toString());
        }

        if (mSiteId != -1) {
            // The current row is read again so that its position, request time, status code,
            // priority code, category code and protocol content carry over unchanged into the
            // rebuilt SiteInfo.
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getSiteById(mSiteId);
            SiteInfo siteInfo = null;
            if (cursor.moveToFirst()) {
                siteInfo = new SiteInfo(cursor);
            }

            if ("".equals(mEditDomain.getText().toString().trim())) { //如果EditDomain的輸入為空
                Toast.makeText(this, getString(R.string.edit_remind), Toast.LENGTH_SHORT).show();
            } else if (!(mProtocolStyle.equals("SOCKET") || mProtocolStyle.equals("FTP") || mProtocolStyle.equals("SSH"))
                    || !TextUtils.isEmpty(mEditPort.getText())) {//SOCKET、FTP和SSH需要EditPort有值
                // FTP needs both a username and a password unless the anonymous box is checked.
                // SSH, below, always needs both, because its fields have no anonymous option.
                if (mProtocolStyle.equals("FTP") && !mCheckBox.isChecked()
                        && (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword))) {
                    Toast.makeText(EditServerActivity.this, getString(R.string.account_remind), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (mProtocolStyle.equals("SSH") && (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword))) {
                    Toast.makeText(EditServerActivity.this, getString(R.string.account_remind), Toast.LENGTH_SHORT).show();
                    finish();

                } else if (mProtocolStyle.equals("DNS") && (TextUtils.isEmpty(lookupDomain) || TextUtils.isEmpty(expectedResults) || TextUtils.isEmpty(recordType))) {
                    Toast.makeText(this, getString(R.string.record_information_can_not_be_empty), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (mProtocolStyle.equals("DNS")) {
                    // With no display name, the domain is used as the name; initializeValues later
                    // reverses this by showing an empty name when name equals address. The port is
                    // fixed at 53, the standard DNS port, and the identity holds the DNS
                    // configuration JSON.
                    if ("".equals(mEditName.getText().toString().trim())) { //如果EditName 是空的,就用EditDomain來代替
                        mServerMonitor = (ServerMonitorPlus) getApplicationContext();

                        // The pre-check and normal variants differ only in the pre-check flag
                        // passed to SiteInfo.
                        if (mPrecheckMark) {
                            mSiteInfo = new SiteInfo(mSiteId, mEditDomain.getText().toString(),
                                    mEditDomain.getText().toString(),
                                    true,//server=true
                                    mProtocolStyle,
                                    53,
                                    0,//server normal mark=0
                                    true,//is_monitoring
                                    "1000/0",
                                    0, mCurrentTime, mCurrentTime,
                                    true, "", siteInfo.getPosition(), siteInfo.getRequest_time(), siteInfo.getStatus_code(), siteInfo.getPriority_code(), siteInfo.getCategory_code(), siteInfo.getProtocol_content(), PackagedDNSDataIntoJSON());
                        } else {
                            mSiteInfo = new SiteInfo(mSiteId, mEditDomain.getText().toString(),
                                    mEditDomain.getText().toString(),
                                    true,//server=true
                                    mProtocolStyle,
                                    53,
                                    0,//server normal mark=0
                                    true,//is_monitoring
                                    "1000/0",
                                    0, mCurrentTime, mCurrentTime,
                                    false, "", siteInfo.getPosition(), siteInfo.getRequest_time(), siteInfo.getStatus_code(), siteInfo.getPriority_code(), siteInfo.getCategory_code(), siteInfo.getProtocol_content(), PackagedDNSDataIntoJSON());
                        }
                        // The update uses mSiteId as the SiteInfo id, so the existing row keeps
                        // its identity and its attached contacts.
                        mServerMonitor.mDateBaseAdapter.updateSite(mSiteInfo);
                        finish();//將EditServerActivity結束掉
                    } else {//如果EditName是有字的
                        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
                        if (mPrecheckMark) {
                            mSiteInfo = new SiteInfo(mSiteId, mEditName.getText().toString(),
                                    mEditDomain.getText().toString(),
                                    true,//server=true
                                    mProtocolStyle,
                                    53,
                                    0,//server normal mark=0
                                    true,//is_monitoring
                                    "1000/0",
                                    0, mCurrentTime, mCurrentTime,
                                    true, "", siteInfo.getPosition(), siteInfo.getRequest_time(), siteInfo.getStatus_code(), siteInfo.getPriority_code(), siteInfo.getCategory_code(), siteInfo.getProtocol_content(), PackagedDNSDataIntoJSON());
                        } else {
                            mSiteInfo = new SiteInfo(mSiteId, mEditName.getText().toString(),
                                    mEditDomain.getText().toString(),
                                    true,//server=true
                                    mProtocolStyle,
                                    53,
                                    0,//server normal mark=0
                                    true,//is_monitoring
                                    "1000/0",
                                    0, mCurrentTime, mCurrentTime,
                                    false, "", siteInfo.getPosition(), siteInfo.getRequest_time(), siteInfo.getStatus_code(), siteInfo.getPriority_code(), siteInfo.getCategory_code(), siteInfo.getProtocol_content(), PackagedDNSDataIntoJSON());
                        }
                        mServerMonitor.mDateBaseAdapter.updateSite(mSiteInfo);
                        finish();
                    }
                }
                //here is not dns
                else if (!mProtocolStyle.equals("DNS")) {

                    // The name falls back to the domain here as well, matching the empty-name
                    // display rule in initializeValues.
                    if ("".equals(mEditName.getText().toString().trim())) { //如果EditName 是空的,就用EditDomain來代替
                        mServerMonitor = (ServerMonitorPlus) getApplicationContext();

                        if (mPrecheckMark) {
                            mSiteInfo = new SiteInfo(mSiteId, mEditDomain.getText().toString(),
                                    mEditDomain.getText().toString(),
                                    true,//server=true
                                    mProtocolStyle,
                                    port,
                                    0,//server normal mark=0
                                    true,//is_monitoring
                                    "1000/0",
                                    0, mCurrentTime, mCurrentTime,
                                    true, "", siteInfo.getPosition(), siteInfo.getRequest_time(), siteInfo.getStatus_code(), siteInfo.getPriority_code(), siteInfo.getCategory_code(), siteInfo.getProtocol_content(), PackagedIntoJSON());
                        } else {
                            mSiteInfo = new SiteInfo(mSiteId, mEditDomain.getText().toString(),
                                    mEditDomain.getText().toString(),
                                    true,//server=true
                                    mProtocolStyle,
                                    port,
                                    0,//server normal mark=0
                                    true,//is_monitoring
                                    "1000/0",
                                    0, mCurrentTime, mCurrentTime,
                                    false, "", siteInfo.getPosition(), siteInfo.getRequest_time(), siteInfo.getStatus_code(), siteInfo.getPriority_code(), siteInfo.getCategory_code(), siteInfo.getProtocol_content(), PackagedIntoJSON());
                        }
                        mServerMonitor.mDateBaseAdapter.updateSite(mSiteInfo);
                        finish();//將EditServerActivity結束掉
                    } else {//如果EditName是有字的
                        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
                        if (mPrecheckMark) {
                            mSiteInfo = new SiteInfo(mSiteId, mEditName.getText().toString(),
                                    mEditDomain.getText().toString(),
                                    true,//server=true
                                    mProtocolStyle,
                                    port,
                                    0,//server normal mark=0
                                    true,//is_monitoring
                                    "1000/0",
                                    0, mCurrentTime, mCurrentTime,
                                    true, "", siteInfo.getPosition(), siteInfo.getRequest_time(), siteInfo.getStatus_code(), siteInfo.getPriority_code(), siteInfo.getCategory_code(), siteInfo.getProtocol_content(), PackagedIntoJSON());
                        } else {
                            mSiteInfo = new SiteInfo(mSiteId, mEditName.getText().toString(),
                                    mEditDomain.getText().toString(),
                                    true,//server=true
                                    mProtocolStyle,
                                    port,
                                    0,//server normal mark=0
                                    true,//is_monitoring
                                    "1000/0",
                                    0, mCurrentTime, mCurrentTime,
                                    false, "", siteInfo.getPosition(), siteInfo.getRequest_time(), siteInfo.getStatus_code(), siteInfo.getPriority_code(), siteInfo.getCategory_code(), siteInfo.getProtocol_content(), PackagedIntoJSON());
                        }
                        mServerMonitor.mDateBaseAdapter.updateSite(mSiteInfo);
                        finish();
                    }

                }

            } else {//如果EditPort是空的
                // Reached only for SOCKET, FTP or SSH with an empty port field.
                Toast.makeText(EditServerActivity.this, getString(R.string.port_remind), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else { //generate a new site(this is no site id)
            // An abandoned new entry also drops any contacts already attached under the
            // placeholder site id -1, so they cannot attach to a later entry.
            if ("".equals(mEditDomain.getText().toString().trim())) { //如果EditDomain的輸入為空

                Toast.makeText(this, getString(R.string.edit_remind), Toast.LENGTH_SHORT).show();
                mServerMonitor = (ServerMonitorPlus) getApplicationContext();
                mServerMonitor.mDateBaseAdapter.deleteContactBySite(-1);
                finish();
            } else if (!(mProtocolStyle.equals("SOCKET") || mProtocolStyle.equals("FTP") || mProtocolStyle.equals("SSH"))
                    || !TextUtils.isEmpty(mEditPort.getText())) {//SOCKET、FTP和SSH需要EditPort有值
                if (mProtocolStyle.equals("FTP") && !mCheckBox.isChecked()
                        && (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword))) {
                    Toast.makeText(EditServerActivity.this, getString(R.string.account_remind), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (mProtocolStyle.equals("SSH") && (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword))) {
                    Toast.makeText(EditServerActivity.this, getString(R.string.account_remind), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (mProtocolStyle.equals("DNS") && (TextUtils.isEmpty(lookupDomain) || TextUtils.isEmpty(expectedResults) || TextUtils.isEmpty(recordType))) {
                    Toast.makeText(this, getString(R.string.record_information_can_not_be_empty), Toast.LENGTH_SHORT).show();
                    finish();
                } else if ("".equals(mEditName.getText().toString().trim())) { //如果EditName 是空的,就用EditDomain來代替

                    if (mPrecheckMark) {
                        // Pre-check insert. The DNS flag makes saveData store the DNS JSON and
                        // port 53 instead of credentials and the typed port.
                        saveData(mEditDomain.getText().toString(), mEditDomain.getText().toString(),
                                true, mProtocolStyle, port,
                                true, 0, mCurrentTime, mCurrentTime,
                                true, (mProtocolStyle.equals("DNS")));
                        // After the insert, the first row returned by getAllPrecheckSites is
                        // deleted. Which pre-check row goes therefore depends on that query's
                        // ordering.
                        Cursor cursor = mServerMonitor.mDateBaseAdapter.getAllPrecheckSites();
                        cursor.moveToFirst();
                        mServerMonitor.mDateBaseAdapter.deleteSiteById(cursor.getInt(0));
                        //tell the precheck view to refresh the shown name
                        Intent intent = new Intent();
                        // A local broadcast with the saved name lets whatever listens for this
                        // action update its displayed pre-check label.
                        intent.setAction("change_precheck_type_refresh_precheck_text");

                        intent.putExtra("site_name", mEditDomain.getText().toString());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        finish();
                        cursor.close();
                    } else {
                        saveData(mEditDomain.getText().toString(), mEditDomain.getText().toString(),
                                true, mProtocolStyle, port,
                                true, 0, mCurrentTime, mCurrentTime,
                                false, (mProtocolStyle.equals("DNS")));
                        // Marks a normal add so the block at the end of this method relaunches the
                        // main screen.
                        mNomallyAddSite = true;
                        finish();//將EditServerActivity結束掉
                    }


                } else {//如果EditName是有字的

                    if (mPrecheckMark) {

                        // Same as the blank-name case, but the typed name is stored and broadcast
                        // instead of the domain.
                        saveData(mEditName.getText().toString(), mEditDomain.getText().toString(),
                                true, mProtocolStyle, port,
                                true, 0, mCurrentTime, mCurrentTime,
                                true, (mProtocolStyle.equals("DNS")));
                        Cursor cursor = mServerMonitor.mDateBaseAdapter.getAllPrecheckSites();
                        cursor.moveToFirst();
                        mServerMonitor.mDateBaseAdapter.deleteSiteById(cursor.getInt(0));
                        cursor.close();
                        //tell the precheck view to refresh the shown name
                        Intent intent = new Intent();
                        intent.setAction("change_precheck_type_refresh_precheck_text");
                        intent.putExtra("site_name", mEditName.getText().toString());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        finish();
                    } else {
                        saveData(mEditName.getText().toString(), mEditDomain.getText().toString(),
                                true, mProtocolStyle, port,
                                true, 0, mCurrentTime, mCurrentTime,
                                false, (mProtocolStyle.equals("DNS")));
                        mNomallyAddSite = true;
                        finish();
                    }
                }
            } else {//如果EditPort是空的
                Toast.makeText(EditServerActivity.this, getString(R.string.port_remind), Toast.LENGTH_SHORT).show();
                finish();
            }

        }

        //get the latest site id
        if (mOriginalSiteInfo.getId() == -1) {
            mServerMonitor = (ServerMonitorPlus) getApplicationContext();
            Cursor cursor = mServerMonitor.mDateBaseAdapter.getAllServersAndWebsites();
            int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            for (int j = 0; j < cursor.getCount(); j++) {
                cursor.moveToNext();
                int temp = 0;
                try {
                    temp = cursor.getInt(0);
                } catch (Exception e) {
                    // past the last row; keep temp at 0
                }
                if (temp > id) {
                    id = temp;
                }
            }
            cursor.close();
        }

        //here is for updating the widget list when site data change
        Intent refreshIntent = new Intent();
        // Three broadcasts ask each widget type to reload. They are sent after every save attempt,
        // including ones that failed validation.
        refreshIntent.setAction(WidgetData.REFRESH_ACTION);
        sendBroadcast(refreshIntent);

        //here is for updating LargeSummaryWidget when site data change
        Intent refreshLargeIntent = new Intent();
        refreshLargeIntent.setAction(WidgetData.REFRESH_ACTION_LARGE_WIDGET);
        sendBroadcast(refreshLargeIntent);

        //here is for updating the site count widget when site data change
        Intent refreshSiteCountIntent = new Intent();
        refreshSiteCountIntent.setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET);
        sendBroadcast(refreshSiteCountIntent);

        // After a normal add, MonitoringFragment's static countdown timer and task are cancelled
        // and cleared before the main activity starts. The null checks allow either to be missing.
        if (mNomallyAddSite) {
            if (MonitoringFragment.countDownTimer != null) {
                MonitoringFragment.countDownTimer.cancel();
                MonitoringFragment.countDownTimer = null;
            }
            if (MonitoringFragment.countDownTask != null) {
                MonitoringFragment.countDownTask.cancel();
                MonitoringFragment.countDownTask = null;
            }
            Intent intent = new Intent(EditServerActivity.this, ServerMonitorPlusActivity.class);
            startActivity(intent);

            finish();
        }
    }


    /**
     * Looks up the views, fills both spinners and installs the protocol, anonymous-checkbox and
     * DNS test listeners. It reads mOriginalSiteInfo, so onCreate must set that first.
     */
    public void findView() {
        mContactAdapter = new ContactEditAdapter(EditServerActivity.this);

        // The whole protocol-number label becomes one URL span pointing to the port-number
        // registry. LinkMovementMethod makes that span respond to taps.
        SpannableString sp = new SpannableString(getString(R.string.protocol_number));
        TextView t = (TextView) findViewById(R.id.protocol_number);
        sp.setSpan(new URLSpan("http://www.iana.org/assignments/service-names-port-numbers/service-names-port-numbers.xhtml"),
                0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setText(sp);
        t.setMovementMethod(LinkMovementMethod.getInstance());

        mEditDomain = (EditText) findViewById(R.id.domain_name_edit);
        mEditName = (EditText) findViewById(R.id.name_edit);
        mEditPort = (EditText) findViewById(R.id.port_edit);
        mProtocolNumber = (TextView) findViewById(R.id.protocol_number);
        mLookupDomain = (EditText) findViewById(R.id.domain_lookup_et);
        mLookupExpectation = (EditText) findViewById(R.id.expect_lookup_result_et);
        mContactsLine = findViewById(R.id.line_view);
        mContactsTextView = (TextView) findViewById(R.id.tt);
        mIBtnContact = (ImageView) findViewById(R.id.Ibtn_server_contact);
        mContactListView = (ListView) findViewById(R.id.server_listview);
        mBtnCancel = (Button) findViewById(R.id.edit_cancel);
        mBtnDelete = (Button) findViewById(R.id.edit_delete);
        mBtnOk = (Button) findViewById(R.id.edit_ok);
        mBtnTest = (Button) findViewById(R.id.test_btn);
        mCheckBox = (AppCompatCheckBox) findViewById(R.id.checkbox_anonymous);
        mEditUsername = (EditText) findViewById(R.id.ftp_username);
        mEditPassword = (EditText) findViewById(R.id.ftp_password);
        mFtpLayout = (LinearLayout) findViewById(R.id.ftp_layout);
        mDNSLayout = (LinearLayout) findViewById(R.id.DNSContentLayout);
        mRecordTypeSpinner = (Spinner) findViewById(R.id.record_type_spinner);
        // The ICMP layout is the starting state; the switch below replaces it with the layout for
        // the stored protocol.
        showICMPView();
        // A pre-check entry has no contact list and cannot be deleted here, so those controls are
        // removed from the layout.
        if (mPrecheckMark) {
            mContactsLine.setVisibility(View.GONE);
            mContactsTextView.setVisibility(View.GONE);
            mIBtnContact.setVisibility(View.GONE);
            mBtnDelete.setVisibility(View.GONE);
            mContactListView.setVisibility(View.GONE);
        }
        // The anonymous FTP state is the starting default; showFTPView or the checkbox listeners
        // change it later.
        mCheckBox.setChecked(true);
        mEditUsername.setVisibility(View.GONE);
        mEditPassword.setVisibility(View.GONE);

        //here is the protocol selection
        mSpinner = (Spinner) findViewById(R.id.spinner_editServer);
        // The positions used below (ICMP 0, SOCKET 1, SSH 2, FTP 3, DNS 4) assume R.array.protocol
        // lists the protocols in that order. The click listener instead reads items[position]
        // directly.
        final String[] items = getResources().getStringArray(R.array.protocol);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.row_spn, items);
        mSpinner.setAdapter(adapter);

        String[] recordTypes = getResources().getStringArray(R.array.record_type);
        ArrayAdapter<String> recordAdapter = new ArrayAdapter<>(this, R.layout.row_spn, recordTypes);
        mRecordTypeSpinner.setAdapter(recordAdapter);
        // Stays 0 when the stored type matches no case, so the first spinner item is selected.
        int selectionType = 0;

        //select the protocol of the site being edited
        if (!TextUtils.isEmpty(mOriginalSiteInfo.getPort_type())) {

            // The show methods reset the port field: SOCKET clears it, and SSH and FTP load their
            // default port resources. initializeValues runs afterwards and writes the stored port
            // over that value. For example, a stored DNS type selects index 4 and shows the DNS
            // layout.
            switch (mOriginalSiteInfo.getPort_type()) {
                case "ICMP":
                    selectionType = 0;
                    showICMPView();
                    break;
                case "SOCKET":
                    selectionType = 1;
                    showSOCKETView();
                    break;
                case "SSH":
                    selectionType = 2;
                    showSSHView();
                    break;
                case "FTP":
                    selectionType = 3;
                    showFTPView();
                    break;
                case "DNS":
                    selectionType = 4;
                    showDNSView();
                    break;
            }
            adapter.notifyDataSetChanged();
            mSpinner.setSelection(selectionType);
        }

        //choose from the protocol setting
        mSpinner.setOnItemClickListener(new Spinner.OnItemClickListener() {
            @Override
            public boolean onItemClick(Spinner parent, View view, int position, long id) {
                mProtocolStyle = items[position];
                if (mProtocolStyle.equals("FTP")) {
                    showFTPView();
                } else if (mProtocolStyle.equals("SSH")) {
                    showSSHView();
                } else if (mProtocolStyle.equals("ICMP")) {
                    showICMPView();
                } else if (mProtocolStyle.equals("DNS")) {
                    showDNSView();
                } else if (mProtocolStyle.equals("SOCKET")) {
                    showSOCKETView();
                }
                return true;
            }
        });


        // Unchecking reveals the username and password fields and reloads mUsername and mPassword
        // from the stored identity JSON when there is one.
        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!((AppCompatCheckBox) view).isChecked()) {
                    mEditUsername.setVisibility(View.VISIBLE);
                    mEditPassword.setVisibility(View.VISIBLE);
                    if (mOriginalSiteInfo != null && !TextUtils.isEmpty(mOriginalSiteInfo.getProtocol_identity())) {
                        User user = analysisJson(mOriginalSiteInfo.getProtocol_identity());
                        mUsername = user.getServer_username();
                        mPassword = user.getServer_password();
                        if (!mUsername.equals("anonymous") && TextUtils.isEmpty(mPassword)) {
                            mEditUsername.setText(mUsername);
                            mEditPassword.setText(mPassword);
                        }
                    }
                }
            }
        });

        // Fires on both user and programmatic changes, so setChecked(true) in showFTPView also
        // hides the credential fields. Unchecking is handled by the click listener instead.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mCheckBox.isChecked()) {
                    mEditUsername.setVisibility(View.GONE);
                    mEditPassword.setVisibility(View.GONE);
                }
            }
        });

        // Runs a DNS query against the server entered in the domain field and puts the answers
        // into the expected-result field. This gives the user a ready value to save.
        mBtnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String lookupDomain = mLookupDomain.getText().toString();
                final String recordType = mRecordTypeSpinner.getSelectedItem().toString();
                final String serverDomain = mEditDomain.getText().toString();

                // The domain is needed as the DNS server to query, and the lookup domain and
                // record type are needed to build the query. The expected result is not needed
                // here because this call produces it.
                if (TextUtils.isEmpty(serverDomain)) {
                    Toast.makeText(EditServerActivity.this, getString(R.string.edit_remind), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(recordType) || TextUtils.isEmpty(lookupDomain)) {
                    Toast.makeText(EditServerActivity.this, getString(R.string.record_information_can_not_be_empty), Toast.LENGTH_SHORT).show();
                } else {
                    // The query runs on a new thread because Android forbids network I/O on the
                    // main thread. Only the final setText is posted back with runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The record type name is mapped to the dnsjava Type constant; only A,
                            // CNAME, NS and MX are mapped.
                            int type = -1;

                            if (recordType.equals("A")) {
                                type = Type.A;
                            } else if (recordType.equals("CNAME")) {
                                type = Type.CNAME;
                            } else if (recordType.equals("NS")) {
                                type = Type.NS;
                            } else if (recordType.equals("MX")) {
                                type = Type.MX;
                            }

                            try {
                                Lookup lookup = new Lookup(lookupDomain, type);

                                // The resolver queries the host from the domain field directly;
                                // setTimeout takes seconds in dnsjava, so 5 means five seconds.
                                Resolver resolver = new SimpleResolver(serverDomain);
                                resolver.setTimeout(5);
                                lookup.setResolver(resolver);
                                lookup.run();

                                // getAnswers returns null when the lookup produced nothing, and
                                // the field is then left untouched. Answers are joined in order
                                // with commas, so two records become "first,second".
                                final Record[] records = lookup.getAnswers();
                                StringBuilder stringBuilder = new StringBuilder();
                                if (records != null) {
                                    for (int i = 0; i < records.length; i++) {
                                        stringBuilder.append(records[i].rdataToString());
                                        if (i < records.length - 1) {
                                            stringBuilder.append(',');
                                        }
                                    }
                                    final String results = stringBuilder.toString();
                                    if (!TextUtils.isEmpty(results)) {
                                        EditServerActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mLookupExpectation.setText(results);
                                            }
                                        });
                                    }
                                }
                            } catch (TextParseException | UnknownHostException e) {
                                Log.d("FLAGFLAG", "please input validate DNS Server");
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }
            }
        });
    }

    /**
     * SOCKET has no default port, so the field is emptied and shown with the plain port hint.
     */
    private void showSOCKETView() {
        mEditPort.setVisibility(View.VISIBLE);
        mProtocolNumber.setVisibility(View.VISIBLE);
        mFtpLayout.setVisibility(View.GONE);
        mEditUsername.setVisibility(View.GONE);
        mEditPassword.setVisibility(View.GONE);
        mDNSLayout.setVisibility(View.GONE);
        mEditPort.setHint(getString(R.string.port_name_edit));
        mEditPort.setText("");
    }

    /**
     * ICMP hides the port field but keeps the protocol-number label visible.
     */
    private void showICMPView() {
        mEditPort.setVisibility(View.GONE);
        mProtocolNumber.setVisibility(View.VISIBLE);
        mFtpLayout.setVisibility(View.GONE);
        mEditUsername.setVisibility(View.GONE);
        mEditPassword.setVisibility(View.GONE);
        mDNSLayout.setVisibility(View.GONE);
    }

    /**
     * SSH shows the credential fields directly, with no FTP layout or anonymous checkbox, and
     * loads the SSH default port resource.
     */
    private void showSSHView() {
        mEditPort.setVisibility(View.VISIBLE);
        mProtocolNumber.setVisibility(View.VISIBLE);
        mFtpLayout.setVisibility(View.GONE);
        mEditUsername.setVisibility(View.VISIBLE);
        mEditPassword.setVisibility(View.VISIBLE);
        mDNSLayout.setVisibility(View.GONE);
        mEditPort.setHint(getString(R.string.port_edit));
        mEditPort.setText(R.string.ssh_default_port);

        // Stored credentials are filled in only when the stored row is itself SSH. A switch from
        // another stored type keeps whatever the fields already hold.
        if (mOriginalSiteInfo.getPort_type().equals("SSH") && mOriginalSiteInfo != null && !TextUtils.isEmpty(mOriginalSiteInfo.getProtocol_identity())) {
            User user = analysisJson(mOriginalSiteInfo.getProtocol_identity());
            mUsername = user.getServer_username();
            mPassword = user.getServer_password();
            mEditUsername.setText(mUsername);
            mEditPassword.setText(mPassword);

        }
    }

    /**
     * FTP shows its layout, containing the anonymous checkbox, and loads the FTP default port
     * resource.
     */
    private void showFTPView() {
        mFtpLayout.setVisibility(View.VISIBLE);
        mEditPort.setVisibility(View.VISIBLE);
        mProtocolNumber.setVisibility(View.VISIBLE);
        mEditPort.setHint(getString(R.string.port_edit));
        mEditPort.setText(R.string.ftp_default_port);
        mDNSLayout.setVisibility(View.GONE);

        // Username "anonymous" with an empty password is the form PackagedIntoJSON writes for the
        // checkbox, so it maps back to checked. Any other stored identity unchecks the box and
        // fills the fields. For example, a stored ICMP row holds an empty username, so switching
        // it to FTP shows an unchecked box with empty fields.
        if (mOriginalSiteInfo != null && !TextUtils.isEmpty(mOriginalSiteInfo.getProtocol_identity())) {
            User user = analysisJson(mOriginalSiteInfo.getProtocol_identity());
            mUsername = user.getServer_username();
            mPassword = user.getServer_password();
            if (mUsername.equals("anonymous") && TextUtils.isEmpty(mPassword)) {
                mCheckBox.setChecked(true);
                mEditUsername.setVisibility(View.GONE);
                mEditPassword.setVisibility(View.GONE);
            } else {
                mCheckBox.setChecked(false);
                mEditUsername.setVisibility(View.VISIBLE);
                mEditPassword.setVisibility(View.VISIBLE);
                mEditUsername.setText(mUsername);
                mEditPassword.setText(mPassword);
            }
        } else {
            mCheckBox.setChecked(true);
            mEditUsername.setVisibility(View.GONE);
            mEditPassword.setVisibility(View.GONE);
        }
    }

    /**
     * DNS needs neither the port nor the protocol-number label, because saves fix the port at 53.
     */
    public void showDNSView() {
        mFtpLayout.setVisibility(View.GONE);
        mEditUsername.setVisibility(View.GONE);
        mEditPassword.setVisibility(View.GONE);
        mDNSLayout.setVisibility(View.VISIBLE);
        mEditPort.setVisibility(View.GONE);
        mProtocolNumber.setVisibility(View.GONE);
    }


    //this is json packaging here
    private String PackagedIntoJSON() {
        String username = "";
        String password = "";
        if (!TextUtils.isEmpty(mProtocolStyle)) {
            if (mProtocolStyle.equals("FTP")) {
                if (mCheckBox.isChecked()) {
                    username = "anonymous";
                } else {
                    username = mEditUsername.getText().toString();
                    password = mEditPassword.getText().toString();
                }

            } else if (mProtocolStyle.equals("SSH")) {
                username = mEditUsername.getText().toString();
                password = mEditPassword.getText().toString();
            }
        }
        // analysisJson reads the keys server_username and server_password, so User must keep
        // serializing under those names for saved rows to load back.
        Gson gson = new Gson();
        User user = new User();
        user.setServer_username(username);
        user.setServer_password(password);
        return gson.toJson(user);
    }

    /**
     * Builds the DNS identity JSON from the lookup domain, the selected record type and the
     * expected result; analysisDNSJson reads it back in initializeValues.
     */
    private String PackagedDNSDataIntoJSON() {
        Gson gson = new Gson();
        DNSConfiguration configuration = new DNSConfiguration();
        configuration.setLookup_domain(mLookupDomain.getText().toString());
        configuration.setRecord_type(mRecordTypeSpinner.getSelectedItem().toString());
        configuration.setExpected_results(mLookupExpectation.getText().toString());
        return gson.toJson(configuration);
    }

    /**
     * Both keys must be present. JsonObject.get returns null for a missing key, and getAsString on
     * that null throws a NullPointerException. JSON that is not an object makes getAsJsonObject
     * throw.
     */
    public static User analysisJson(String jsonString) {
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(jsonString).getAsJsonObject();
        User user = new User();
        user.setServer_username(jsonObject.get("server_username").getAsString());
        user.setServer_password(jsonObject.get("server_password").getAsString());
        return user;
    }


    /**
     * Gson fills DNSConfiguration from the JSON keys; fields with no matching key keep their Java
     * defaults.
     */
    public static DNSConfiguration analysisDNSJson(String DNSJson) {
        Gson gson = new Gson();
        return gson.fromJson(DNSJson, DNSConfiguration.class);
    }

    /**
     * Inserts a new row with id 0. The protocol identity is DNS JSON or credential JSON depending
     * on isDNS. Contacts picked while it was unsaved (site id -1) move to the new row.
     */
    private void saveData(String site_name, String site_address, boolean is_server, String port_type, int server_port, boolean is_monitoring, long next_request_time, long create_time, long update_time, boolean is_precheck, boolean isDNS) {

        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        // DNS rows always get port 53, whatever server_port holds. Other rows use the typed port.
        if (isDNS) {
            mSiteInfo = new SiteInfo(0, site_name,
                    site_address,
                    is_server,
                    port_type,
                    53,
                    1,
                    is_monitoring,
                    "1000/0",
                    next_request_time,
                    create_time,
                    update_time,
                    is_precheck,
                    "",
                    0, 0, "0", 2, 0, "",
                    PackagedDNSDataIntoJSON());
        } else {
            mSiteInfo = new SiteInfo(0, site_name,
                    site_address,
                    is_server,
                    port_type,
                    server_port,
                    1,
                    is_monitoring,
                    "1000/0",
                    next_request_time,
                    create_time,
                    update_time,
                    is_precheck,
                    "",
                    0, 0, "0", 2, 0, "",
                    PackagedIntoJSON());
        }
        // The contacts can only be moved after insertSite has returned the id of the new row.
        long newId = mServerMonitor.mDateBaseAdapter.insertSite(mSiteInfo);
        mServerMonitor.mDateBaseAdapter.updateContactOfNewSite(newId);
    }


    //initialize the data values (especially protocol_identity), here is the edit part
    public void initializeValues() {
        mEditDomain.setText(mOriginalSiteInfo.getSite_address());
        // Port 1 is the placeholder KeySaveFunction stores for a blank port, so it is shown as
        // empty except for SOCKET. A SOCKET row with port 1 shows "1", while an ICMP row with port
        // 1 shows an empty field.
        if (((mOriginalSiteInfo.getServer_port() == 1) && (!mOriginalSiteInfo.getPort_type().equals("SOCKET")))) {
            mEditPort.setText("");
        } else {
            mEditPort.setText(String.valueOf(mOriginalSiteInfo.getServer_port()));
        }

        // A name equal to the address is the fallback stored when no name was typed, so the name
        // field shows empty again.
        if (mOriginalSiteInfo.getSite_name().equals(mOriginalSiteInfo.getSite_address())) {
            mEditName.setText("");
        } else {
            mEditName.setText(mOriginalSiteInfo.getSite_name());
        }

        mProtocolStyle = mOriginalSiteInfo.getPort_type();

        // SSH and FTP rows carry credential JSON, which is parsed here to prefill both fields.
        if (mProtocolStyle.equals("SSH") || mProtocolStyle.equals("FTP")) {
            User user = analysisJson(mOriginalSiteInfo.getProtocol_identity());
            mEditUsername.setText(user.getServer_username());
            mEditPassword.setText(user.getServer_password());
        }

        // DNS rows carry DNS configuration JSON. The record type positions 0 to 3 assume
        // R.array.record_type lists A, CNAME, NS and MX in that order.
        if (mProtocolStyle.equals("DNS")) {
            DNSConfiguration configuration = analysisDNSJson(mOriginalSiteInfo.getProtocol_identity());
            mLookupDomain.setText(configuration.getLookup_domain());
            mLookupExpectation.setText(configuration.getExpected_results());
            int position = -1;
            String type = configuration.getRecord_type();
            if (type.equals("A")) {
                position = 0;
            } else if (type.equals("CNAME")) {
                position = 1;
            } else if (type.equals("NS")) {
                position = 2;
            } else if (type.equals("MX")) {
                position = 3;
            }
            mRecordTypeSpinner.setSelection(position);
        }
        // The adapter starts empty; contactChangedRefresh fills it in onResume.
        mContactListView.setAdapter(mContactAdapter);
        mIBtnContact.setOnClickListener(new ImageButtonContactListener());
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mServerMonitor = (ServerMonitorPlus) getApplicationContext();
                // Cancel removes the contacts attached under the placeholder id -1, which belong
                // to a new entry that was never saved, and then closes.
                mServerMonitor.mDateBaseAdapter.deleteContactBySite(-1);
                finish();
            }
        });


        mBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //delete function here
                new AlertDialog.Builder(EditServerActivity.this).setIcon(
                        android.R.drawable.ic_delete).setTitle(getString(R.string.delete)).setMessage(
                        getString(R.string.whether_delete)).setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                // Deletes the row for mSiteId. The button is hidden in pre-check
                                // mode, so this runs only from the normal editor.
                                mServerMonitor.mDateBaseAdapter.deleteSiteById(mSiteId);

                                //here is for updating the widget list when site data change
                                Intent refreshIntent = new Intent();
                                refreshIntent.setAction(WidgetData.REFRESH_ACTION);
                                sendBroadcast(refreshIntent);

                                //here is for updating LargeSummaryWidget when site data change
                                Intent refreshLargeIntent = new Intent();
                                refreshLargeIntent.setAction(WidgetData.REFRESH_ACTION_LARGE_WIDGET);
                                sendBroadcast(refreshLargeIntent);

                                //here is for updating the site count widget when site data change
                                Intent refreshSiteCountIntent = new Intent();
                                refreshSiteCountIntent.setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET);
                                sendBroadcast(refreshSiteCountIntent);

                                // Mirrors the end of KeySaveFunction: clears MonitoringFragment's
                                // static countdowns before relaunching the main activity.
                                if (MonitoringFragment.countDownTimer != null) {
                                    MonitoringFragment.countDownTimer.cancel();
                                    MonitoringFragment.countDownTimer = null;
                                }
                                if (MonitoringFragment.countDownTask != null) {
                                    MonitoringFragment.countDownTask.cancel();
                                    MonitoringFragment.countDownTask = null;
                                }
                                Intent intent = new Intent(EditServerActivity.this, ServerMonitorPlusActivity.class);
                                startActivity(intent);
                                finish();
                                // Deleting also closes the StatusActivity held in sStatusActivity,
                                // if one was opened, so the user lands on the relaunched main
                                // screen rather than the status page of the removed site.
                                if (StatusActivity.sStatusActivity != null) StatusActivity.sStatusActivity.finish();

                            }
                        }).setNegativeButton(R.string.button_cancel, null).show();
            }


        });

        mBtnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK and the Back key, in onKeyDown, share this same save path.
                KeySaveFunction();
            }
        });

        // Captured last, after the fields and handlers are set, as the create and update time for
        // whatever this form saves.
        mCurrentTime = System.currentTimeMillis();

    }

    @Override
    protected void onResume() {
        Log.i("EditServerActivity", "onResume");
        MobclickAgent.onPageStart("EditServerActivity"); //统计页面
        MobclickAgent.onResume(EditServerActivity.this);          //统计时长
        // Runs on every resume, so contacts picked in AddSiteContact appear when the user returns
        // here.
        contactChangedRefresh();

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("EditServerActivity", "onPause");
        // Ends the analytics page and session timing started in onResume.
        MobclickAgent.onPageEnd("EditServerActivity");
        MobclickAgent.onPause(EditServerActivity.this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("EditServerActivity", "onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.i("EditServerActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Log.i("EditServerActivity", "onStart");
        super.onStart();
    }

    /**
     * Rebuilds the contact list. An unsaved entry reads the static isChecked flags; an existing
     * entry loads the contacts stored for its row id.
     */
    private void contactChangedRefresh() {
        if (mOriginalSiteInfo.getId() == -1) {
            mContactAdapter.clear();

            // Slots 1 to 19 are scanned and slot 0 is skipped, so only contact ids 1 to 19 can
            // appear for an unsaved entry. The adapter is notified on every pass of the loop.
            for (int i = 1; i < 20; i++) {
                if (isChecked[i] == 1) {
                    // A failure while loading one contact is swallowed, so that contact is left
                    // out and the rest still load.
                    try {
                        Cursor cs = mServerMonitor.mDateBaseAdapter.getContactById(i);
                        cs.moveToFirst();
                        ContactInfo contactInfo = new ContactInfo(cs);
                        mContactAdapter.addItem(contactInfo);
                        cs.close();
                    } catch (Exception e) {
                    }

                }
                mContactAdapter.notifyDataSetChanged();
            }
        } else {
            try {
                // Each returned cursor is moved to its first row, copied into a ContactInfo and
                // closed. An exception anywhere abandons the rest of the rebuild without notifying
                // the adapter.
                List<Cursor> contacts = mServerMonitor.mDateBaseAdapter.getAllContactCursorList(mOriginalSiteInfo.getId());
                mContactAdapter.clear();
                for (int i = 0; i < contacts.size(); i++) {
                    contacts.get(i).moveToFirst();
                    ContactInfo contactInfo = new ContactInfo(contacts.get(i));
                    mContactAdapter.addItem(contactInfo);
                    contacts.get(i).close();
                }
                mContactAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Opens the contact picker in selection mode. It passes the row id being edited, or -1 when
     * mSiteId is -1. In pre-check mode that can mean -1 even though mOriginalSiteInfo holds a
     * stored row.
     */
    public class ImageButtonContactListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent();
            intent.putExtra("selectContact", true);
            if (mSiteId != -1) {
                intent.putExtra("website_contact", mOriginalSiteInfo.getId());

            } else {
                intent.putExtra("website_contact", -1);
            }
            intent.setClass(EditServerActivity.this, AddSiteContact.class);
            startActivity(intent);

        }
    }

    /**
     * Back saves exactly as OK does. This method returns false for every key without calling
     * super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KeySaveFunction();
        }
        return false;
    }
}
