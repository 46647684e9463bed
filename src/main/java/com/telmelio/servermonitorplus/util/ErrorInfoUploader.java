/*
 * Collects logged errors from the local database for a time window, filters them against each
 * site's settings, and posts them as JSON to a reporting server through Volley. A caller supplies
 * the window through the constructor or the fields, then calls upLoadErrorInfo. That method
 * queries through getListErrorByCursor and passes the list to doUpLoadErrorInfo only when the
 * network is up and the stored permission flag is true. The database adapter and the request queue
 * are static, so all instances share them. A server reply writes the next window into the
 * "send_error_pref" preferences, not into this object.
 */
package com.telmelio.servermonitorplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.telmelio.servermonitorplus.entity.ErrorInfo;
import com.telmelio.servermonitorplus.provider.DataBaseAdapter;
import com.telmelio.servermonitorplus.provider.IChangeUploadStartTime;
import com.telmelio.servermonitorplus.provider.LogInfo;
import com.telmelio.servermonitorplus.provider.SiteInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//上传错误信息的类
public class ErrorInfoUploader {

	/**
	 * Shared by every instance: it is created by the first constructor call and opened again by
	 * each later one.
	 */
	private static DataBaseAdapter sDateBaseAdapter = null;
	// One request queue, with its threads, serves every upload.
	private static RequestQueue sQueue = null;
	/**
	 * Holds the result of the last query, which is null when the query returned no rows.
	 */
	private List<ErrorInfo> mErrorList;
	/**
	 * Window bounds in milliseconds, both inclusive in the site filter; with the one-argument
	 * constructor they stay 0 until set.
	 */
	public long mStartTime;
	public long mEndTime;
	private Context mContext;
	//用于判断是否允许上传
	private SharedPreferences mSharedPreference;
	//更改上一次上传信息的最后一条的时间
	private IChangeUploadStartTime mChangeTimeListener;
	/*
	 * 构造函数
	 */
	public ErrorInfoUploader(Context context) {
		// Only the application context is kept, so the static adapter and queue never reference an
		// activity.
		mContext = context.getApplicationContext();
		if(sDateBaseAdapter == null) {
			sDateBaseAdapter = new DataBaseAdapter(mContext);
		}
    	sDateBaseAdapter.open();
    	// 初始化用于判断是否允许上传的
        mSharedPreference = mContext.getSharedPreferences("send_error_pref",
				Context.MODE_PRIVATE);
	}
	/*
	 * 构造函数
	 * 传入上传的起始和结束时间,单位毫秒
	 */
	public ErrorInfoUploader(Context context, long start, long end) {
		mContext = context.getApplicationContext();
		mStartTime = start;
		mEndTime = end;
		if(sDateBaseAdapter == null) {
			sDateBaseAdapter = new DataBaseAdapter(mContext);
		}
    	sDateBaseAdapter.open();
    	// 初始化用于判断是否允许上传的
        mSharedPreference = mContext.getSharedPreferences("send_error_pref",
				Context.MODE_PRIVATE);
	}
	/*
	 * 返回是否有网络存在
	 */
	private boolean isNetworkAvailable() {
		return IsInternet.isNetworkAvalible(mContext);  	 
	}
	
	/*
	 * 通过cursor得到异常的LIST
	 */
	private List<ErrorInfo> getListErrorByCursor(long start,long end) {
		Cursor cursor = sDateBaseAdapter.getErrorInfoByCreateTime(start, end);
		Log.i("response","cursor的大小为"+cursor.getCount());
		List<ErrorInfo> errorLists = new ArrayList<ErrorInfo>();
		// A null or empty cursor makes the method return null; rows that all fail the filter give
		// an empty list instead.
		if(cursor!=null &&cursor.getCount() >0) {
			while(cursor.moveToNext()){
				LogInfo logInfo = new LogInfo(cursor);
				int siteId = logInfo.getSite_id();
				String logRecord = logInfo.getLog_record();
				String siteName = "";
				String siteAddress = "";
				boolean isServer = false;
				int serverPort = 0;
				String status_code = logInfo.getStatus_code();
				//用于存储错误发生的时间
				long long_creat_time = logInfo.getCreate_time();
				long updateTime = 0;
				String create_time = TimeFormatter.getLocalTime(long_creat_time,
								mContext,"yyyy-MM-dd HH:mm:ss");
				Log.i("response:", long_creat_time+"");
				long request_time = logInfo.getRequest_time();
				String status_codes ="";
				// When the site row is missing, the site fields keep their defaults: status_codes
				// "" and updateTime 0.
				Cursor site_cursor = sDateBaseAdapter.getSiteById(siteId);
				if(site_cursor!=null && site_cursor.getCount()>0) {
					site_cursor.moveToFirst();
					SiteInfo siteInfo = new SiteInfo(site_cursor);					
					siteName = siteInfo.getSite_name();
					siteAddress = siteInfo.getSite_address();
					isServer = siteInfo.isIs_server();
					serverPort = siteInfo.getServer_port();
					status_codes = siteInfo.getStatus_codes();
					updateTime = siteInfo.getUpdate_time();
					//关闭游标
					site_cursor.close();
				}else{
					if(site_cursor!=null)
						site_cursor.close();
				}
				//状态码在站点的状态码列表中，或站点更新时间不在查询范围内时，跳过该错误
				List<String> listStatus = Arrays.asList(status_codes.split("/"));
				// With status_codes "200/301", an error with status "301" is skipped. A missing
				// site leaves updateTime at 0, so its errors are skipped unless start is 0 or
				// less.
				if(listStatus.contains(status_code)){
					
				}else if(updateTime<start || updateTime>end){
					
				}else{
					// create_time is passed as the formatted local-time string, not as
					// milliseconds.
					ErrorInfo errorInfo = new ErrorInfo(siteId, siteName,
							siteAddress, isServer, serverPort, status_code,
							create_time, request_time, logRecord);
					Log.i("response", "statusCodes:"+status_codes);
					Log.i("response", "筛选上了");
					errorLists.add(errorInfo);
				}

			}
           cursor.close();
		}else {
			if(cursor!=null)
				cursor.close();
			errorLists = null;
		}
          
		return errorLists;
	}
	/*
	 * 查询上传的开始时间和结束时间之间的错误信息并检测是否满足上传条件，
	 * 若满足，进行上传操作，否则不进行操作
	 */
	public void upLoadErrorInfo() {
		
		Log.i("response","查询数据库开始时间为"+TimeFormatter.getLocalTime(mStartTime, mContext, "HH-mm-ss"));
		Log.i("response", "查询数据库结束时间为"+TimeFormatter.getLocalTime(mEndTime, mContext,"HH-mm-ss"));
		// The query runs even when the upload is then skipped.
		mErrorList = getListErrorByCursor(mStartTime,mEndTime);		
		// Uploading stays off until "is_permitted_to_upload" has been stored as true.
		boolean isPermitted = mSharedPreference.getBoolean("is_permitted_to_upload",false);
		if(isNetworkAvailable()&&isPermitted) {
			doUpLoadErrorInfo(mErrorList);
		}
	}
	
