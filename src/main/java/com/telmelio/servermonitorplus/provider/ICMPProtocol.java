/*
 * Checks a host with ServerPing.pingHost and logs the result, where a ping code of 0 sets
 * is_success to 1. getStatus and checkStatusByLogInfo then judge a code against the site's own
 * list of accepted codes, separated by slashes, rather than a fixed value. An accepted code is
 * normal, or a warning at or above the saved connection_timeout_data limit. In both methods, a
 * code of 0 with a request time of 0 is read as unknown.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.callback.IUpdateFinishListener;
import com.telmelio.servermonitorplus.util.PublicFunction;
import com.telmelio.servermonitorplus.util.ServerPing;

import java.util.Arrays;
import java.util.List;

public class ICMPProtocol extends UpdateStatusAbstractProtocol {

	@Override
	public LogInfo accessServer(SiteInfo siteInfo,
			Context context, boolean isTimingUpdate,
			IUpdateFinishListener iUpdateFinishListener) {
		
		super.initValues(context);
		long create_time = System.currentTimeMillis();
		// pingHost gets the timeout, retry count, monitor object and start time, and the returned
		// code is logged as text.
		int status_code = ServerPing.pingHost(siteInfo.getSite_address(), timeout
				,retry, serverMonitor,create_time);
		long request_time = System.currentTimeMillis() - create_time;
		LogInfo logInfo;
		if(status_code ==0){
			logInfo = new LogInfo(0,siteInfo.getId(),
					String.valueOf(status_code), (int)request_time, retry, create_time, "",0,"",1);
		}else{
			logInfo = new LogInfo(0,siteInfo.getId(),
					String.valueOf(status_code), (int)request_time, retry, create_time, "",0,"",0);
		}
		try {
			PublicFunction.setLog(serverMonitor, create_time, logInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only manual runs notify the listener, with the tag ICMP.
		if(!isTimingUpdate&&iUpdateFinishListener!=null)
			iUpdateFinishListener.onFinish("ICMP");
		return logInfo;
	}

	@Override
	public StatusResult getStatus(SiteInfo siteInfo,List<StatusResult> data_source,
			Context context) {
		
		StatusResult statusResult = new StatusResult();
		
		// For example, status codes "0/1" give the list ["0", "1"], so a stored code of "1" is
		// then accepted.
		String[] valid_status=siteInfo.getStatus_codes().split("/");
		
		// A null code, or code "0" with a request time of 0, is shown as unknown.
		if(siteInfo.getStatus_code() != null && !(siteInfo.getRequest_time() == 0
				&&siteInfo.getStatus_code().equals("0"))){
			String statusLog = siteInfo.getStatus_code();
			boolean is_normal = true;
			List<String> validStatusList = Arrays.asList(valid_status);
			if(!validStatusList.contains(statusLog))
				is_normal = false;
			if(siteInfo.getStatus_code().equals("0")){
			}
			String statusString;
			if(is_normal)
				statusString = String.format(context.getString(R.string.normal_ping_status), siteInfo.getRequest_time());
			else
				statusString = String.format(context.getString(R.string.error_ping_status), siteInfo.getRequest_time());
			
			statusResult.setSiteType("server");
			statusResult.setSiteId("#"+siteInfo.getId());
			statusResult.setSiteName(siteInfo.getSite_name());
			statusResult.setStatusString(statusString);
			
			// An accepted code still becomes a warning when the request time reaches the limit,
			// which defaults to 30000 ms.
			if(!is_normal)
				statusResult.setNormal("false");
			else{
				SharedPreferences settings = context.getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
				int waring_out_time = settings.getInt(
						"connection_timeout_data", 30 * 1000);
				if(siteInfo.getRequest_time() >= waring_out_time){
					statusResult.setNormal("warning");
				}else{
					statusResult.setNormal("normal");
				}
			}
		}else{
			statusResult.setSiteType("server");
			statusResult.setSiteId("#"+siteInfo.getId());
			statusResult.setStatusString(context.getString(R.string.unknown));
			statusResult.setSiteName(siteInfo.getSite_name());
			statusResult.setNormal("unknown");
		}
		// The new result is passed to the inherited refreshDataSource together with the list. A
		// null list skips this step.
		if(data_source != null){
			super.refreshDataSource(siteInfo, data_source, statusResult);
		}
		return statusResult;
		
	}

	@Override
	public String checkStatusByLogInfo(LogInfo logInfo, SiteInfo siteInfo,
			Context context) {
		String status;
		// Same rule as getStatus: code "0" with a request time of zero means there is no real
		// result.
		if(logInfo.getRequest_time() == 0
				&&logInfo.getStatus_code().equals("0")){
			status = "unknown";
		}else{
			String statusLog = logInfo.getStatus_code();
			boolean is_normal = true;
			String[] valid_status=siteInfo.getStatus_codes().split("/");
			List<String> validStatusList = Arrays.asList(valid_status);
			if(!validStatusList.contains(statusLog))
				is_normal = false;
			if(!is_normal)
				status = "false";
			else{
				SharedPreferences settings = context.getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
				int waring_out_time = settings.getInt(
						"connection_timeout_data", 30 * 1000);
				if(logInfo.getRequest_time() >= waring_out_time){
					status = "warning";
				}else{
					status = "normal";
				}
			}
		}
		return status;
	}

}
