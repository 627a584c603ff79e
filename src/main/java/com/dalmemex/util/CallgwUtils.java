/*
 * Packs a number and a server time into a CallgwItem with a token, a hash, the reformatted time
 * and the app's channel id, then serialises it to JSON with Gson. getInstance builds a fresh
 * instance on every call and stores it in the static callgwUtils field, replacing the previous
 * one.
 */
package com.dalmemex.util;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.dm.object.ISO8601Adapter;
import com.dalmemex.request.Token;
import com.dalmemex.request.data.CallgwItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * Builds the data sent to the call gateway.
 */

public class CallgwUtils {
    public static CallgwUtils callgwUtils = null;
    private CallgwItem item = null;

    public CallgwUtils(String number, long timestamp, String time) {
        item = initValue(number, timestamp, time);
    }

    public CallgwItem initValue(String number, long timestamp, String time) {
        MainApplication context = MainApplication.getInstance();
        CallgwItem item = new CallgwItem();
        item.setNumber(number);
        // The secret and the sha both come from time followed by number; for example, time "T" and
        // number "N" give "TN".
        item.setSecret(Token.getToken(time + number));
        item.setTimestamp(timestamp);
        // st is the server time converted by MyDateUtils; the numeric timestamp is kept
        // separately.
        item.setSt(MyDateUtils.changeServerTimeToAnotherFormat(time));
        item.setSha(Token.getHash(time + number));
        item.setChannel(Helper.getChannelId(context));
        return item;
    }

    public static CallgwUtils getInstance(String number, long timeStamp, String time) {
        callgwUtils = new CallgwUtils(number, timeStamp, time);
        return callgwUtils;
    }

    public String getDataString() {
        // Date fields go through ISO8601Adapter. The pattern yields text like
        // 2000-01-31T09:05:00+0800.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new ISO8601Adapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        return gson.toJson(item);
    }
}
