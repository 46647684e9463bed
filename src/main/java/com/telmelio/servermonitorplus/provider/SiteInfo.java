/*
 * Holds one monitored site's row as a serializable value. It is filled either from explicit values
 * or from a database Cursor that is already on a site row, and then read and changed through
 * getters and setters. The Cursor form reads each column by a fixed SiteColumns index, so the
 * query's projection must keep that column order. The three status-period fields can only be
 * filled from the cursor, since they have getters but no setters.
 */
package com.telmelio.servermonitorplus.provider;

import android.database.Cursor;

import com.telmelio.servermonitorplus.provider.DataBaseAdapter.SiteColumns;

import java.io.Serializable;

public class SiteInfo implements Serializable{
	/**
	 * Database row id. Status results refer to it as "#" followed by the id, and refreshDataSource
	 * parses that form back to match entries.
	 */
	private int id;
	private String site_name;
	private String site_address;
	private boolean is_server;
	private String port_type;
	private int server_port;
	private int monitor_interval;
	/**
	 * Read from an integer column, where any value above 0 counts as true.
	 */
	private boolean is_monitoring;
	/**
	 * Accepted response codes separated by "/", for example "200/301". WebsiteProtocol splits this
	 * on "/" and tests for exact string membership, so it must not be null when a status is
	 * computed.
	 */
	private String status_codes;
	private long next_request_time;
	private long create_time;
	private long update_time;
	/**
	 * Only the Cursor constructor and the setter assign this, so sites built from explicit values
	 * start with it false.
	 */
	private boolean mark_error;
	/**
	 * When true, refreshDataSource does not put this site's result into the shared status list.
	 */
	private boolean precheck;
	private String other2;
private int position;
	
	
	
	/**
	 * Duration of the last check. WebsiteProtocol compares it with the connection timeout
	 * preference (default 30000) to choose warning over normal; 0 together with status code "0"
	 * means no result yet.
	 */
	private int request_time;
	/**
	 * Last result code kept as text. Besides HTTP codes, WebsiteProtocol treats "1000" and "1001"
	 * as port results, and it parses the code as an integer, so the code must be numeric.
	 */
	private String status_code;
	private String protocol_content;
	private int priority_code;
	private int category_code;
	/**
	 * Not set by the first constructor, so it stays null for sites built that way.
	 */
	private String protocol_identity;
	/**
	 * Start time of the check before the latest one, the status of the current status period (0
	 * unknown, 1 normal, 2 false) and when that period began. PublicSiteFunction.updateSiteStatus
	 * keeps them; the other constructors leave them 0.
	 */
	private long last_request_start_time;
	private int last_status;
	private long status_start_time;
	/**
	 * Leaves protocol_identity null, mark_error false and the three status-period fields 0.
	 */
	public SiteInfo(int id,String site_name, String site_address,
			boolean is_server, String port_type, int server_port, int monitor_interval,
			boolean is_monitoring,String status_codes, long next_request_time,
			long create_time,long update_time,boolean precheck,String other2,int position
			,int request_time, String status_code,int priority_code,int category_code,String protocol_content) {
		super();
		this.id = id;
		this.site_name = site_name;
		this.site_address = site_address;
		this.is_server = is_server;
		this.port_type = port_type;
		this.server_port = server_port;
		this.monitor_interval = monitor_interval;
		this.is_monitoring = is_monitoring;
		this.status_codes = status_codes;
		this.next_request_time = next_request_time;
		this.create_time=create_time;
		this.update_time=update_time;
		this.precheck=precheck;
		this.other2=other2;
		this.position=position;
		this.request_time=request_time;
		this.status_code=status_code;
		this.protocol_content=protocol_content;
		this.priority_code=priority_code;
		this.category_code=category_code;
	}
	/**
	 * Same as the previous constructor, but it also stores protocol_identity.
	 */
	public SiteInfo(int id,String site_name, String site_address,
			boolean is_server, String port_type, int server_port, int monitor_interval,
			boolean is_monitoring,String status_codes, long next_request_time,
			long create_time,long update_time,boolean precheck,String other2,int position
			,int request_time, String status_code,int priority_code,int category_code,String protocol_content,String protocol_identity) {
		super();
		this.id = id;
		this.site_name = site_name;
		this.site_address = site_address;
		this.is_server = is_server;
		this.port_type = port_type;
		this.server_port = server_port;
		this.monitor_interval = monitor_interval;
		this.is_monitoring = is_monitoring;
		this.status_codes = status_codes;
		this.next_request_time = next_request_time;
		this.create_time=create_time;
		this.update_time=update_time;
		this.precheck=precheck;
		this.other2=other2;
		this.position=position;
		this.request_time=request_time;
		this.status_code=status_code;
		this.protocol_content=protocol_content;
		this.protocol_identity=protocol_identity;
		this.priority_code=priority_code;
		this.category_code=category_code;
	}
	/**
	 * Reads the cursor's current row, so the caller must have moved the cursor onto a row first.
	 * Integer flag columns become booleans, where a value above 0 is true, so 0 and negative
	 * values read as false.
	 */
	public SiteInfo(Cursor cursor) {
		super();
		this.id = cursor.getInt(SiteColumns._ID_INDEX);
		this.site_name = cursor.getString(SiteColumns.SITE_NAME_INDEX);
		this.site_address = cursor.getString(SiteColumns.SITE_ADDRESS_INDEX);
		this.is_server = cursor.getInt(SiteColumns.IS_SERVER_INDEX) > 0;
		this.port_type = cursor.getString(SiteColumns.PORT_TYPE_INDEX);
		this.server_port = cursor.getInt(SiteColumns.SERVER_P0RT_INDEX);
		this.monitor_interval = cursor.getInt(SiteColumns.MONITOR_INTERVAL_INDEX);
		this.is_monitoring = cursor.getInt(SiteColumns.IS_MONITORING_INDEX) > 0;
		this.status_codes = cursor.getString(SiteColumns.STATUS_CODES_INDEX);
		this.next_request_time = cursor.getLong(SiteColumns.NEXT_REQUEST_TIME_INDEX);
		this.create_time=cursor.getLong(SiteColumns.CREATE_TIME_INDEX);
		this.update_time=cursor.getLong(SiteColumns.UPDATE_TIME_INDEX);
		this.mark_error = cursor.getInt(SiteColumns.MARK_ERROR_INDEX) > 0;
		this.precheck = cursor.getInt(SiteColumns.IS_PRECHECK_INDEX) > 0;
		this.other2=cursor.getString(SiteColumns.OTHER2_INDEX);
		this.position=cursor.getInt(SiteColumns.POSITION_INDEX);
		
		this.request_time=cursor.getInt(SiteColumns.REQUEST_TIME_INDEX);
		this.status_code=cursor.getString(SiteColumns.STATUS_CODE_INDEX);
		this.protocol_content=cursor.getString(SiteColumns.PROTOCOL_CONTENT_INDEX);
		this.protocol_identity=cursor.getString(SiteColumns.PROTOCOL_IDENTITY_INDEX);
		this.priority_code=cursor.getInt(SiteColumns.PRIORITY_CODE_INDEX);
		this.category_code=cursor.getInt(SiteColumns.CATEGORY_CODE_INDEX);
		this.protocol_identity=cursor.getString(SiteColumns.PROTOCOL_IDENTITY_INDEX);
		// Columns 22 to 24 come with database version 6. While an older database is upgraded they
		// do not exist yet, and the fields stay 0; a NULL value also reads as 0.
		if (cursor.getColumnCount() > SiteColumns.STATUS_START_TIME_INDEX) {
			this.last_request_start_time=cursor.getLong(SiteColumns.LAST_REQUEST_START_TIME_INDEX);
			this.last_status=cursor.getInt(SiteColumns.LAST_STATUS_INDEX);
			this.status_start_time=cursor.getLong(SiteColumns.STATUS_START_TIME_INDEX);
		}
	}
	/**
	 * Used by the grid tiles and status results as the "#" label.
	 */
	public int getId() {
		return id;
	}
	
