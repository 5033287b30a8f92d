/*
 * Holds one batch of analytics records in three kinds (HTTP, user event, log event), each kept as
 * a JSON array of record data beside a list of the matching record ids, plus an optional debug
 * report. Capacity is counted only from the three id lists, so callers must add to the id list
 * along with the data for the size checks to hold.
 */
package com.akamai.android.sdk.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AnaWebAnalyticsRecord {
	
	/**
	 * Created empty in the constructor; the getters return the live array and list, so callers
	 * fill the batch through them rather than through setters.
	 */
	private JSONArray httpRecordData;
	private List<Integer> httpRecordIds;
	
	private JSONArray userEventRecordData;
	private List<Integer> userEventRecordIds;
	
	private JSONArray logEventRecordData;
	private List<Integer> logEventRecordIds;
	
	/**
	 * Stays null until setDebugRecord is called, since the constructor does not create one.
	 */
	private StatusReport debugRecord;
	
	public AnaWebAnalyticsRecord() {
		
		httpRecordData = new JSONArray();
		httpRecordIds = new ArrayList<Integer>();
		
		userEventRecordData = new JSONArray();
		userEventRecordIds = new ArrayList<Integer>();

		logEventRecordData = new JSONArray();
		logEventRecordIds = new ArrayList<Integer>();
		
	}

	public JSONArray getHttpRecordData() {
		return httpRecordData;
	}

	public void setHttpRecordData(JSONArray httpRecordData) {
		this.httpRecordData = httpRecordData;
	}

	public List<Integer> getHttpRecordIds() {
		return httpRecordIds;
	}

	public void setHttpRecordIds(List<Integer> httpRecordIds) {
		this.httpRecordIds = httpRecordIds;
	}

	public JSONArray getUserEventRecordData() {
		return userEventRecordData;
	}

	public void setUserEventRecordData(JSONArray userEventRecordData) {
		this.userEventRecordData = userEventRecordData;
	}

	public List<Integer> getUserEventRecordIds() {
		return userEventRecordIds;
	}

	public void setUserEventRecordIds(List<Integer> userEventRecordIds) {
		this.userEventRecordIds = userEventRecordIds;
	}

	public JSONArray getLogEventRecordData() {
		return logEventRecordData;
	}

	public void setLogEventRecordData(JSONArray logEventRecordData) {
		this.logEventRecordData = logEventRecordData;
	}

	public List<Integer> getLogEventRecordIds() {
		return logEventRecordIds;
	}

	public void setLogEventRecordIds(List<Integer> logEventRecordIds) {
		this.logEventRecordIds = logEventRecordIds;
	}
	
	/**
	 * Counts ids, not JSON entries, so data added without its id is not counted here, while
	 * toString reports the JSON array lengths instead.
	 */
	public int getCurrentBucketSize() {
		return httpRecordIds.size() + userEventRecordIds.size() + logEventRecordIds.size();
	}
	
	/**
	 * Capacity is 400 ids across all three kinds; for example 150 HTTP, 50 user event and 0 log
	 * ids leave 200.
	 */
	public int spaceLeft() {
		return 400 - getCurrentBucketSize();
	}
	
	public boolean isFull() {
		return 400 == getCurrentBucketSize();
	}
	
	public boolean isEmpty() {
		return getCurrentBucketSize() == 0;
	}
	
	@Override
	public String toString() {
		return "Http: "+httpRecordData.length()+", UserEvent: "+userEventRecordData.length()+", LogEvent: "+logEventRecordData.length();
	}

	/**
	 * @return the debugRecord
	 */
	public StatusReport getDebugRecord() {
		return debugRecord;
	}

	/**
	 * @param debugRecord the debugRecord to set
	 */
	public void setDebugRecord(StatusReport debugRecord) {
		this.debugRecord = debugRecord;
	}

}
