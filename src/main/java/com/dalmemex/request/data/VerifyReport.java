package com.dalmemex.request.data;

import com.google.gson.annotations.SerializedName;

/**
 * How a number was verified (POST /v1/device_reports), written by Gson.
 */
public class VerifyReport {
    private String jid;
    private String channel;
    private String uuid;
    private String verify_method;
    private Boolean verify_auto_detect;
    @SerializedName("app_version")
    private String appVersion;
    private String country;
    private String country_code;
    private int callme_count;
    @SerializedName("device_info")
    private DeviceInfo deviceInfo;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVerify_method(String verify_method) {
        this.verify_method = verify_method;
    }

    public void setVerify_auto_detect(Boolean verify_auto_detect) {
        this.verify_auto_detect = verify_auto_detect;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setCallme_count(int callme_count) {
        this.callme_count = callme_count;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
