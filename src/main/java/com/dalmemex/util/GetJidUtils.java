/*
 * Builds a GetJidItem request body once, in the constructor, from a uuid, the channel id and
 * current device details, and serializes it to JSON with Gson. getDataString always returns the
 * data captured at construction time, not fresh values. getInstance does no caching: it always
 * builds a new instance and stores it in the public static field.
 */
package com.dalmemex.util;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.dm.object.ISO8601Adapter;
import com.dalmemex.request.Token;
import com.dalmemex.request.data.DeviceDataWithoutJid;
import com.dalmemex.request.data.GetJidItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;

public class GetJidUtils {

    /**
     * Overwritten on each getInstance call.
     */
    public static GetJidUtils getJidUtils = null;
    private GetJidItem jidItem = null;

    public GetJidUtils(String uuid){
        jidItem = initValue(uuid);
    }

    public GetJidItem initValue(String uuid){


        GetJidItem jidItem = new GetJidItem();

        MainApplication ma = MainApplication.getInstance();

        // The secret is a token computed from the uuid with the channel id appended.
        jidItem.setSecret(Token.getToken(uuid + Helper.getChannelId(ma)));
        jidItem.setChannel(Helper.getChannelId(ma));

        DeviceDataWithoutJid deviceData = new DeviceDataWithoutJid();
        // IMEI and IMSI are sent as single-element lists.
        ArrayList<String> imeis = new ArrayList<String>();
        imeis.add(MyPhoneUtils.getImei(ma));
        ArrayList<String> imsis = new ArrayList<String>();
        imsis.add(MyPhoneUtils.getImsi(ma));
        deviceData.setImei(imeis);
        deviceData.setImsi(imsis);
        deviceData.setBrand(MyPhoneUtils.getBrandName());
        deviceData.setDevice_name(Helper.getDeviceName());
        deviceData.setOs_name("android");
        deviceData.setOs_version(Version.getVersionName(ma));
        deviceData.setResolution(Helper.getResolution(ma));
        deviceData.setLanguage(MyPhoneUtils.getDeviceLanguage());
        // The time zone value is sent as a string in the time field.
        deviceData.setTime(Integer.toString(MyPhoneUtils.getDeviceTimeZone()));
        jidItem.setDevice_data(deviceData);

        return jidItem;
    }

    /**
     * Re-collects all device data on every call.
     */
    public static GetJidUtils getInstance(String uuid){
        getJidUtils = new GetJidUtils(uuid);
        return getJidUtils;
    }


    public String getDataString(){
        // The Date adapter and format apply only to Date fields that the item may contain.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISO8601Adapter())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        return gson.toJson(jidItem);
    }

}
