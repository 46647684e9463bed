/*
 * Probes a site's port through ServerPing.testPort, stores the outcome as a log entry, and turns
 * either that entry or the site's stored status into a display status. accessServer times the
 * probe using the inherited timeout and retry values and saves a LogInfo through
 * PublicFunction.setLog. getStatus and checkStatusByLogInfo compare the stored code with the
 * site's slash-separated accepted codes. Both give a warning once the request time reaches the
 * connection timeout preference.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.util.Log;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.callback.IUpdateFinishListener;
import com.telmelio.servermonitorplus.util.PublicFunction;
import com.telmelio.servermonitorplus.util.ServerPing;

import java.util.Arrays;
import java.util.List;

public class SOCKETProtocol extends UpdateStatusAbstractProtocol {

	@Override
	public LogInfo accessServer(SiteInfo siteInfo, Context activity,
			boolean isTimingUpdate, IUpdateFinishListener updateFinishListener) {

		// Called before the inherited timeout, retry and serverMonitor fields are read; this class
		// does not set them itself.
		super.initValues(activity);

		long startTimeStamp = System.currentTimeMillis();

		int responseCode = ServerPing.testPort(siteInfo.getSite_address(),
				siteInfo.getServer_port(), timeout, retry, serverMonitor,
				startTimeStamp);
		// Measured around the whole testPort call, so it includes every retry.
		long responseTime = System.currentTimeMillis() - startTimeStamp;
		// Both branches build the same entry except for the last argument, which is 1 when
		// testPort returns SERVER_NORMAL and 0 otherwise.
		LogInfo socketLog = null;

		// Port is open
		if (responseCode == ServerPing.SERVER_NORMAL) {
			// Log Information
			socketLog = new LogInfo(0, siteInfo.getId(),
					String.valueOf(responseCode), (int) responseTime, retry,
					startTimeStamp, "", 0, "", 1);
		} else {
			// Log Information
			socketLog = new LogInfo(0, siteInfo.getId(),
					String.valueOf(responseCode), (int) responseTime, retry,
					startTimeStamp, "", 0, "", 0);
		}

		try {
			// A failure to store the log is printed and ignored; the entry is still returned.
			PublicFunction.setLog(serverMonitor, startTimeStamp, socketLog);

		} catch (Exception e) {

			e.printStackTrace();

		}

		// Scheduled updates never notify; a manual update notifies only when a listener is given.
		if (!isTimingUpdate && updateFinishListener != null) {
			updateFinishListener.onFinish("SOCKET");
		}

		return socketLog;
	}

	@Override
	public StatusResult getStatus(SiteInfo siteInfo,
			List<StatusResult> statusListDataSource, Context activity) {
		StatusResult statusResult = new StatusResult();

		String[] statuses = siteInfo.getStatus_codes().split("/");

		String status;
		// This field ( is_normal ) is used to determine whether server is
		// normal or error.
		// If is_normal is true, the server is normal.
		// If is_normal is false, the server is error.
		boolean is_normal = true;
		String siteColorType = "normal";
		// A missing code, or a zero request time together with code "0", means no check has
		// produced a result yet.
		if (siteInfo.getStatus_code() == null
				|| (siteInfo.getRequest_time() == 0 && siteInfo
						.getStatus_code().equals("0"))) {
			Log.i("ttss", "getStatus: if");
			siteColorType = "server";
			statusResult.setSiteType(siteColorType);
			statusResult.setSiteId("#" + siteInfo.getId());
			statusResult.setStatusString(activity
					.getString(R.string.unknown));
			statusResult.setSiteName(siteInfo.getSite_name());
			statusResult.setNormal("unknown");

		} else {
			siteColorType = "server";
			Log.i("ttss", "getStatus: else");

			String statusLog = siteInfo.getStatus_code();

			// Starts from list membership; the SERVER_NORMAL and SERVER_ERROR checks below
			// override it.
			is_normal = Arrays.asList(statuses).contains(statusLog);

			status = "";
			if (siteInfo.getStatus_code().equals("0")) {
				status = "";
			}
			// Stays empty when the code matches neither constant.
			String statusString = "";
			// parseInt throws on a non-numeric stored code, and nothing in this method catches it.
			if (Integer.parseInt(statusLog) == ServerPing.SERVER_NORMAL) {
				is_normal = true;
				statusString = String
						.format(activity
								.getString(R.string.normal_server_status), siteInfo
								.getServer_port() + "", siteInfo
								.getRequest_time());
			}

			if (Integer.parseInt(statusLog) == ServerPing.SERVER_ERROR) {
				is_normal = false;
				statusString = String
						.format(activity
								.getString(R.string.error_server_status), siteInfo
								.getServer_port() + "", siteInfo
								.getRequest_time());

			}

			statusResult.setSiteType(siteColorType);
			statusResult.setSiteId("#" + siteInfo.getId());
			statusResult.setSiteName(siteInfo.getSite_name());
			statusResult.setStatusString(statusString);

			if (!is_normal) {
				statusResult.setNormal("false");
			} else {
				// The default of 30000 applies when the preference is unset; a request time of
				// 30000 or more then counts as a warning rather than normal.
				int waiting_out_time = activity
						.getSharedPreferences(
								"com.telmelio.servermonitorplus.xml",
								Context.MODE_PRIVATE).getInt(
								"connection_timeout_data", 30000);
				if (siteInfo.getRequest_time() >= waiting_out_time) {
					statusResult.setNormal("warning");
				} else {
					statusResult.setNormal("normal");
				}
			}

		}

		// Passing null skips updating the shared list; the result is still returned.
		if (statusListDataSource != null) {
			super.refreshDataSource(siteInfo, statusListDataSource,
					statusResult);
		}

		return statusResult;
	}

	@Override
	public String checkStatusByLogInfo(LogInfo logInfo, SiteInfo siteInfo,
			Context activity) {
		String result;
		// This field ( is_normal ) is used to determine whether site status
		// is normal or error.
		// If is_normal is true, the site status is normal.
		// If is_normal is false, the site status is error.
		boolean is_normal = true;
		// Unlike getStatus, only list membership decides between normal and false here; the
		// SERVER_NORMAL and SERVER_ERROR constants are not consulted.
		if (logInfo.getRequest_time() == 0
				&& logInfo.getStatus_code().equals("0")) {
			result = "unknown";
		} else {

			String statusLog = logInfo.getStatus_code();

			String[] statuses = siteInfo.getStatus_codes().split("/");

			is_normal = Arrays.asList(statuses).contains(statusLog);

			if (!is_normal) {
				result = "false";
			} else {
				int waiting_out_time = activity
						.getSharedPreferences(
								"com.telmelio.servermonitorplus.xml",
								Context.MODE_PRIVATE).getInt(
								"connection_timeout_data", 30000);

				// With the default timeout, an accepted code that took 31000 ms gives "warning"
				// and one that took 500 ms gives "normal".
				if (logInfo.getRequest_time() >= waiting_out_time) {
					result = "warning";
				} else {
					result = "normal";
				}
			}
		}
		return result;
	}

}
