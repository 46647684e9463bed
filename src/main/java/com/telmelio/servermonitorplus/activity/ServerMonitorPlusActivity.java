/*
 * Builds the app's main screen as a navigation drawer. Its sections host the monitoring, chart,
 * all-sites and contacts fragments, and link to the remote, backup, settings and version-tips
 * screens. init loads preferences, registers the activity with the ServerMonitorPlus application
 * and, when a first-install flag is set, asks for external-storage write permission. The
 * permission result reads the existing backup file's size and time and passes them to
 * BackAndRestoreData. onResume stops MonitorService when no site is monitored. On the monitoring
 * fragment, the back key needs two presses within two seconds; it then shows the exit dialog or
 * exits directly, and both exit paths save the exit flags and call finishAll.
 */
package com.telmelio.servermonitorplus.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.dialog.DialogAdapter;
import com.telmelio.servermonitorplus.fragment.AllSitesFragment;
import com.telmelio.servermonitorplus.fragment.ContactsFragment;
import com.telmelio.servermonitorplus.fragment.MonitoringFragment;
import com.telmelio.servermonitorplus.fragment.MultiStatusFragment;
import com.telmelio.servermonitorplus.provider.BackAndRestoreData;
import com.telmelio.servermonitorplus.provider.DataBaseAdapter;
import com.telmelio.servermonitorplus.service.MonitorService;
import com.telmelio.servermonitorplus.service.WidgetBackgroundService;
import com.telmelio.servermonitorplus.util.AppRater;
import com.telmelio.servermonitorplus.util.Log;
import com.telmelio.servermonitorplus.util.RequestPermission;
import com.umeng.analytics.MobclickAgent;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ServerMonitorPlusActivity extends MaterialNavigationDrawer
		implements MaterialSectionListener {
	private SharedPreferences mSharedPreferences;
	private Context context;
	/**
	 * Window in milliseconds within which a second back press counts as a request to exit.
	 */
	private static final int BACK_PRESSED_INTERVAL = 2000;
	private static final String FIRST_TIME_INSTALL = "first_time_install";
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always falls outside the window.
	 */
	private long currentBackPressedTime = 0;
	private ServerMonitorPlus mServerMonitor;
	/**
	 * Static flags shared by showExitDialog and onBackPressed. exitStatus true keeps the
	 * background services running, and remindStatus true skips the exit dialog. They are saved
	 * under exit_reminder_data and do_not_remind_data.
	 */
	private static boolean exitStatus;
	private static boolean remindStatus;
	private DataBaseAdapter dataBaseAdapter;
	private long currentTime;
	String versionName; // version name shown in the drawer
	/**
	 * Set only through setCurrentFragment; onBackPressed uses it to decide whether the exit logic
	 * applies.
	 */
	private Fragment mCurrentFragment;
	private SharedPreferences.Editor mEditor;
	private static final int REQUEST_READ_EXTERNAL_STORAG = 0;
	private static final int REQUEST_WRITE_EXTERNAL_STORAG = 0;
	/**
	 * Filled by onRequestPermissionsResult from the backup file and passed on to
	 * BackAndRestoreData; both stay null if no ServerMonitor.db has been found.
	 */
	private String fileSize = null;
	private String fileChangeTime = null;

	@Override
	public void init(Bundle savedInstanceState) {
		Log.i("ServerMonitorActivity", "init" + this);
		mSharedPreferences = getSharedPreferences(
				"com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
		// Start time used by the final log line to report how long init took.
		currentTime = System.currentTimeMillis();
		Log.i("ServerMonitorActivity onCreate");
        MobclickAgent.openActivityDurationTrack(false);
		AppRater.app_launched(this);
		// Decides, before the sections are added, whether the drawer's learning pattern stays on
		// for this launch.
		firstOpenDrawer();
		mServerMonitor = (ServerMonitorPlus) getApplicationContext();
		// Registering here lets the application's finishAll close this activity; onDestroy removes
		// it again.
		mServerMonitor.addActivity(this);
		mEditor = mSharedPreferences.edit();
		// Reset to false on every start; both exit paths set it true just before finishAll.
		mEditor.putBoolean("exit_status", false); // set default value for exit status
		mEditor.commit();
		if (dataBaseAdapter == null) {
			dataBaseAdapter = new DataBaseAdapter(this);
		}
		// The adapter is opened only for the first-install check and closed right after;
		// onRequestPermissionsResult reopens it.
		dataBaseAdapter.open();
		dataBaseAdapter.sharedPreferences = getSharedPreferences(
				"com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
		// Runs only when the stored value is true, and resets it to false at once, so the
		// permission request is made a single time.
		if (dataBaseAdapter.sharedPreferences.getBoolean(FIRST_TIME_INSTALL, false)) {
			RequestPermission mayRequest = new RequestPermission();
			mayRequest.FragmentmayRequestSD(true, null, this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAG);
			mEditor.putBoolean(FIRST_TIME_INSTALL, false);
			mEditor.commit();
		}
		dataBaseAdapter.close();

		// read the version name to show it in the drawer
		try {
			versionName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package info can't be read, the version section gets a null title.
			versionName = null;
		}

		View view = LayoutInflater.from(this).inflate(
				 R.layout.custom_drawer_header, null);
		setDrawerHeaderCustom(view);

		addSection(newSection(getResources().getString(R.string.home),
				R.drawable.ic_btn_home, new MonitoringFragment()));
		addSection(newSection(getResources().getString(R.string.all_chart),
				R.drawable.ic_btn_chart, new MultiStatusFragment()));
		addSection(newSection(getResources().getString(R.string.all),
				R.drawable.ic_btn_all, new AllSitesFragment()));
		addSection(newSection(getResources().getString(R.string.contacts),
				R.drawable.ic_btn_contacts, new ContactsFragment()));
		// Sections built with an Intent start another activity instead of swapping the fragment.
		addSection(newSection(getString(R.string.remoting),
				R.drawable.ic_remoting, new Intent(this, RemoteAddActivity.class)));
		addBottomSection(newSection(
				getResources().getString(R.string.backup_restore),
				R.drawable.ic_backup_restore_grey600_32dp,
				new Intent(this, BackUpAndRestoreSetting.class)));
		addBottomSection(newSection(
				getResources().getString(R.string.settings),
				R.drawable.ic_btn_settings, new Intent(this,
						SettingsActivity.class)));
		// version section, shows the tips dialog when clicked
		addBottomSection(newSection(versionName, R.drawable.ic_btn_version,
				new MaterialSectionListener() {
					@Override
					public void onClick(MaterialSection section) {
						DialogAdapter dialogadapter = new DialogAdapter(
								ServerMonitorPlusActivity.this);
						dialogadapter.showTipsDialog();
					}
				}));
		// Back navigation between drawer sections returns to the first section, the monitoring
		// page.
		setBackPattern(BACKPATTERN_BACK_TO_FIRST);
		Log.i("ServerMonitorActivity",
				"inittime:" + (System.currentTimeMillis() - currentTime));

	}

	/**
	 * convert file size to B,KB,MB,GB
	 */
	public static String FormetFileSize(long file) {
		String fileSizeString = "";
		if (file < 1024) {
			fileSizeString = file + "B";
		} else if (file < 1048576) {
			fileSizeString = (file / 1024) + "KB";
		} else if (file < 1073741824) {
			fileSizeString = (file / 1048576) + "MB";
		} else {
			fileSizeString = (file / 1073741824) + "GB";
		}
		return fileSizeString;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_WRITE_EXTERNAL_STORAG) {
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				SharedPreferences mSaveDataPref = getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
				// Backup directory from preferences, defaulting to a ServerMonitor folder at the
				// external storage root.
				String backupStr = mSaveDataPref.getString("backup_path", Environment.getExternalStorageDirectory().toString() + "/ServerMonitor");
				File backUpPath = new File(backupStr);
				File[] tempList = backUpPath.listFiles();
				// listFiles returns null when the path is missing or not a directory. The loop is
				// then skipped, and fileSize and fileChangeTime keep their earlier values.
				if (tempList != null) {
					for (int i = 0; i < tempList.length; i++) {
						if (tempList[i].isFile() && tempList[i].getName().equals("ServerMonitor.db")) {
							fileSize = this.FormetFileSize(tempList[i].length());
							long time = tempList[i].lastModified();
							// Produces the full English month name, a two-digit day, a four-digit
							// year and 24-hour time.
							SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
							fileChangeTime = format.format(time);
						}
					}
				}
				// The handoff to BackAndRestoreData happens only when the backup folder exists and
				// external storage is readable; otherwise a toast reports the missing card.
				if (backUpPath.exists()) {
					// used to read data File
					File sdcardRead = Environment.getExternalStorageDirectory();
					if (sdcardRead.exists() && sdcardRead.canRead()) {
						BackAndRestoreData backAndRestoreData = new BackAndRestoreData(this, mSaveDataPref);
						backAndRestoreData.backupAndRestoreData(1, getString(R.string.cover_data), true, fileSize, fileChangeTime, this);
					} else {

						Toast.makeText(this, getString(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
					}
				}
			} else {

				Toast.makeText(this, R.string.don_not_permission, Toast.LENGTH_SHORT).show();
			}
		}
		// Runs for every request code and reopens the database adapter that init closed.
		if (dataBaseAdapter == null) {
			dataBaseAdapter = new DataBaseAdapter(this);
		}
		dataBaseAdapter.open();
	}

	private void firstOpenDrawer() {
		// for first start update , read and write SharedPreferences
		mSharedPreferences = getSharedPreferences(
				"com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		// getLong falls back to now when install_time is absent, so equality marks the first
		// launch: the time is stored and the learning pattern stays on. Any later launch finds an
		// earlier stored time and disables it.
		long instaillTime = mSharedPreferences.getLong(
				"install_time", now);
		if (instaillTime == now) {
			mEditor = mSharedPreferences.edit();
			mEditor.putLong("install_time", now);
			mEditor.commit();
		} else { // not the first launch: don't open the drawer automatically
			disableLearningPattern();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ServerMonitorActivity");
		MobclickAgent.onResume(this);
		Log.i("ServerMonitorActivity", "onResume" + this);


		// stop the monitor service when no site is being monitored
		Cursor monitoringCursor = mServerMonitor.mDateBaseAdapter
				.getSitesByMonitoring();
		Intent monitorService = new Intent(this, MonitorService.class);
		// Relies on mServerMonitor assigned in init. A null cursor leaves the service running;
		// otherwise the cursor is closed whatever its count.
		if (monitoringCursor != null) {
			if (monitoringCursor.getCount() <= 0) {
				this.stopService(monitorService);
			}
			monitoringCursor.close();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Repeats the analytics page-start and resume calls that onResume also makes, so both run
		// on a start followed by a resume.
		MobclickAgent.onPageStart("ServerMonitorActivity");
		MobclickAgent.onResume(this);
		Log.i("ServerMonitorActivity", "onStart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("ServerMonitorActivity", "onPause");
		MobclickAgent.onPageEnd("ServerMonitorActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("ServerMonitorActivity", "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Takes the activity out of the application's list filled in init, so finishAll no longer
		// reaches it.
		mServerMonitor.getAllActivity().remove(this);
		if (dataBaseAdapter == null) {
			dataBaseAdapter = new DataBaseAdapter(this);
		}
		// If init never created an adapter, a new one is built here only to be closed.
		dataBaseAdapter.close(); // release database sources
		Log.i("ServerMonitorActivity", "onDestroy" + this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("ServerMonitorActivity", "onRestart");
	}

	@Override
	public void recreate() {
		super.recreate();

		Log.i("ServerMonitorActivity", "recreate");
	}

	public void showExitDialog() {
		SharedPreferences set = getSharedPreferences(
				"com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
		String[] multiChoiceItems = { getResources().getString(R.string.background_service_running),
                                      getResources().getString(R.string.do_not_remind) };
		// Checkbox defaults come from preferences: "background service running" starts checked and
		// "do not remind" starts unchecked when nothing is saved.
		exitStatus = set.getBoolean("exit_reminder_data", true);
		remindStatus = set.getBoolean("do_not_remind_data", false);
		boolean[] defaultSelectedStatus = { exitStatus, remindStatus };
		// Cancel dismisses without saving; the flags are reloaded from preferences the next time
		// the dialog opens.
		new AlertDialog.Builder(ServerMonitorPlusActivity.this)
				.setTitle(R.string.app_name)
				.setMultiChoiceItems(multiChoiceItems, defaultSelectedStatus,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// Each click flips the flag for that row whatever isChecked is.
								// The static flag therefore follows its checkbox, because both
								// start from the same loaded default.
								switch (which) {
								case 0:
									if (isChecked) {
										exitStatus = (exitStatus ? false : true);
									} else {
										exitStatus = (exitStatus ? false : true);
									}
									break;
								case 1:
									if (isChecked) {
										remindStatus = (remindStatus ? false
												: true);
									} else {
										remindStatus = (remindStatus ? false
												: true);
									}
									break;
								default:
									break;
								}
							}
						})
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences mSPreferences = getSharedPreferences(
										"com.telmelio.servermonitorplus.xml",
										Context.MODE_PRIVATE);
								SharedPreferences.Editor mEditor = mSPreferences
										.edit();
								mEditor.putBoolean("exit_reminder_data",
										exitStatus);
								mEditor.putBoolean("do_not_remind_data",
										remindStatus);
								mEditor.putBoolean("exit_status", true);
								mEditor.commit();
								// Only when background running is unchecked are the monitor and
								// widget services stopped before the activities close.
								if (!exitStatus) {// if not to run background,
													// stop the services
									Intent monitorService = new Intent(
											ServerMonitorPlusActivity.this,
											MonitorService.class);
									ServerMonitorPlusActivity.this
											.stopService(monitorService);
									Intent widgetService = new Intent(
											ServerMonitorPlusActivity.this,
											WidgetBackgroundService.class);
									ServerMonitorPlusActivity.this
											.stopService(widgetService);
									Log.i("后台监听服务", "Monitor closed");

								}
								// Finishes every activity registered with the application, this
								// one included.
								mServerMonitor.finishAll();
							}

						}).setNegativeButton(R.string.button_cancel, null)
				.show();

	}

	/**
	 * Exit warning only pops up when the monitoring page is showing
	 */
	@Override
	public void onBackPressed() {
		// On other fragments, super handles back using the back-to-first pattern set in init.
		if (isDrawerOpen()) {
			closeDrawer();
		} else if (mCurrentFragment instanceof MonitoringFragment) {
			String exit = getResources().getString(R.string.exit);
			SharedPreferences set = getSharedPreferences(
					"com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
			// Example: a press at 10000 ms shows the toast and records 10000; a press at 11500 ms
			// differs by 1500, which is within 2000, so it exits. A press at 12500 ms would show
			// the toast again.
			if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
				currentBackPressedTime = System.currentTimeMillis();
				Toast.makeText(ServerMonitorPlusActivity.this, exit, Toast.LENGTH_SHORT).show();
			} else {
				// With "do not remind" saved, the dialog is skipped. Here exit_reminder_data
				// defaults to false, so without a saved choice both services are stopped.
				if (!set.getBoolean("do_not_remind_data", false)) {// if do not remind is not true, show exit dialog
					showExitDialog();
				} else {
					mEditor = set.edit();
					mEditor.putBoolean("exit_status", true);
					mEditor.commit();
					exitStatus = set.getBoolean("exit_reminder_data", false);
					if (!exitStatus) {
						Intent widgetService = new Intent(this,
								WidgetBackgroundService.class);
						this.stopService(widgetService);
						Intent monitorService = new Intent(this,
								MonitorService.class);
						this.stopService(monitorService);
						Log.i("后台监听服务", "Monitor closed");
					}
					mServerMonitor.finishAll();
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Lets the hosting fragments report which page is showing, for onBackPressed.
	 */
	public void setCurrentFragment(Fragment mCurrentFragment) {
		this.mCurrentFragment = mCurrentFragment;
	}

}