	public String getSite_name() {
		return site_name;
	}
	public void setSite_name(String site_name) {
		this.site_name = site_name;
	}
	public String getSite_address() {
		return site_address;
	}
	public void setSite_address(String site_address) {
		this.site_address = site_address;
	}
	public boolean isIs_server() {
		return is_server;
	}
	public void setIs_server(boolean is_server) {
		this.is_server = is_server;
	}
	public String getPort_type() {
		return port_type;
	}
	public void setPort_type(String port_type) {
		this.port_type = port_type;
	}
	public int getServer_port() {
		return server_port;
	}
	public void setServer_port(int server_port) {
		this.server_port = server_port;
	}

	public int getMonitor_interval() {
		return monitor_interval;
	}
	public void setMonitor_interval(int monitor_interval) {
		this.monitor_interval = monitor_interval;
	}
	public boolean isIs_monitoring() {
		return is_monitoring;
	}
	public void setIs_monitoring(boolean is_monitoring) {
		this.is_monitoring = is_monitoring;
	}
	public String getStatus_codes() {
		return status_codes;
	}
	public void setStatus_codes(String status_codes) {
		this.status_codes = status_codes;
	}
	public long getNext_request_time() {
		return next_request_time;
	}
	public void setNext_request_time(long next_request_time) {
		this.next_request_time = next_request_time;
	}
	public long getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(long update_time) {
		this.update_time = update_time;
	}
	public long getCreate_time() {
		return create_time;
	}
	/**
	 * Changing the id also changes which status-list entry refreshDataSource replaces for this
	 * site.
	 */
	public void setId(int id) {
		this.id = id;
	}
	public boolean isMark_error() {
		return mark_error;
	}
	public void setMark_error(boolean mark_error) {
		this.mark_error = mark_error;
	}
	public boolean isPrecheck() {
		return precheck;
	}
	public void setPrecheck(boolean precheck) {
		this.precheck = precheck;
	}
	
	/**
	 * Has no setter, so this value is fixed once the object is constructed.
	 */
	public String getOther2() {
		return other2;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}
	
	public int getRequest_time() {
		return request_time;
	}
	public void setRequest_time(int request_time) {
		this.request_time = request_time;
	}
	public String getStatus_code() {
		return status_code;
	}
	public void setStatus_code(String status_code) {
		this.status_code = status_code;
	}
	public String getProtocol_content() {
		return protocol_content;
	}
	public void setProtocol_content(String protocol_content) {
		this.protocol_content = protocol_content;
	}
	public String getProtocol_identity() {
		return protocol_identity;
	}
	public void setProtocol_identity(String protocol_identity) {
		this.protocol_identity = protocol_identity;
	}
	public int getPriority_code() {
		return priority_code;
	}
	public void setPriority_code(int priority_code) {
		this.priority_code = priority_code;
	}
	public int getCategory_code() {
		return category_code;
	}
	public void setCategory_code(int category_code) {
		this.category_code = category_code;
	}
	/**
	 * These three getters return 0 unless the object came from a cursor that includes the
	 * version-6 columns.
	 */
	public long getLast_request_start_time() {
		return last_request_start_time;
	}
	public int getLast_status() {
		return last_status;
	}
	public long getStatus_start_time() {
		return status_start_time;
	}
	
	
}
