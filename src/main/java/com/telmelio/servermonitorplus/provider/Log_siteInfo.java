/*
 * Copies one log row from a Cursor into plain fields that callers can read and change. It reads
 * the same ten columns as LogInfo by their fixed LogColumns indexes, plus port_type, which it
 * looks up by column name.
 */
package com.telmelio.servermonitorplus.provider;

import android.database.Cursor;

import com.telmelio.servermonitorplus.provider.DataBaseAdapter.LogColumns;

public class Log_siteInfo {
	private int _id;
	private int site_id;
	private String status_code;
	/**
	 * Elapsed milliseconds of the check.
	 */
	private int request_time;
	private int request_count;
	/**
	 * Start time of the check in epoch milliseconds, kept as a long.
	 */
	private long create_time;
	private String log_record;
	private int other1;
	private String other2;
	/**
	 * 1 for a passing check and 0 for a failing one, as written by the protocols.
	 */
	private int is_success;
	private String port_type;

	/**
	 * The cursor must be positioned on a row. The other column indexes are fixed, so the query
	 * must return its columns in the LogColumns order.
	 */
	public Log_siteInfo(Cursor cursorSite_log) {
		this._id = cursorSite_log.getInt(LogColumns._ID_INDEX);
		this.site_id = cursorSite_log.getInt(LogColumns.SITE_ID_INDEX);
		this.status_code = cursorSite_log.getString(LogColumns.STATUS_CODE_INDEX);
		this.request_time = cursorSite_log.getInt(LogColumns.REQUEST_TIME_INDEX);
		this.request_count = cursorSite_log.getInt(LogColumns.REQUEST_COUNT_INDEX);
		this.create_time = cursorSite_log.getLong(LogColumns.CREATE_TIME_INDEX);
		this.log_record = cursorSite_log.getString(LogColumns.LOG_RECORD_INDEX);
		this.other1 = cursorSite_log.getInt(LogColumns.OTHER1_INDEX);
		this.other2 = cursorSite_log.getString(LogColumns.OTHER2_INDEX);
		this.is_success = cursorSite_log.getInt(LogColumns.IS_SUCCESS_INDEX);
		// port_type is found by name, so it may sit anywhere in the result. getColumnIndex returns
		// -1 when the query has no such column.
		this.port_type = cursorSite_log.getString(cursorSite_log.getColumnIndex("port_type"));

	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
	
	public String getPort_type() {
		return port_type;
	}

	public void setPort_type(String port_type) {
		this.port_type = port_type;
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

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public String getLog_record() {
		return log_record;
	}

	public void setLog_record(String log_record) {
		this.log_record = log_record;
	}

	public int getOther1() {
		return other1;
	}

	public void setOther1(int other1) {
		this.other1 = other1;
	}

	public String getOther2() {
		return other2;
	}

	public void setOther2(String other2) {
		this.other2 = other2;
	}

	public int getIs_success() {
		return is_success;
	}

	public void setIs_success(int is_success) {
		this.is_success = is_success;
	}
}
