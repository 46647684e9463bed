/*
 * Turns a site's check results into localized notification text. getSiteStatus runs the protocol
 * check for the site's port type with the stored timeout and returns its status string. isChanged
 * compares two such strings. makeStatusString picks a message template by port type and status,
 * then fills it with the port or HTTP status code and the request time.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;

public class SiteNotification {
	private ServerMonitorPlus mServerMonitorPlus;
	private Context mContext;
	private int mTimeout;

	public SiteNotification (Context context,int timeout) {
		mContext = context;
		mTimeout = timeout;
		mServerMonitorPlus = (ServerMonitorPlus) ServerMonitorPlus.getInstance();
	}
	
	public String getSiteStatus(SiteInfo site_info){
		UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(site_info.getPort_type());
		// getStatus receives a null second argument and this object's timeout; the returned
		// isNormal string is the status value that isChanged and makeStatusString work with.
		StatusResult result = protocol.getStatus(site_info, null, mTimeout);
		return result.isNormal();
	}

	//比較前一狀態與目前狀態是否相同，是否有改變
	public boolean isChanged(String preStatus,String nowStatus){
		// Returns true only when both statuses are known and differ: "normal" to "false" is a
		// change, while "unknown" to "false" or "normal" to "normal" is not.
		if(!"unknown".equals(nowStatus)
				&& !"unknown".equals(preStatus)
				&& !nowStatus.equals(preStatus)){
			return true;
		}
		return false;
	}

	//取得通知訊息中含有 id、網址／主機名稱的部分
	public String getSiteIdAndName(int id,String site_name){
		// Fills the chart_id_and_name template with the id as text and then the site name, in that
		// order.
		return String.format(
				mContext.getString(R.string.chart_id_and_name),
				String.valueOf(id),site_name);
	}

	//取得通知訊息內容，含有狀態描述、反應時間...
	public String makeStatusString(SiteInfo site_info,String status){
		String port_type = site_info.getPort_type();
		int server_port = site_info.getServer_port();
		int request_time = site_info.getRequest_time();
		String http_status_code = site_info.getStatus_code();

		// Stays empty when status is none of "normal", "false", "warning" or "unknown".
		String statusString = "";
		
		switch (port_type){

		case "ICMP":{
			// A server port above 1 is reported with the port-based server templates; a port of 0
			// or 1 is treated as a plain ping, whose templates receive only the request time.
			if(server_port > 1) {
				if(status.equals("normal")){
					statusString = String.format(mContext.getString(R.string.normal_server_status_change),
							String.valueOf(server_port), request_time);
				}else if(status.equals("false")){
					statusString = String.format(mContext.getString(R.string.error_server_status_change),
							String.valueOf(server_port), request_time);
				}else if(status.equals("warning")) {
					statusString = String.format(mContext.getString(R.string.warning_server_status_change),
							String.valueOf(server_port),request_time);
				}else if (status.equals("unknown")){
					statusString = String.format(mContext.getString(R.string.unknown_server_status_change),
							String.valueOf(server_port),request_time);
				}
			} else {
				if(status.equals("normal")){
					statusString = String.format(mContext.getString(R.string.normal_ping_status_change),request_time);
				}else if(status.equals("false")){
					statusString = String.format(mContext.getString(R.string.error_ping_status_change),request_time);
				}else if(status.equals("warning")){
					statusString = String.format(mContext.getString(R.string.warning_ping_status_change),request_time);
				}else if (status.equals("unknown")) {
					statusString = String.format(mContext.getString(R.string.unknown_ping_status_change),request_time);
				}
			}
		}break;
			
		// HTTP and HTTPS share the website templates, which show the stored status code instead of
		// the port.
		case "HTTP":  {
			if(status.equals("normal")){
				statusString = String.format(mContext.getString(R.string.normal_website_status_change), 
						http_status_code, request_time);
			}else if(status.equals("false")){
				statusString = String.format(mContext.getString(R.string.error_website_status_change),
						http_status_code, request_time);
			} else if(status.equals("warning")) {
				statusString = String.format(mContext.getString(R.string.warning_website_status_change), 
						http_status_code, request_time);
			}else if (status.equals("unknown")) {
				statusString = String.format(mContext.getString(R.string.unknown_website_status_change),
						http_status_code,request_time);
			}
		}break;
			
		case "HTTPS": {
			if(status.equals("normal")){
				statusString = String.format(mContext.getString(R.string.normal_website_status_change), 
						http_status_code, request_time);
			}else if(status.equals("false")){
				statusString = String.format(mContext.getString(R.string.error_website_status_change),
						http_status_code, request_time);
			} else if(status.equals("warning")) {
				statusString = String.format(mContext.getString(R.string.warning_website_status_change), 
						http_status_code, request_time);
			}else if (status.equals("unknown")) {
				statusString = String.format(mContext.getString(R.string.unknown_website_status_change),
						http_status_code,request_time);
			}
		}break;
			
		// Any other port type uses the server templates with the port and request time, the same
		// wording as ICMP with a port above 1.
		default : {
			if(status.equals("normal")){
				statusString = String.format(mContext.getString(R.string.normal_server_status_change), 
						String.valueOf(server_port), request_time);
			}else if(status.equals("false")){
				statusString = String.format(mContext.getString(R.string.error_server_status_change),
						String.valueOf(server_port), request_time);
			} else if(status.equals("warning")) {
				statusString = String.format(mContext.getString(R.string.warning_server_status_change), 
						String.valueOf(server_port), request_time);
			}else if (status.equals("unknown")) {
				statusString = String.format(mContext.getString(R.string.unknown_server_status_change),
						String.valueOf(server_port),request_time);
			}
		}}
		return statusString;
	}
}