	private void doUpLoadErrorInfo(List<ErrorInfo> errorList) {
	    // The request body is one object whose "ErrorInfos" key holds the list.
	    Map<String , List<ErrorInfo>>map = new HashMap<String,List<ErrorInfo>>();
        map.put("ErrorInfos", errorList);
        Gson gson = new Gson();
        String params   = gson.toJson(map); 
	    Log.i("response", params);
        JSONObject jsonObjects = null;
		try {
			jsonObjects = new JSONObject(params);
			// Interval in seconds, default 10, used to size the next window.
			final int interval = mSharedPreference.getInt("upload_error_data_interval",10);
      		String ipAddress = mSharedPreference.getString("ip_address", "");
			JsonObjectRequest request = new JsonObjectRequest(
					"http://"+ipAddress+"/servermonitorReportingServer/index.php/home/index/getDataFromAndroid",
					jsonObjects,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// "errorTime" is checked before "SUCCESS", so a reply containing both
							// takes this branch, which restarts the window at the time the server names.
							if(response.toString().contains("errorTime")) {
								// Falls back to mEndTime + 1 when the text contains "errorTime"
								// but no readable long under that key. For example, errorTime 1000
								// with interval 10 stores start 1000 and end 11000.
								long errorTime = response.optLong("errorTime", mEndTime + 1);
								SharedPreferences.Editor editor = mSharedPreference.edit();
					    	    editor.putLong("time_of_start_upload_error", 
					    	    		errorTime);
					    	    editor.putLong("time_of_end_upload_error", 
					    	    		errorTime+interval*1000);
					    	    editor.apply();
							}else if(response.toString().contains("SUCCESS")){
								SharedPreferences.Editor editor = mSharedPreference.edit();
					    	    editor.putLong("time_of_start_upload_error", 
					    	    		mEndTime + 1);
					    	    editor.putLong("time_of_end_upload_error", 
					    	    		mEndTime + 1+interval*1000);
					    	    editor.apply();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Failures are only logged, and the stored window stays as it was.
							Log.i("response:", error.toString());
						}
					}) {
				@Override
				public Map<String,String> getHeaders(){
					HashMap<String , String> headers = new HashMap<String , String>();
					//告诉服务器，请求参数是JSon类型
					headers.put("Content-Type", "application/json; charset=utf-8");
					return headers;
				}
			};
				//设置我的超时时间为5s
				int mySocketTimeout = 5000;
				// Sets a 5000 ms timeout with one retry.
				RetryPolicy retryPolicy = new DefaultRetryPolicy(mySocketTimeout,
		        1, 
		        1.0f);
			request.setRetryPolicy(retryPolicy);
			// The queue is created on the first upload and reused for all later ones.
			if(sQueue == null) {
				sQueue = Volley.newRequestQueue(mContext.getApplicationContext());
			}
			sQueue.add(request);
			
		} catch(Exception e) {
			
		}

		
	}
	/**
	 * Serialises the bare list, without the "ErrorInfos" wrapper used by doUpLoadErrorInfo.
	 */
	private String getJSONErrorInfo(List<ErrorInfo> errorList) {
		Gson gson = new Gson();       
        String params   = gson.toJson(errorList);       
		return params;
	}
    
	/*
	 * 监听数据库上传开始时间更改的情况
	 */
    public void setListener( IChangeUploadStartTime listener) {
    	mChangeTimeListener = listener;
    }
    
	public Context getmContext() {
		return mContext;
	}
	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}
	public long getmStartTime() {
		return mStartTime;
	}
	/**
	 * Only the start has a setter; mEndTime is set through the public field or the three-argument
	 * constructor.
	 */
	public void setmStartTime(long mStartTime) {
		this.mStartTime = mStartTime;
	}
}
