/*
 * Checks a website over HTTP, records the response code and elapsed time as a LogInfo, and
 * classifies results against the site's accepted codes. accessServer runs the request, logs it
 * through PublicFunction.setLog and, for a check that is not timed, notifies the listener.
 * getStatus builds a displayed StatusResult from the code and time stored on the SiteInfo and
 * merges it into the shared list. checkStatusByLogInfo applies the same rules to a new LogInfo. A
 * result is unknown when no check has run, false when its code is not in the accepted list, and
 * warning when the request took at least the connection timeout.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.callback.IUpdateFinishListener;
import com.telmelio.servermonitorplus.util.HttpConnect;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.util.Arrays;
import java.util.List;

public class WebsiteProtocol extends UpdateStatusAbstractProtocol {

	@Override
	public LogInfo accessServer(final SiteInfo siteInfo, final Context context,boolean timingUpdate,IUpdateFinishListener updateFinishListener) {
		// Must run first, because timeout, retry and serverMonitor come from these fields.
		super.initValues(context);
		long log_time = System.currentTimeMillis();
		// If TestUrl throws, this stays 0 and the log records code "0" with the measured time.
		int status_code=0;
		try {
			status_code = HttpConnect.TestUrl(siteInfo.getSite_address(),
					timeout, retry, serverMonitor, log_time);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The elapsed time covers all of TestUrl, including any retries, and is truncated to int
		// for LogInfo.
		long request_time = System.currentTimeMillis() - log_time;
		final LogInfo logInfo;

		if (status_code == 200) {
			logInfo = new LogInfo(0, siteInfo.getId(),
					String.valueOf(status_code), (int) request_time, 0,
					log_time, "", 0, "", 1);

		} else {
			logInfo = new LogInfo(0, siteInfo.getId(),
					String.valueOf(status_code), (int) request_time, 0,
					log_time, "", 0, "", 0);
		}
		try {
			PublicFunction.setLog(serverMonitor, log_time, logInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Timed checks never notify the listener; a manual check notifies it only when one was
		// given.
		if(!timingUpdate && updateFinishListener!=null)
			updateFinishListener.onFinish("WEBSITE_PROTOCOL");
		return logInfo;
	}

	@Override
	public StatusResult getStatus(SiteInfo siteInfo,List<StatusResult> statusResults, Context context) {

		StatusResult result=new StatusResult();
		String[] status_options=siteInfo.getStatus_codes().split("/");
		boolean is_normal=true;
		// The result is unknown when no code is stored, or when both the time is 0 and the code is
		// "0". Such results are returned without being merged into the list.
		if(siteInfo.getStatus_code()==null||(siteInfo.getRequest_time()==0&&siteInfo.getStatus_code().equals("0")))

		{

			result.setSiteType(
					"website");

			result.setSiteId("#" +
					siteInfo.getId());
			result.setStatusString(context.
					getString(R.string.unknown));
			result.setSiteName(siteInfo.getSite_name());
			result.setNormal(UNKNOWN);
		}

		else

		{


			String statuslog=siteInfo.getStatus_code();
		    List<String> list= Arrays.asList(status_options);
		    if(!list.contains(statuslog))
			{
				is_normal=false;
			}
		    String status=siteInfo.getStatus_code();

			 // Code "0" is shown as an empty string in the formatted message.
			 if(status.equals("0"))
		    {
					status="";
		    }
             String statusString;
			if(is_normal)
			{
				statusString=String.format(context.getString(R.string.normal_website_status) ,status,siteInfo.getRequest_time());
			}
			else
			{
				statusString=String.format(context.getString(R.string.error_website_status) , status, siteInfo.getRequest_time());
			}

			// Code 1000 counts as normal even if it is not in the accepted list, and 1001 counts
			// as false. Both use the server messages, which show the port number.
			if (Integer.parseInt(statuslog) == 1000) {
				is_normal = true;
				context.getString(
						R.string.open);
				statusString = String.format(
						context.getString(R.string.normal_server_status),
						siteInfo.getServer_port() + "", siteInfo.getRequest_time());
			}
			if (Integer.parseInt(statuslog) == 1001) {
				serverMonitor.getString(
						R.string.closed);
				is_normal = false;
				statusString = String.format(
						serverMonitor.getString(R.string.error_server_status),
						siteInfo.getServer_port()+ "", siteInfo.getRequest_time());
			}
			result.setSiteType(
					"website");

			result.setSiteId("#" +
							siteInfo.getId()
			);
			result.setSiteName(siteInfo.getSite_name());
			result.setStatusString(statusString);

			if (!is_normal)


			{
				result.setNormal(FALSE);
			}
			else {
				// The warning threshold is the connection timeout preference, 30000 by default.
				// For example, a time of 30000 against that default gives warning, and 29999 gives
				// normal.
				int waring_out_time=context.getSharedPreferences("com.telmelio.servermonitorplus.xml",Context.MODE_PRIVATE).getInt("connection_timeout_data",30000);
				if(siteInfo.getRequest_time()>=waring_out_time)
				{
					result.setNormal(WARNING);
				}
				else
				{
					result.setNormal(NORMAL);
				}
			}

			// Merging into the shared list is skipped when the caller passes no list.
			if(statusResults!=null)
				super.refreshDataSource(siteInfo,statusResults,result);
		}
		return result;
	}

	@Override
	public String checkStatusByLogInfo(LogInfo logInfo,SiteInfo siteInfo,Context context) {
		String normalNotifier;
		// Uses the same unknown, false, warning and normal rules as getStatus, but reads the code
		// and time from the log entry. There is no special case for 1000 or 1001 here, so those
		// codes count only if they appear in the accepted list.
		if(logInfo.getRequest_time()==0&&logInfo.getStatus_code().equals("0")) {
			normalNotifier = UNKNOWN;
		}else{
			String statuslog = logInfo.getStatus_code();
			String[] status_options = siteInfo.getStatus_codes().split("/");
			boolean is_normal = true;
			List<String> list = Arrays.asList(status_options);
			if (!list.contains(statuslog)) {
				is_normal = false;
			}
			if (!is_normal) {
				normalNotifier = FALSE;
			} else {
				int waring_out_time = context.getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE).getInt("connection_timeout_data", 30000);
				if (logInfo.getRequest_time() >= waring_out_time) {
					normalNotifier = WARNING;
				} else {
					normalNotifier = NORMAL;
				}
			}
		}
		return normalNotifier;
	}
}
