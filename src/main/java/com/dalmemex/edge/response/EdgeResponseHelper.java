/*
 * Reads the JSON string stored under "body" in a Bundle and parses it into the requested class
 * through GsonHelper.
 */
package com.dalmemex.edge.response;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.util.GsonHelper;

public class EdgeResponseHelper {
    public static <T> T getResponseBody(Bundle bundle, Class<T> clazz) {
        String json = bundle.getString("body");

        // A missing or empty body returns null without parsing.
        if (!TextUtils.isEmpty(json)) {
            return GsonHelper.fromJson(json, clazz);
        }

        return null;
    }
}
