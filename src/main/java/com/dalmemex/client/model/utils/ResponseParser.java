/*
 * Turns raw JSON response strings into typed maps and lists with the shared Gson instance. The map
 * parsers parse the string into a tree, take the nested object under a known key and deserialize
 * just that object into a map keyed by its member names, returning null when no key yields one.
 * The batch parser hands the whole string to Gson as a list.
 */
package com.dalmemex.client.model.utils;

import com.dalmemex.edge.request.batch.BatchResponse;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.edge.response.iq.GetLastSeenResponse;
import com.dalmemex.util.GsonHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

@Deprecated
public class ResponseParser {

    public static Map<String, UserProfileResponse> parseUsersProfileResponse(String response) {

        JsonParser parser = new JsonParser();
        // Parsing sits outside the try, so malformed JSON or a non-object root throws to the
        // caller instead of returning null.
        JsonObject root = parser.parse(response).getAsJsonObject();

        // Keys are tried in this order and the first present object wins, so phone_numbers beats
        // ids when both appear; a failure on one key is printed and the next key is tried.
        String[] keys = {"phone_numbers", "facebook_ids", "chat_ids", "ids"};
        Type type = new TypeToken<Map<String, UserProfileResponse>>() {
        }.getType();

        for (String key : keys) {
            try {
                JsonObject jobject = root.getAsJsonObject(key);
                if (jobject != null) {
                    return GsonHelper.getGson().fromJson(jobject.toString(), type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static Map<String, GetLastSeenResponse.User> parseUsersLastSeenResponse(String response) {

        JsonParser parser = new JsonParser();
        JsonObject root = parser.parse(response).getAsJsonObject();

        Type type = new TypeToken<Map<String, GetLastSeenResponse.User>>() {
        }.getType();

        try {
            JsonObject jobject = root.getAsJsonObject("user_ids");
            if (jobject != null) {
                return GsonHelper.getGson().fromJson(jobject.toString(), type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<BatchResponse> parseBatchResponse(String response) {
        Type type = new TypeToken<List<BatchResponse>>() {
        }.getType();
        return GsonHelper.getGson().fromJson(response, type);
    }
}
