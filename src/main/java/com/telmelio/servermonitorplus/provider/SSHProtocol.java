/*
 * Checks a server by opening and closing an SSH session with JSch, saves the outcome as a log
 * entry, and maps that entry or the site's stored status to a display status. accessServer records
 * code 1000 with the content "success" when the session reports connected. When JSch throws, it
 * records 1001 with the exception message. getStatus reads the stored code, while
 * checkStatusByLogInfo reads the stored log text. Both mark a success as a warning once the
 * request time reaches the connection timeout preference.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.text.TextUtils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.EditServerActivity;
import com.telmelio.servermonitorplus.callback.IUpdateFinishListener;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.util.List;
import java.util.Properties;

public class SSHProtocol extends UpdateStatusAbstractProtocol {

	@Override
	public LogInfo accessServer(SiteInfo siteInfo, Context activity,
			boolean isTimingUpdate, IUpdateFinishListener updateFinishListener) {

		super.initValues(activity);

		// Stays 0, with null content, if connect returns but the session does not report
		// connected.
		int responseCode = 0;

		String responseContent = null;

		long responseTime = 0;

		long startTimeStamp = System.currentTimeMillis();
		try {
			JSch jsch = new JSch();

			// Empty identity JSON leaves a default User; otherwise EditServerActivity.analysisJson
			// parses it.
			User identity = new User();
			if (!TextUtils.isEmpty(siteInfo.getProtocol_identity())) {
				identity = EditServerActivity.analysisJson(siteInfo
						.getProtocol_identity());
			}

			Session session = jsch.getSession(identity.getServer_username(),
					siteInfo.getSite_address(), siteInfo.getServer_port());
			session.setPassword(identity.getServer_password());

			Properties config = new Properties();
			// JSch is told not to require the host key in a known-hosts list, so a host never seen
			// before does not make the connect fail.
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);

			// Restarted here so that session setup is not counted in the response time.
			startTimeStamp = System.currentTimeMillis();

			// The connection timeout also bounds the wait for the server's greeting and key exchange.
			session.connect(timeout);

			responseTime = System.currentTimeMillis() - startTimeStamp;
			boolean isConnected = session.isConnected();

			// Disconnects at once; only whether the session could be opened, and how long that
			// took, is recorded.
			session.disconnect();

			if (isConnected) {
				responseCode = 1000;
				responseContent = "success";
			}
		} catch (JSchException jschException) {
			// Only JSchException is caught; any other exception leaves the method without a log
			// entry.
			responseCode = 1001;
			responseTime = System.currentTimeMillis() - startTimeStamp;
			responseContent = jschException.getMessage();
		}

		// The two entries differ only in the last argument, 1 for code 1000 and 0 otherwise; retry
		// is passed as 0 because a single connect is made.
		LogInfo sshLog = null;

		// Connected
		if (responseCode == 1000) {
			// Log Information
			sshLog = new LogInfo(0, siteInfo.getId(),
					String.valueOf(responseCode), (int) responseTime, 0,
					startTimeStamp, responseContent, 0, "", 1);
		} else {
			// Log Information
			sshLog = new LogInfo(0, siteInfo.getId(),
					String.valueOf(responseCode), (int) responseTime, 0,
					startTimeStamp, responseContent, 0, "", 0);
		}

		try {
			// Storage errors are printed and skipped; the entry is still returned.
			PublicFunction.setLog(serverMonitor, startTimeStamp, sshLog);

		} catch (Exception e) {

			e.printStackTrace();

		}

		// Scheduled updates never notify; a manual update notifies only when a listener is given.
		if (!isTimingUpdate && updateFinishListener != null) {
			updateFinishListener.onFinish("SSH");
		}

		return sshLog;
	}

	@Override
	public StatusResult getStatus(SiteInfo siteInfo,
			List<StatusResult> statusListDataSource, Context activity) {
		StatusResult statusResult = new StatusResult();
		String siteName = siteInfo.getSite_name();
		String status;
		String siteId;
		String order;

		status = siteInfo.getStatus_code();

		siteId = siteInfo.getId() + "";

		order = siteInfo.getRequest_time() + "";

		String siteColorType = "normal";

		String statusString = "";

		String siteIdString = "";

		siteColorType = "server";
		siteIdString = "#" + siteId;

		statusResult.setSiteType(siteColorType);
		statusResult.setSiteId(siteIdString);
		statusResult.setSiteName(siteName);

		// Compared as strings, so a null or empty code falls through to unknown.
		if (!TextUtils.isEmpty(status)
				&& status.equals(String.valueOf(1000))) {
			int waring_out_time = activity
					.getSharedPreferences(
							"com.telmelio.servermonitorplus.xml",
							Context.MODE_PRIVATE).getInt(
							"connection_timeout_data", 30000);

			// With the default of 30000, a request time of exactly 30000 ms already counts as a
			// warning.
			if ((siteInfo.getRequest_time() >= waring_out_time)) {
				statusResult.setNormal("warning");
			} else {
				statusResult.setNormal("normal");
			}

			statusString = String.format(
					activity.getString(R.string.normal_server_status),
					String.valueOf(siteInfo.getServer_port()),
					siteInfo.getRequest_time());

			statusResult.setStatusString(statusString);
		} else if (!TextUtils.isEmpty(status)
				&& status.equals(String.valueOf(1001))) {
			statusResult.setNormal("false");
			// A failed session reuses the ping error text, which formats only the request time.
			statusString = String.format(
					activity.getString(R.string.error_ping_status),
					siteInfo.getRequest_time());
			statusResult.setStatusString(statusString);
		} else {
			statusResult.setStatusString(activity
					.getString(R.string.unknown));
			statusResult.setNormal("unknown");
		}

		// Passing null skips refreshing the list.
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

		// Keyed on the stored log text rather than the code. A connect that did not report
		// connected stored null content and so reads as unknown, as does a null exception message;
		// any other message reads as false.
		if (TextUtils.isEmpty(logInfo.getLog_record())) {
			result = "unknown";
		} else if (logInfo.getLog_record().equals("success")) {

			int waring_out_time = activity
					.getSharedPreferences(
							"com.telmelio.servermonitorplus.xml",
							Context.MODE_PRIVATE).getInt(
							"connection_timeout_data", 30000);
			if ((logInfo.getRequest_time() >= waring_out_time)) {
				result = "warning";
			} else {
				result = "normal";
			}
		} else {
			result = "false";
		}
		return result;
	}

}
