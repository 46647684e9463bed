/*
 * Checks an SMTP server by connecting to its port, reading the greeting, sending HELO and reading
 * the reply code, then turns the results into log entries and display states. accessServer does
 * the network check and returns a LogInfo. getStatus builds a StatusResult for the grid from the
 * code and time stored in a SiteInfo, and checkStatusByLogInfo classifies a LogInfo by its success
 * flag. Only a HELO reply code of 250 counts as success.
 */
package com.telmelio.servermonitorplus.provider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public abstract class SMTPProtocol extends UpdateStatusAbstractProtocol {

	@Override
	public LogInfo accessServer(SiteInfo siteInfo, int waiting_out_time, int retry) {
		long start = System.currentTimeMillis();
		int status = 0;
		String message = null;
		Socket socket = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(siteInfo.getSite_address(),
					siteInfo.getServer_port()), waiting_out_time);
			// The same limit holds for each reply, so a server that never answers fails the check.
			socket.setSoTimeout(waiting_out_time);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			OutputStream out = socket.getOutputStream();

			/*
			 * provide some status code from SMTP:
			 * 
			 * 220------connected 250------OK
			 */

			String line;
			line = reader.readLine();
			// A greeting of several lines ("220-...") ends with its "220 " line.
			while (line != null && line.startsWith("220-")) {
				line = reader.readLine();
			}
			// Takes the first three characters as the code, so "220 mail ready" gives 220; a
			// non-numeric or too-short line throws and is caught below as 1001.
			if (line != null && !line.equals("")) {
				status = Integer.parseInt(line.substring(0, 3));
			}

			// The HELO argument is the address being checked, ended by CRLF as SMTP requires.
			String requestcode = "HELO " + siteInfo.getSite_address()
					+ "\r\n";
			out.write(requestcode.getBytes("UTF-8"));

			// Only the first reply line is read, and its code replaces the greeting's. An empty
			// reply line therefore leaves the greeting's 220 in place, and the check fails.
			line = reader.readLine();
			if (line != null && !line.equals("")) {
				status = Integer.parseInt(line.substring(0, 3));
			}
			// The server closed the connection before replying to HELO.
			if (line == null) {
				status = 1001; // not connectable
			}
		} catch (Exception e) {
			// Any failure here, including a refused connection, a timeout or an unparsable reply,
			// is recorded as 1001 with the exception's message.
			e.printStackTrace();
			status = 1001; // not connectable
			message = e.getMessage();
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		long end = System.currentTimeMillis();
		// The elapsed time covers connect, greeting and HELO reply. The connect timeout and each
		// read's timeout are waiting_out_time ms.
		int request_time = (int) (end - start);
		
		LogInfo logInfo = null;
		// Success entries carry an empty message and success flag 1. Any other code keeps message,
		// which stays null unless an exception occurred, and flag 0.
		if(status == 250){
			logInfo = new LogInfo(0, siteInfo.getId(), String.valueOf(status), request_time, retry,
					start, "", 0, "", 1);
		}else{
			logInfo = new LogInfo(0, siteInfo.getId(), String.valueOf(status), request_time, retry,
				start, message, 0, "", 0);
		}

		return logInfo;
	}

	@Override
	public StatusResult getStatus(SiteInfo siteInfo, List<StatusResult> mMonitoringData, int waiting_out_time) {
		StatusResult statusResult = new StatusResult();
		String siteName = siteInfo.getSite_name();
		String siteId = siteInfo.getId() + "";
		String statusCode = siteInfo.getStatus_code();
		int req_ti = siteInfo.getRequest_time();
		int port = siteInfo.getServer_port();
		
		statusResult.setSiteType("server");
		statusResult.setSiteId("#" + siteId);
		statusResult.setSiteName(siteName);
		statusResult.setTitleInfo(" ");
		statusResult.setIsTitle("NotTitle");
		
		// A null code, or the code "0" with zero time, counts as not yet checked and shows
		// "Unknown".
		if (statusCode == null || (0==req_ti && statusCode.equals("0"))) {
			statusResult.setStatusString("Unknown");
			statusResult.setNormal("unknown");
		} else if(statusCode.equals("") || !statusCode.equals(String.valueOf(250))){//error
			statusResult.setNormal("false");
			String statusString = String.format("(Error) in %1$d ms", req_ti);
			statusResult.setStatusString(statusString);
		}else{//OK
			// A success that took at least the timeout is a warning: with waiting_out_time 3000,
			// 3000 ms gives "warning" and 2999 ms gives "normal". The text then reads e.g. "Port
			// 25 (open) in 120 ms".
			if(req_ti >= waiting_out_time)
				statusResult.setNormal("warning");
			else
				statusResult.setNormal("normal");
			String statusString=String.format("Port %1$s (open) in %2$d ms",String.valueOf(port),req_ti);
			statusResult.setStatusString(statusString);
		}
		return statusResult;
	}
	
	@Override
	public String checkStatusByLogInfo(LogInfo logInfo, SiteInfo siteInfo, int waring_out_time) {
		int request_time = logInfo.getRequest_time();
		String status_code = logInfo.getStatus_code();
		int is_success	   = logInfo.getIs_success();
		String normal = null;
		// Same classification as getStatus, except that failure is taken from the log's is_success
		// flag rather than from the code.
		if (status_code == null || (request_time == 0 && "0".equals(status_code))) {
			normal = "unknown";
		} else if(is_success == 0){//error
			normal = "false";
		}else{//OK
			if(request_time >= waring_out_time)
				normal = "warning";
			else
				normal = "normal";
		}
		return normal;
	}

}
