/*
 * Assembles a VerifyReport and serializes it to JSON with a default Gson. The report carries the
 * device JID, channel, caller-given uuid, method, auto-detect flag and call-me count, plus the app
 * version and a country derived from the operator code. Attached to it is a DeviceInfo built from
 * build properties and MyPhoneUtils lookups.
 */
package com.dalmemex.util;

import android.content.Context;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.request.data.DeviceInfo;
import com.dalmemex.request.data.VerifyReport;
import com.google.gson.Gson;

import java.util.ArrayList;

public class ReportBuilder {
    /**
     * These strings are meant for the verify_method argument; the method itself passes whatever
     * string it receives through unchanged.
     */
    static public String method_fb = "fb";
    static public String method_missed_call = "missed_call";
    static public String method_call_me = "call_me";
    static public String method_normal = "normal";

    /**
     * verify_auto_detect is a boxed Boolean. A default Gson leaves out null fields, so a null
     * value drops the key from the JSON.
     */
    public static String getVerifyReport(final Context context, String uuid, String verify_method ,
                                         Boolean verify_auto_detect, int callme_count){
        VerifyReport verifyReport = new VerifyReport();

        verifyReport.setJid(MainApplication.getJidManager(context).getDeviceJID());
        verifyReport.setChannel(Helper.getChannelId(context));
        verifyReport.setUuid(uuid);
        verifyReport.setVerify_method(verify_method);
        verifyReport.setVerify_auto_detect(verify_auto_detect);
        verifyReport.setAppVersion(Version.getVersionName(context));
        // A single country index, looked up from the operator code, feeds both the ISO name and
        // the calling code, so the two always describe the same entry.
        int countryIndex = CountryUtils.getIndexByOpCode(MyPhoneUtils.getOpCode(context));
        verifyReport.setCountry(CountryUtils.getIsoNameByIndex(countryIndex));
        verifyReport.setCountry_code(CountryUtils.getCccByIndex(countryIndex));
        verifyReport.setCallme_count(callme_count);

        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.setBrand(MyPhoneUtils.getBrandName());
        // name uses Build.MODEL, while model is filled separately from
        // MyPhoneUtils.getDeviceModel.
        deviceInfo.setName(android.os.Build.MODEL);
        ArrayList<String> imeis = new ArrayList<String>();
        imeis.add(MyPhoneUtils.getImei(context));
        ArrayList<String> imsis = new ArrayList<String>();
        imsis.add(MyPhoneUtils.getImsi(context));
        deviceInfo.setImei(imeis);
        deviceInfo.setImsi(imsis);
        deviceInfo.setOs_name("android");
        // OS version here is the platform release string from Build.VERSION.
        deviceInfo.setOs_version(android.os.Build.VERSION.RELEASE);
        deviceInfo.setResolution(Helper.getResolution(context));
        deviceInfo.setLanguage(MyPhoneUtils.getDeviceLanguage());
        deviceInfo.setTimezone(Integer.toString(MyPhoneUtils.getDeviceTimeZone()));
        deviceInfo.setCarrier(MyPhoneUtils.getCarrier(context));
        deviceInfo.setModel(MyPhoneUtils.getDeviceModel());
        // The http.agent system property supplies the user agent string the runtime reports.
        deviceInfo.setUser_agent(System.getProperty("http.agent"));
        deviceInfo.setRooted(MyPhoneUtils.isRooted());
        deviceInfo.setIs_tablet(MyPhoneUtils.isTablet());
        verifyReport.setDeviceInfo(deviceInfo);

        // A plain Gson with no custom type adapters.
        Gson gson = new Gson();

        return gson.toJson(verifyReport);
    }
}
