/*
 * Holds one check result for a site: status code, elapsed time, retry count, start time, result
 * text and a success flag. The check protocols build it with the ten-value constructor before
 * saving it. The Cursor constructor rebuilds it from a log row using the fixed column indexes in
 * DataBaseAdapter.LogColumns.
 */
package com.telmelio.servermonitorplus.provider;

import android.database.Cursor;

import com.telmelio.servermonitorplus.provider.DataBaseAdapter.LogColumns;

public class LogInfo {

	private int id;
	private int site_id;
	private String status_code;
	/**
	 * Milliseconds from the start to the end of a check, narrowed from long to int by the callers.
	 */
	private int request_time;
	/**
	 * Filled from the inherited retry value by the checks.
	 */
	private int request_count;
	/**
	 * Start time of the check in epoch milliseconds.
	 */
	private long create_time;
	private String log_record;
	private int other1;
	private String other2;
	private int is_success;
	private String expected_results;
	private String protocol_identity;
	private String port_type;

	/**
	 * Full form. It also sets expected_results, protocol_identity and port_type, which the other
	 * constructors leave null.
	 */
	public LogInfo(int id, int site_id, String status_code, int request_time,
			int request_count, long create_time, String log_record, int other1,
			String other2, int is_success, String expected_results,String protocol_identity,String port_type) {
		super();
		this.id = id;
		this.site_id = site_id;
		this.status_code = status_code;
		this.request_time = request_time;
		this.request_count = request_count;
		this.create_time = create_time;
		this.log_record = log_record;
		this.other1 = other1;
		this.other2 = other2;
		this.is_success = is_success;
		this.expected_results = expected_results;
		this.protocol_identity = protocol_identity;
		this.port_type = port_type;
	}
	

	/**
	 * Used by the FTP and ICMP checks. is_success is 1 for a passing check and 0 otherwise, and
	 * log_record carries the result or error text.
	 */
	public LogInfo(int id, int site_id, String status_code, int request_time,
			int request_count, long create_time, String log_record, int other1,
			String other2, int is_success) {
		super();
		this.id = id;
		this.site_id = site_id;
		this.status_code = status_code;
		this.request_time = request_time;
		this.request_count = request_count;
		this.create_time = create_time;
		this.log_record = log_record;
		this.other1 = other1;
		this.other2 = other2;
		this.is_success = is_success;
	}


	/**
	 * Leaves every field at its default: 0 for numbers and null for strings.
	 */
	public LogInfo() {
	}

	public String getLog_record() {
		return log_record;
	}


	public void setLog_record(String log_record) {
		this.log_record = log_record;
	}


	/**
	 * The cursor must already be on a row. Only the ten log columns are read by index, so
	 * expected_results, protocol_identity and port_type stay null.
	 */
	public LogInfo(Cursor cursorSite_log) {
		this.id = cursorSite_log.getInt(LogColumns._ID_INDEX);
		this.site_id = cursorSite_log.getInt(LogColumns.SITE_ID_INDEX);
		this.status_code = cursorSite_log.getString(LogColumns.STATUS_CODE_INDEX);
		this.request_time = cursorSite_log.getInt(LogColumns.REQUEST_TIME_INDEX);
		this.request_count = cursorSite_log.getInt(LogColumns.REQUEST_COUNT_INDEX);
		this.create_time = cursorSite_log.getLong(LogColumns.CREATE_TIME_INDEX);
		this.log_record = cursorSite_log.getString(LogColumns.LOG_RECORD_INDEX);
		this.other1 = cursorSite_log.getInt(LogColumns.OTHER1_INDEX);
		this.other2 = cursorSite_log.getString(LogColumns.OTHER2_INDEX);
		this.is_success = cursorSite_log.getInt(LogColumns.IS_SUCCESS_INDEX);
	}

	public int getSite_id() {
		return site_id;
	}

	public void setSite_id(int site_id) {
		this.site_id = site_id;
	}

	public String getStatus_code() {

		return status_code;
	}

	public void setStatus_code(String status_code) {
		this.status_code = status_code;
	}

	public int getRequest_time() {
		return request_time;
	}

	public void setRequest_time(int request_time) {
		this.request_time = request_time;
	}

	public int getRequest_count() {
		return request_count;
	}

	public void setRequest_count(int request_count) {
		this.request_count = request_count;
	}

	/**
	 * id, create_time, other1 and other2 have getters only, so they can be set only through a
	 * constructor.
	 */
	public int getId() {
		return id;
	}

	public long getCreate_time() {

		return create_time;
	}

	public int getOther1() {
		return other1;
	}


	public String getOther2() {
		return other2;
	}

	public int getIs_success() {
		return is_success;
	}

	public void setIs_success(int is_success) {
		this.is_success = is_success;
	}

	public String getExpected_results() {
		return expected_results;
	}

	public void setExpected_results(String expected_results) {
		this.expected_results = expected_results;
	}

	public String getProtocol_identity() {
		return protocol_identity;
	}

	public void setProtocol_identity(String protocol_identity) {
		this.protocol_identity = protocol_identity;
	}

	public String getPort_type() {
		return port_type;
	}

	public void setPort_type(String port_type) {
		this.port_type = port_type;
	}

}
