/*
 * Parses a notification's JSON payload into timestamps for configuration, policy and named
 * segments, plus a disable flag and an ID, and exposes them through getters. Keys that are missing
 * keep their defaults of 0, false or the empty string.
 */
package com.akamai.android.sdk.internal;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnaNotificationData {

	private long policyTimeStamp = 0;
	private long configTimeStamp = 0;
	private HashMap<String, Long> segmentsTimeStamps = new HashMap<String, Long>();
	private String vocId = "";
	private boolean disabled;

	/**
	 * A top-level field of the wrong type stops parsing there, and fields read before it are kept.
	 * A malformed segment entry skips only that entry, and a repeated segment name keeps its last
	 * timestamp.
	 */
	AnaNotificationData(String jsonStr) {

		try {
			if (!TextUtils.isEmpty(jsonStr)) {

				JSONObject json = new JSONObject(jsonStr);

				if (json.has("configuration"))
					configTimeStamp = json.getLong("configuration");

				if (json.has("policy"))
					policyTimeStamp = json.getLong("policy");

				if (json.has("segments")) {
					JSONArray jsonArray = json.getJSONArray("segments");
					for (int i = 0; i < jsonArray.length(); i++) {

						try {
							JSONObject obj = jsonArray.getJSONObject(i);
							segmentsTimeStamps.put(obj.getString("name"),
									obj.getLong("ts"));
						} catch (JSONException e) {
						}
					}
				}

				if (json.has("disable"))
					disabled = json.getBoolean("disable");

				if (json.has("vocId"))
					vocId = json.getString("vocId");
			}
		} catch (JSONException e) {

			Logger.d("AnaNotificationData: exception ", e);
		}
	}

	public boolean isDisabled() {
		return disabled;
	}

	public String getVocId() {
		return this.vocId;
	}

	public long getPolicyTimeStamp(){
		return this.policyTimeStamp;
	}

	public long getConfigTimeStamp(){
		return this.configTimeStamp;
	}

	public long getSegmentTimeStamp(String segmentName){
		// An unknown segment returns 0, the same as the default timestamps.
		return segmentsTimeStamps.containsKey(segmentName) ? segmentsTimeStamps.get(segmentName) : 0;
	}

	public static final String NOTIFICATION_KEY = "com.akamai.vocsdk";
	public static final String SETTINGS_NAME = "notification";
}
