/*
 * Lets the user set a reporting server address, an error-upload interval and whether uploads are
 * allowed, all kept in the "send_error_pref" preferences. onCreate finds the views, opens the
 * preferences and attaches listeners, and onResume refills the form from the preferences each time
 * the screen comes back. The menu's save item writes the form back and, when uploads are allowed,
 * clears test_ip_status and runs testServer(false); a passing answer marks the address good,
 * writes the start and end of the upload time window and starts SendErrorService. The test button
 * runs the same check through testServer(true), which only reports the result. The interval is
 * kept in seconds, both in mUploadErrorInterval and in the preferences.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.dialog.DialogAdapter;
import com.telmelio.servermonitorplus.entity.TestIpInfo;
import com.telmelio.servermonitorplus.provider.UpLoadErrorInfoService;
import com.telmelio.servermonitorplus.service.SendErrorService;
import com.telmelio.servermonitorplus.util.IsInternet;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.TimeFormatter;
import com.umeng.analytics.MobclickAgent;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ReportServerConfigurationActivity extends AppCompatActivity {
    /**
     * Shown as the last report time when no start time has been stored yet.
     */
    private static final String NO_LAST_UPLOAD_TIME_DATA = "N/A";
    private ServerMonitorPlus mServerMonitor;
    private Button mPickTimeBtn;
    private Button mTestBtn;

    private CheckBox mIsUploadErrorCheckBox;
    private SharedPreferences mSharedPreference;
    private EditText mIpAddressEditText;
    private TextView mReportTimeTextView;
    /**
     * Upload interval in seconds (300 is five minutes). onResume and the time picker overwrite it,
     * and save writes it to the preferences.
     */
    private int mUploadErrorInterval = 300;
    private UpLoadErrorInfoService upLoadErrorInfoService;
    private Retrofit mRetrofit;
    private ProgressDialog mProgressDialog;
    private TimePickerDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: setListeners needs the views from findViews, and onResume, which runs
        // after onCreate, reads the preferences that initValues opens.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.report_server_activity);
        findViews();
        initValues();
        setListeners();
    }

    private void initValues() {
        mSharedPreference = getSharedPreferences("send_error_pref", Context.MODE_PRIVATE);

    }

    private void setListeners() {
        mIpAddressEditText.addTextChangedListener(new IpWatcher());
        //test
        mTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testServer(true);
            }
        });

        mPickTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interval is stored in seconds; split it for the picker
                int secondOfPref = mSharedPreference.getInt("upload_error_data_interval", 300);
                // Example: 3725 s gives hour 1, minute 2 and second 5, which start the picker at
                // 1:02.
                int hour = (secondOfPref) / 3600;
                int minute = (secondOfPref % 3600) / 60;
                int second = (secondOfPref % 3600) % 60;
                dialog = new TimePickerDialog(ReportServerConfigurationActivity.this
                        , new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The picker has no seconds field, so the seconds left over from the
                        // stored value are added back unchanged. A total of zero is refused with a
                        // toast and leaves the interval as it was.
                        if (hourOfDay * 3600 + minute * 60 + second != 0) {
                            mUploadErrorInterval = hourOfDay * 3600 + minute * 60 + second;
                            // The label shows the total in minutes, so 1 hour 2 minutes reads as
                            // 62. With 0:00 picked and only leftover seconds, the format string is
                            // empty and the label goes blank.
                            String tempString = minute == 0 && hourOfDay == 0 ? "" : "%1$d " + getString(R.string.minute_lowercase) + " ";
                            mPickTimeBtn.setText(String.format(tempString, minute + hourOfDay * 60));
                        } else {
                            Toast.makeText(ReportServerConfigurationActivity.this, getResources().getString(R.string.interval_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, hour, minute, true);
                dialog.show();
            }
        });
    }

    /**
     * Checks the address typed in the field by calling the server's test endpoint. isTestOnly true
     * only reports the outcome. False, used by save, also sets test_ip_status, sets the time
     * window and starts the upload service.
     */
    private void testServer(boolean isTestOnly) {
        hideKeyboard();
        String testUrl = mIpAddressEditText.getText().toString();
        // A new client is built on every test, because the address can change between tests. The
        // typed text becomes the host part of the base URL as it stands, with nothing added or
        // stripped. Text that makes no URL, such as a host with a space, shows the server as
        // unavailable.
        try {
            mRetrofit = new Retrofit.Builder()
                    .baseUrl("http://" + testUrl + "/servermonitorReportingServer/index.php/home/test/testConnect/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        } catch (IllegalArgumentException e) {
            // A base URL that cannot be built gets the same message as a failed request, and no
            // request is made.
            new DialogAdapter(this).createDialog(getString(R.string.server_configuration_is_unavailable));
            return;
        }
        upLoadErrorInfoService = mRetrofit.create(UpLoadErrorInfoService.class);
        // With no network nothing is requested or shown. On the save path test_ip_status then
        // stays false.
        if (IsInternet.checkNetwork(this)) {
            upLoadErrorInfoService.loadRepo()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<TestIpInfo>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // The progress dialog is opened as the subscription starts, before the
                            // request runs on the io scheduler. The last argument lets the user
                            // cancel the dialog.
                            mProgressDialog = ProgressDialog.show(ReportServerConfigurationActivity.this, "Testing", null, true, true);
                        }

                        @Override
                        public void onCompleted() {
                            // Each check keeps a null or already-closed dialog from being
                            // dismissed.
                            if (null != mProgressDialog) {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // onCompleted does not follow an error, so the dialog is closed here
                            // as well.
                            if (null != mProgressDialog) {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            }
                            DialogAdapter dialogAdapter = new DialogAdapter(ReportServerConfigurationActivity.this);
                            dialogAdapter.createDialog(getString(R.string.server_configuration_is_unavailable));
                        }

                        @Override
                        public void onNext(TestIpInfo testIpInfo) {
                            // An answer that is not "SUCCESS" shows no message; onCompleted only
                            // closes the progress dialog.
                            if (testIpInfo != null && testIpInfo.getStatus().equals("SUCCESS")) {
                                // test_ip_status is written as true only from a save-triggered
                                // check, which then starts the uploads. Save clears it first.
                                if (!isTestOnly) {
                                    mSharedPreference.edit().putBoolean("test_ip_status", true).apply();
                                    long currentTimeMillis = System.currentTimeMillis();
                                    // apply() updates the in-memory values at once, so this reads
                                    // the interval that save stored just before calling
                                    // testServer.
                                    int interval = mSharedPreference.getInt("upload_error_data_interval", 300);
                                    // The window ends now and starts one interval earlier. With
                                    // 300 s it starts 300000 ms before now. The product is an int,
                                    // and the largest picker value, 86399 s, gives 86399000, well
                                    // inside the int range.
                                    mSharedPreference.edit().putLong("time_of_start_upload_error",
                                            currentTimeMillis - interval * 1000).apply();
                                    mSharedPreference.edit().putLong("time_of_end_upload_error",
                                            currentTimeMillis).apply();
                                    Intent intent = new Intent(ReportServerConfigurationActivity.this, SendErrorService.class);
                                    // The service starts only after the check has passed.
                                    startService(intent);
                                    DialogAdapter dialogAdapter = new DialogAdapter(ReportServerConfigurationActivity.this);
                                    dialogAdapter.createDialog(getString(R.string.start_uploading));
                                    Log.d("DEBUG","upload-start");
                                } else {
                                    DialogAdapter dialogAdapter = new DialogAdapter(ReportServerConfigurationActivity.this);
                                    dialogAdapter.createDialog(getString(R.string.server_configuration_is_ok));
                                }
                            }
                        }
                    });
        }
    }

    private void findViews() {
        mIpAddressEditText = (EditText) findViewById(R.id.ip_address_editText);
        mTestBtn = (Button) findViewById(R.id.test_btn);
        mIsUploadErrorCheckBox = (CheckBox) findViewById(R.id.is_start_upload_error_checkBox);
        // Casts the application object, so the app must run with ServerMonitorPlus as its
        // Application class.
        mServerMonitor = (ServerMonitorPlus) getApplicationContext();
        mReportTimeTextView = (TextView) findViewById(R.id.last_upload_textView);
        mPickTimeBtn = (Button) findViewById(R.id.pick_time_btn);
    }

    /**
     * Closes the soft keyboard for whichever view has focus. With no focused view it does nothing.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            // 隐藏键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_server_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.save_upload_btn:
                String ip = mIpAddressEditText.getText().toString();
                // An empty field does not overwrite the stored address, so the earlier address
                // stays in the preferences.
                if (!ip.equals("")) {
                    mSharedPreference.edit().putString("ip_address", ip).apply();
                }
                boolean isPermittedToLoad = mIsUploadErrorCheckBox.isChecked();
                mSharedPreference.edit().putBoolean("is_permitted_to_upload", isPermittedToLoad).apply();
                // Saves the interval shown on the screen, whether it came from onResume or from
                // the picker.
                mSharedPreference.edit().putInt("upload_error_data_interval", mUploadErrorInterval).apply();

                if (isPermittedToLoad) {
                    // The check answers later on the main thread; a passing one starts the
                    // uploads (onNext), a failing one shows the server as unavailable (onError)
                    // and leaves the flag cleared, so the next app start uploads nothing.
                    mSharedPreference.edit().putBoolean("test_ip_status", false).apply();
                    testServer(false);
                }

                // The check answers later, so right after save test_ip_status logs false when
                // uploads are allowed. Otherwise it logs whatever value was stored before.
                Log.d("DEBUG", "permission\t" + mSharedPreference.getBoolean("is_permitted_to_upload", false));
                Log.d("DEBUG", "testok\t" + mSharedPreference.getBoolean("test_ip_status", false));
                Log.d("DEBUG", "start\t" + mSharedPreference.getLong("time_of_start_upload_error", 0));
                Log.d("DEBUG", "end\t" + mSharedPreference.getLong("time_of_end_upload_error", 0));
                Log.d("DEBUG", "interval\t" + mSharedPreference.getInt("upload_error_data_interval", 300));
                Log.d("DEBUG", "ipAddress\t" + mSharedPreference.getString("ip_address", "无"));
                break;
            case R.id.cancel_upload_btn:
                // Leaves without saving, so a changed address, checkbox or picked interval is
                // dropped.
                finish();
                break;
        }
        // Both menu items are handled above and the call still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }


    private class IpWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page that onResume started, using the same page name.
        MobclickAgent.onPageEnd("ReportServerConfigurationActivity");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ReportServerConfigurationActivity");
        // The stored start of the upload window is shown as the last report time. -1 means none
        // has ever been written.
        long lastUploadTime = mSharedPreference.getLong("time_of_start_upload_error", -1);
        String localTime;
        if (lastUploadTime == -1) {
            localTime = NO_LAST_UPLOAD_TIME_DATA;
        } else {
            // Formats the stored milliseconds as local time to the minute.
            localTime = TimeFormatter.getLocalTime(lastUploadTime, this, "yyyy-MM-dd HH:mm");
        }
        mReportTimeTextView.setText(getString(R.string.last_report_time) + " " + localTime);

        boolean isUploadPermitted = mSharedPreference.getBoolean("is_permitted_to_upload", false);
        if (isUploadPermitted) {
            mIsUploadErrorCheckBox.setChecked(true);
        } else {
            mIsUploadErrorCheckBox.setChecked(false);
        }
        // An address never saved shows as an empty field.
        String ipAddress = mSharedPreference.getString("ip_address", "");
        mIpAddressEditText.setText(ipAddress);
        int secondOfPref = mSharedPreference.getInt("upload_error_data_interval", 300);
        // Save stores the interval shown, so it is not reset to the default.
        mUploadErrorInterval = secondOfPref;
        int hour = (secondOfPref) / 3600;
        int minute = (secondOfPref % 3600) / 60;
        int second = (secondOfPref % 3600) % 60;
        // Intervals under 60 s give an empty label, and others show whole minutes only, so 300 s
        // shows 5.
        String tempString = minute == 0 && hour == 0 ? "" : "%1$d " + getString(R.string.minute_lowercase) + " ";
        mPickTimeBtn.setText(String.format(tempString, minute + hour * 60));
    }
}
