/*
 * Shares one lazily built Gson that maps fields to lower-case underscore JSON names and reads and
 * writes Date through UtcDateTypeAdapter. The fromJson wrappers turn parse errors into null.
 */
package com.dalmemex.util;

import android.text.TextUtils;

import com.dalmemex.dm.UtcDateTypeAdapter;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GsonHelper {

    private static Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            // LOWER_CASE_WITH_UNDERSCORES maps a field named createdAt to the JSON key created_at,
            // for both reading and writing.
            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .registerTypeAdapter(Date.class, new UtcDateTypeAdapter())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create();
        }
        return gson;
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T result = null;
        try {
            result = getGson().fromJson(json, classOfT);
        } catch (Exception e) {
            // malformed input yields null
            e.printStackTrace();
        }
        return result;
    }

    public static <T> T fromJson(String json, Type type) {
        T result = null;
        try {
            result = getGson().fromJson(json, type);
        } catch (Exception e) {
            // malformed input yields null
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Empty or null input gives an immutable empty list; otherwise the JSON is always read as a
     * list of strings whatever T is, and unlike fromJson a parse error is not caught.
     */
    public static <T> List<T> toStringList(String json) {
        List<T> list;
        if (TextUtils.isEmpty(json))
            list = Collections.emptyList();
        else {
            Type type = new TypeToken<List<String>>() {
            }.getType();
            list = getGson().fromJson(json, type);
        }
        return list;
    }

    public static String toJson(Object object) {
        // null serializes as "{}", an empty object, not the JSON literal null.
        return object == null
                ? "{}"
                : getGson().toJson(object);
    }
}
