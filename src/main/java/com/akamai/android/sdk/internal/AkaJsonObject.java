/*
 * Wraps a JSONObject with typed getters that return the caller's default when a key is absent or
 * JSON null. Apart from getString, they also fall back to the default when the value cannot be
 * converted, logging the error instead of throwing. getString can still throw JSONException from
 * the underlying call.
 */
package com.akamai.android.sdk.internal;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AkaJsonObject {
	JSONObject json;

	public AkaJsonObject(JSONObject jsonObject) {
		json = jsonObject;
	}

	public String getString(String key, String defaultValue) throws JSONException {
		// A present, non-null value is passed to JSONObject.getString, whose exceptions reach the
		// caller.
		return json.has(key) && !json.isNull(key) ? json.getString(key) : defaultValue;
	}

	public int getInt(String key, int defaultValue) {
		int ret = defaultValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				ret = json.getInt(key);
			}
		} catch (Exception e) {
			Log.e("AkaJsonObject", "Exception parsing json for getInt() " + e);
		}
		return ret;
	}

	public long getLong(String key, long defaultValue) {
		long ret = defaultValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				ret = json.getLong(key);
			}
		} catch (Exception e) {
			Log.e("AkaJsonObject", "Exception parsing json for getLong() " + e);
		}
		return ret;
	}

	public double getDouble(String key, double defaultValue) {
		double ret = defaultValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				ret = json.getDouble(key);
			}
		} catch (Exception e) {
			Log.e("AkaJsonObject", "Exception parsing json for getDouble() " + e);
		}
		return ret;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		boolean ret = defaultValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				Object obj = json.get(key);
				// Quoted values are parsed with Boolean.valueOf, so "TRUE" or " true " give true
				// while "yes" gives false rather than the default.
				if (obj != null && obj instanceof String) {
					// A double quoted bool arrives as a String, so it is
					// parsed as boolean
					ret = Boolean.valueOf(obj.toString().trim());
				} else {
					ret = json.getBoolean(key);
				}
			}
		} catch (Exception e) {
			Log.e("AkaJsonObject", "Exception parsing json for getBoolean() " + e);
		}
		return ret;
	}

	public JSONArray getJsonArray(String key, JSONArray defaultValue) {
		JSONArray ret = defaultValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				Object obj = json.get(key);
				// An empty array counts as missing, so the default is returned; a non-array value
				// also yields the default.
				if (obj != null && obj instanceof JSONArray && ((JSONArray) obj).length() > 0) {
					ret = (JSONArray) obj;
				}
			}
		} catch (Exception e) {
			Log.e("AkaJsonObject", "Exception parsing json for getJsonArray() " + e);
		}
		return ret;
	}

	public JSONObject getJsonObject(String key, JSONObject defaultValue) {
		Object ret = defaultValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				ret = json.get(key);
			}
		} catch (Exception e) {
			Log.e("AkaJsonObject", "Exception parsing json for getObject() " + e);
		}
		// A present value that is not an object, such as a string or array, yields the default.
		return ret instanceof JSONObject ? (JSONObject) ret : defaultValue;
	}
}
