/*
 * Builds one JSONObject through chained put calls, each writing straight into the shared object
 * and returning the builder. A put that org.json rejects, such as a NaN double, is printed and
 * skipped instead of thrown.
 */
package com.dalmemex.service.util;

import android.util.Pair;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectBuilder implements Cloneable {

    private JSONObject json = new JSONObject();

    public static JsonObjectBuilder newBuilder() {
        return new JsonObjectBuilder();
    }

    /**
     * A null value removes the key rather than storing JSON null, as JSONObject.put does.
     */
    public JsonObjectBuilder putString(String key, String value) {
        putRaw(key, value);

        return this;
    }

    public JsonObjectBuilder putInt(String key, int value) {
        putRaw(key, value);

        return this;
    }

    public JsonObjectBuilder putBoolean(String key, boolean value) {
        putRaw(key, value);

        return this;
    }

    public JsonObjectBuilder putLong(String key, long value) {
        putRaw(key, value);

        return this;
    }

    public JsonObjectBuilder putDouble(String key, double value) {
        putRaw(key, value);

        return this;
    }

    public JsonObjectBuilder putList(String key, List<? extends Object> list) {
        putJsonArray(key, new JSONArray(list));

        return this;
    }

    public JsonObjectBuilder putMap(String key, Map<String, ? extends Object> map) {
        putRaw(key, new JSONObject(map));

        return this;
    }

    /**
     * Copies the entries into this object at top level, unlike putMap(key, map), which nests them.
     * Each failing entry is skipped on its own, and a key that already exists is overwritten.
     */
    public JsonObjectBuilder putMap(Map<String, ? extends Object> map) {
        for (Map.Entry<String, ? extends Object> item : map.entrySet())
            try {
                json.put(item.getKey(), item.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return this;
    }

    /**
     * Chooses the typed put by the runtime type of second, tested in the order written. Types not
     * listed, such as Float, go in unchanged through putRaw. Each first must be a String, or the
     * cast throws ClassCastException.
     */
    public JsonObjectBuilder putPairs(Pair... list) {
        for (Pair item : list)
            if (item.second instanceof String)
                putString((String) item.first, (String) item.second);
            else if (item.second instanceof Boolean)
                putBoolean((String) item.first, (Boolean) item.second);
            else if (item.second instanceof Integer)
                putInt((String) item.first, (Integer) item.second);
            else if (item.second instanceof Long)
                putLong((String) item.first, (Long) item.second);
            else if (item.second instanceof Double)
                putDouble((String) item.first, (Double) item.second);
            else if (item.second instanceof List<?>)
                putList((String) item.first, (List<?>) item.second);
            else if (item.second instanceof Map<?, ?>)
                putMap((String) item.first, (Map<String, ? extends Object>) item.second);
            else
                putRaw((String) item.first, item.second);

        return this;
    }

    public boolean contains(String key) {
        return json.has(key);
    }

    /**
     * Returns the builder's own object, not a copy, so later puts still change it.
     */
    public JSONObject build() {
        return json;
    }

    private void putRaw(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putJsonArray(String key, JSONArray value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
