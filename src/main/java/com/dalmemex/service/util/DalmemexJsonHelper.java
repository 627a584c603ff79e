/*
 * Static wrappers around org.json that print and swallow errors and return defaults instead of
 * throwing. getInt falls back to getString, getBoolean reads through getString, and getString runs
 * every value through decodeURL.
 */
package com.dalmemex.service.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalmemexJsonHelper {

	/**
	 * Builds a new array holding arr1's elements followed by arr2's; a null or empty input adds
	 * nothing, and neither input is changed.
	 */
	public static JSONArray concatArray(JSONArray arr1 , JSONArray arr2)
	        throws JSONException {
	    JSONArray result = new JSONArray();
	    if ((arr1 != null) && (arr1.length() > 0))
	    for (int i = 0; i < arr1.length(); i++) {
	        result.put(arr1.get(i));
	    }
	    if ((arr2 != null) && (arr2.length() > 0))
	    for (int i = 0; i < arr2.length(); i++) {
	        result.put(arr2.get(i));
	    }
	    return result;
	}

	/**
	 * Never returns null. A missing key leaves "", decodeURL turns that into null, and the isEmpty
	 * check maps it back to "". A value that reads as the text null also becomes "".
	 */
	public static String getString(JSONObject object, String key) {
		String strValue = "";
		try {
			strValue = object.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//decode url
		strValue = decodeURL(strValue);
		
		if ("null".equals(strValue)) {
			strValue = "";
		}
		
		if (TextUtils.isEmpty(strValue)) {
			strValue = "";
		}
		return strValue;
	}

	/**
	 * Tries a numeric read first, then parses the string form. A missing key gives "" and a
	 * NumberFormatException, so the result is -1, the same as a stored -1.
	 */
	public static int getInt(JSONObject object, String key) {
		int intValue = -1;
		try {
			intValue = object.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				intValue = Integer.parseInt(getString(object, key));
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
		}
		return intValue;
	}
	
	/**
	 * True only for the text true in any letter case; a missing key gives false.
	 */
	public static boolean getBoolean(JSONObject object, String key) {
		return Boolean.valueOf(getString(object, key));
	}
	
	/**
	 * Returns null when the key is missing or holds another type.
	 */
	public static JSONArray getJSONArray(JSONObject jobject, String key) {
		JSONArray jsonArray = null;
		try {
			jsonArray = jobject.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	public static JSONObject getJSONObject(JSONObject jobject, String key) {
		JSONObject jsonObject = null;
		try {
			jsonObject = jobject.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * Copies every element except the one at positionToRemove; an out-of-range position copies
	 * everything. Returns null if any read fails.
	 */
	public static JSONArray removeJSONArrayData(JSONArray jarray, int positionToRemove) {
		JSONArray jsonArray = new JSONArray();
		int length = jarray.length();
		for (int i = 0; i < length; i++) {
			// remove specific location
			if (i != positionToRemove) {
				try {
					jsonArray.put(jarray.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return jsonArray;
	}

	/**
	 * Empty or null input gives a new empty object, but text that fails to parse gives null.
	 */
	public static JSONObject stringToJSONObject(String jsonStr) {
		JSONObject jsonObject = null;
		if (TextUtils.isEmpty(jsonStr)) {
			jsonObject = new JSONObject();
		} 
		else {
			try {
				jsonObject = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsonObject;
	}

	/**
	 * Unlike stringToJSONObject, empty input gives null here, as does text that fails to parse.
	 */
	public static JSONArray stringToJSONArray(String jsonStr) {
		JSONArray arr = null;
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				arr = new JSONArray(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arr;
	}
	
	/**
	 * Decodes only when a percent sign is followed by two uppercase letters or digits, so a lone
	 * "%2f" is left as is. If decoding fails the input is returned unchanged: "100%ZZ" matches the
	 * pattern but is not valid hex. Empty or null input gives null.
	 */
	public static String decodeURL(String src) {
		String res = null;
		if (TextUtils.isEmpty(src)) {
			res = null;
		}
		else {
			Pattern pt = Pattern.compile("%[A-Z0-9]{2}");
			Matcher m = pt.matcher(src);
			if (m.find()) {
				try {
					res = URLDecoder.decode(src, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					res = src;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					res = src;
				}
			}
			else {
				res = src;
			}
		}
		
		return res;
	}
	
}
