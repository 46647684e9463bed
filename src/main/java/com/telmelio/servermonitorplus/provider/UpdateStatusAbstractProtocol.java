/*
 * Base class for per-protocol checkers, which share the type, identity and status string
 * constants. A subclass runs a check that yields a LogInfo, turns a site's stored result into a
 * displayed StatusResult, and classifies a LogInfo as one of the status strings. initValues loads
 * the timeout, the retry count and the application object into fields that subclasses read, so it
 * must run before those fields are used. refreshDataSource merges one result into a shared list
 * keyed by site id.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.callback.IUpdateFinishListener;

import java.util.List;

public abstract class UpdateStatusAbstractProtocol {
	// protocol type
	public static final String WEBSITE = "website";
	public static final String SERVER = "server";
	public static final String SOCKET = "SOCKET";

	// protocol protocol_identity
	public static final String ICMP = "ICMP";
	public static final String SSH = "SSH";
	public static final String FTP = "FTP";

	// status code
	public static final String UNKNOWN = "unknown";
	public static final String FALSE = "false";
	public static final String SUCCESS = "success";
	public static final String WARNING = "warning";
	public static final String NORMAL = "normal";

	public abstract LogInfo accessServer(SiteInfo siteInfo, Context context,boolean timingUpdate,IUpdateFinishListener updateFinishListener);

	public abstract StatusResult getStatus(SiteInfo siteInfo,List<StatusResult> statusResults, Context context);

	public abstract String checkStatusByLogInfo(LogInfo logInfo, SiteInfo siteInfo, Context context);

	/**
	 * Forms taking the timeout and retry count. The Context forms read the same values from the
	 * preferences, so these hand on to them with the application context; a check made here is a
	 * timed one and tells no listener.
	 */
	public LogInfo accessServer(SiteInfo siteInfo, int timeout, int retry) {
		return accessServer(siteInfo, ServerMonitorPlus.getInstance(), true, null);
	}

	public StatusResult getStatus(SiteInfo siteInfo, List<StatusResult> statusResults, int waringOutTime) {
		return getStatus(siteInfo, statusResults, ServerMonitorPlus.getInstance());
	}

	public String checkStatusByLogInfo(LogInfo logInfo, SiteInfo siteInfo, int waringOutTime) {
		return checkStatusByLogInfo(logInfo, siteInfo, ServerMonitorPlus.getInstance());
	}

	/**
	 * Stays 0 until initValues runs; after that it holds the connection_timeout_data preference,
	 * which defaults to 30000.
	 */
	int timeout = 0;
	int retry;
	SharedPreferences sp;
	ServerMonitorPlus serverMonitor;

	/**
	 * Requires that the application context is a ServerMonitorPlus, because the cast would fail
	 * otherwise.
	 */
	void initValues(Context context) {
		sp = context.getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
		timeout = sp.getInt("connection_timeout_data", 30000);
		retry = sp.getInt("reconnect_tries_data", 0);
		serverMonitor = (ServerMonitorPlus) context.getApplicationContext();
	}

	/**
	 * Each list entry's site id has the form "#12", and substring(1) strips the "#" before
	 * parsing. Inserting at i and then removing i+1 replaces the first matching entry in place and
	 * keeps its position. When no entry matches, the result is appended. An id without digits
	 * after the first character throws NumberFormatException.
	 */
	public void refreshDataSource(SiteInfo siteInfo, List<StatusResult> statusResults, StatusResult statusResult) {
		if (!siteInfo.isPrecheck()) {
			boolean isCoverData = false;
			for (int i = 0; i < statusResults.size(); i++) {
				if (Integer.parseInt(statusResults.get(i).getSiteId().substring(1)) == siteInfo.getId()) {
					statusResults.add(i, statusResult);
					statusResults.remove(i + 1);
					isCoverData = true;
					break;
				}
			}
			if (!isCoverData) {
				statusResults.add(statusResult);
			}
		}
	}

}
