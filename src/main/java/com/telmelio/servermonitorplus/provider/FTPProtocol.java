/*
 * Checks an FTP server by connecting to its address and port and, if the greeting is a positive
 * reply and stored credentials exist, logging in. The outcome becomes a LogInfo row with code 1000
 * for success or 1001 for failure. accessServer writes that row through PublicFunction.setLog and
 * tells the listener on manual runs. getStatus turns a site's stored status code into a grid cell,
 * and checkStatusByLogInfo grades a single log entry. Both call a success at or above the saved
 * connection_timeout_data limit a warning.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.EditServerActivity;
import com.telmelio.servermonitorplus.callback.IUpdateFinishListener;
import com.telmelio.servermonitorplus.util.PublicFunction;

import java.io.IOException;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPProtocol extends UpdateStatusAbstractProtocol{


	@Override
	public LogInfo accessServer(SiteInfo siteInfo,Context context, boolean isTimingUpdate,IUpdateFinishListener iUpdateFinishListener) {
		
		// initValues must run first, because timeout, retry and serverMonitor are inherited fields
		// read after this call.
		initValues(context);
		long create_time = System.currentTimeMillis();
		boolean isSuccess = false;
		FTPClient ftpClient = new FTPClient();
		String errormessage = "";
		int replyStatus = 1001;
		// The connection timeout also bounds each reply, so a server that never answers fails the check.
		ftpClient.setConnectTimeout(timeout);
		ftpClient.setDefaultTimeout(timeout);
		try {
			ftpClient.connect(siteInfo.getSite_address(),
					siteInfo.getServer_port());
			// Any 2xx greeting counts as positive. Otherwise no login is tried, and the server's
			// reply text becomes the error.
			int reply = ftpClient.getReplyCode();
			if (FTPReply.isPositiveCompletion(reply)) {
				// Without stored identity JSON no login is attempted, so isSuccess stays false and
				// the check is logged as 1001.
				if (!TextUtils.isEmpty(siteInfo.getProtocol_identity())) {
					User user = EditServerActivity.analysisJson(siteInfo
							.getProtocol_identity());
					isSuccess = ftpClient.login(
							user.getServer_username(),
							user.getServer_password());
				}
			}
			if (!isSuccess) {
				errormessage = ftpClient.getReplyString();
				replyStatus = 1001;
			} else {
				errormessage = "success";
				replyStatus = 1000;
			}

		} catch (Exception e) {
			errormessage = e.getMessage();
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			replyStatus = 1001;
		}
		// Elapsed time is taken before logout, so only connect and login are counted.
		long request_time = System.currentTimeMillis() - create_time;
		// The session is ended and the connection closed after the check, whatever its result.
		if (ftpClient.isConnected()) {
			try {
				ftpClient.logout();
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LogInfo logInfo;
		// Only the last argument differs: is_success is 1 for code 1000 and 0 otherwise.
		if (replyStatus == 1000) {
			logInfo = new LogInfo(0, siteInfo.getId(),
					String.valueOf(replyStatus), (int) request_time,
					retry, create_time, errormessage, 0,
					"", 1);
		} else {
			logInfo = new LogInfo(0, siteInfo.getId(),
					String.valueOf(replyStatus), (int) request_time,
					retry, create_time, errormessage, 0,
					"", 0);
		}
		// A failed write is only printed, and the LogInfo is still returned.
		try {
			PublicFunction.setLog(serverMonitor, create_time, logInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Scheduled runs skip the listener, so it fires only for manual checks, with the tag FTP.
		if (!isTimingUpdate && iUpdateFinishListener != null) {
			iUpdateFinishListener.onFinish("FTP");
		}
		return logInfo;
	}

	@Override
	public StatusResult getStatus(SiteInfo siteInfo,List<StatusResult> data_source,Context context) {
		
		StatusResult statusResult = new StatusResult();
		
		String status_code = siteInfo.getStatus_code();
		statusResult.setSiteType("server");
		statusResult.setSiteId("#"+siteInfo.getId());
		statusResult.setSiteName(siteInfo.getSite_name());
		
		// Code 1000 is success. With the default limit of 30000 ms, a request time of 30000 is a
		// warning and 29999 is normal. The text shows the port and the time.
		if (!TextUtils.isEmpty(status_code)&&status_code.equals(String.valueOf(1000))){
			SharedPreferences settings = context.getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
			int waring_out_time = settings.getInt(
					"connection_timeout_data", 30 * 1000);
			if(siteInfo.getRequest_time() >= waring_out_time){
				statusResult.setNormal("warning");
			}else{
				statusResult.setNormal("normal");
			}
			String statusString = String.format(
					context.getString(R.string.normal_server_status), 
					String.valueOf(siteInfo.getServer_port()),siteInfo.getRequest_time());
			statusResult.setStatusString(statusString);
		}else if(!TextUtils.isEmpty(status_code)&&status_code.equals(String.valueOf(1001))){
			statusResult.setNormal("false");
			String statusString =String.format(
					context.getString(R.string.error_ping_status), 
					siteInfo.getRequest_time());
			statusResult.setStatusString(statusString); 
		}else{
			statusResult.setStatusString(context.getString(R.string.unknown));
			statusResult.setNormal("unknown");
		}
		return statusResult;
	}

	@Override
	public String checkStatusByLogInfo(LogInfo logInfo, SiteInfo siteInfo,
			Context context) {
		String status;
		// The record holds the error text from accessServer or the word success. An empty or null
		// record, as when a caught exception had no message, reads as unknown.
		if(TextUtils.isEmpty(logInfo.getLog_record())){
			 status = "unknown";
		}else if(logInfo.getLog_record().equals("success")){
			SharedPreferences settings = context.getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
			int waring_out_time = settings.getInt(
					"connection_timeout_data", 30 * 1000);
			if(logInfo.getRequest_time() >= waring_out_time){
				status = "warning";
			}else{
				status = "normal";
			}
		}else{
			status = "false";
		}
		return status;
	}

	

}
