package com.dalmemex.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads of server JSON: a null object, a missing key or JSON null give "" for strings,
 * 0 for numbers, null for arrays and an empty int array. Numbers in strings ("202") are read as
 * numbers, other values as their text.
 */
public class JsonHelper {

    private static final String TAG = "JsonHelper";

    /**
     * The object of a JSON text; null for null, empty or malformed text.
     */
    public static JSONObject stringToJSONObject(String json) {
        if (TextUtils.isEmpty(json))
            return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.w(TAG, "not a JSON object: ", json);
            return null;
        }
    }

    public static String getStringFromJson(JSONObject json, String key) {
        if (json == null || json.isNull(key))
            return "";
        return json.optString(key, "");
    }

    public static int getIntFromJson(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key, 0);
    }

    public static long getLongFromJson(JSONObject json, String key) {
        return json == null ? 0 : json.optLong(key, 0);
    }

    public static JSONArray getJSONArrayFromJson(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static int[] getIntArrayFromJson(JSONObject json, String key) {
        JSONArray array = getJSONArrayFromJson(json, key);
        int[] values = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i, 0);
        }
        return values;
    }
}
